/*
 * Shows one RSS item as up to three lines of text with a loading image in its place until content
 * arrives, and on tap broadcasts an intent that opens either a video episode or a web page. The
 * owner calls initialize first, since it looks up both child views and every setter and
 * clearBlockData use them. It then fills the url, source, guid and next-screen title, which stay
 * in fields until a click reads them. clearBlockData resets all of those fields and hides the
 * text, so a recycled cell shows nothing from its previous item.
 */
package com.mirabex.tunekast3.verticalui;

import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.mirabex.tunekast3.R;
import com.mirabex.tunekast3.views.EllipsizingTextView;

/**
 * View for RSS text cell of page content.
 */
public class VerticalViewTextRssCell extends VerticalItemView {

    /**
     * Limited to three lines in initialize; set through setContentText or setText.
     */
    private EllipsizingTextView contentView;
    private ImageView loadingImage;
    /**
     * Sent as action_url on click; reset to the empty string by clearBlockData.
     */
    private String url = ""; // cell action url
    private String nextScreenTitle = "";
    /**
     * Compared case-insensitively with "youtube" on click to choose the video action.
     */
    private String source = "";

    /**
     * Needed, together with a youtube source, to send a video_episode action; when it is empty the
     * click falls back to a web action.
     */
    private String guid = "";

    public VerticalViewTextRssCell(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    public VerticalViewTextRssCell(Context context) {
        super(context);
    }

    public VerticalViewTextRssCell(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    public void initialize() {
        super.initialize();
        loadingImage = (ImageView) findViewById(R.id.vertical_view_rss_loading);
        contentView = (EllipsizingTextView) findViewById(R.id.vertical_view_rss_content);
        // Views must be looked up before the setters below, which dereference contentView and
        // loadingImage.
        contentView.setMaxLines(3);
        // Passing 0 falls to the default case of setTextAlign, so text starts left-aligned and
        // vertically centered.
        setTextAlign(0);
        // A fresh cell starts in the loading state: the image is shown and the text is hidden but
        // still keeps its space.
        setIsLoading(true);
        setClickable(true);
        setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                final Intent intent = new Intent();
                intent.setAction("com.mirabex.WDTKAM.sliderOrCurrentMasterItemClicked");
                intent.putExtra("action_type", "web1");
                // For example, source "YouTube" with guid "abc" sends action_type video_episode
                // with that guid; source "youtube" with an empty guid sends web1 with only the url
                // and title.
                if (!TextUtils.isEmpty(source) && "youtube".equalsIgnoreCase(source) && !TextUtils.isEmpty(guid)) {
                    intent.putExtra("action_type", "video_episode");
                    intent.putExtra("line2", nextScreenTitle);
                    intent.putExtra("action_url", url);
                    intent.putExtra("action_guid", guid);
                } else {
                    intent.putExtra("action_type", "web1");
                    intent.putExtra("action_url", url);
                    intent.putExtra("line2", nextScreenTitle);
                }
                getContext().sendBroadcast(intent);
            }
        });
    }

    public String getNextScreenTitle() {
        return nextScreenTitle;
    }

    public void setNextScreenTitle(String nextScreenTitle) {
        // Null or empty input is replaced by a string resource, so a click normally carries a
        // non-empty line2; clearBlockData bypasses this and leaves it empty until the next call.
        if (TextUtils.isEmpty(nextScreenTitle)) {
            this.nextScreenTitle = getContext().getString(R.string.default_title_for_rss_view_cell);
        } else {
            this.nextScreenTitle = nextScreenTitle;
        }
    }

    public void setContentText(String contentText) {
        // Empty text removes the view from layout (GONE) rather than leaving blank space.
        if (TextUtils.isEmpty(contentText)) {
            contentView.setVisibility(GONE);
            contentView.setText("");
        } else {
            contentView.setText(contentText);
            contentView.setVisibility(VISIBLE);
        }
    }

    /**
     * setIsLoading(false) makes the text visible again even if setContentText had hidden it, so
     * the order of these two calls decides what is shown.
     */
    public void setIsLoading(boolean isLoading) {
        if (isLoading) {
            loadingImage.setVisibility(VISIBLE);
            contentView.setVisibility(View.INVISIBLE);
        } else {
            contentView.setVisibility(VISIBLE);
            loadingImage.setVisibility(GONE);
        }
    }

    public TextView getContentView() {
        return contentView;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    public void setSource(String source) {
        this.source = source;
    }

    public void setGuid(String guid) {
        this.guid = guid;
    }

    public void setText(String text) {
        this.contentView.setText(text);
    }

    public ImageView getLoadingImage() {
        return loadingImage;
    }

    /**
     * 1 and any unlisted value give left alignment, 2 centers, 3 aligns right; every case also
     * centers vertically.
     */
    public void setTextAlign(int pageMasterTextAlign) {
        switch (pageMasterTextAlign) {
            case 1:
                contentView.setGravity(Gravity.LEFT | Gravity.CENTER_VERTICAL);
                break;
            case 2:
                contentView.setGravity(Gravity.CENTER);
                break;
            case 3:
                contentView.setGravity(Gravity.RIGHT | Gravity.CENTER_VERTICAL);
                break;
            default:
                contentView.setGravity(Gravity.LEFT | Gravity.CENTER_VERTICAL);
                break;
        }
    }

    /**
     * Only style 1 uses the large text size; every other value, including 2 and 3, uses the small
     * size, applied in raw pixels.
     */
    public void setContentStyle(int viewStyle) {
        switch (viewStyle) {

            case 1:
                contentView.setTextSize(TypedValue.COMPLEX_UNIT_PX, getResources().getDimensionPixelSize(R.dimen.large_text_size));
                break;
            case 2:
                contentView.setTextSize(TypedValue.COMPLEX_UNIT_PX, getResources().getDimensionPixelSize(R.dimen.small_text_size));
                break;
            case 3:
                contentView.setTextSize(TypedValue.COMPLEX_UNIT_PX, getResources().getDimensionPixelSize(R.dimen.small_text_size));
                break;
            default:
                contentView.setTextSize(TypedValue.COMPLEX_UNIT_PX, getResources().getDimensionPixelSize(R.dimen.small_text_size));
                break;
        }
    }

    @Override
    public void clearBlockData() {
        super.clearBlockData();
        contentView.setText("");
        url = "";
        source = "";
        guid = "";
        nextScreenTitle = "";
        // Leaves the text INVISIBLE rather than GONE, so the cell keeps its height while the
        // loading image shows.
        controller.refreshImageBackground(loadingImage);
        contentView.setVisibility(INVISIBLE);
    }
}
