/*
 * Shows an RSS item's image and up to four lines of text, and broadcasts the item's action when
 * tapped. The click listener chooses between a YouTube episode and a web page from the stored
 * source and guid. setContentStyle picks the text size, and clearBlockData empties and hides the
 * content and resets the fields for view reuse.
 */
package com.mirabex.tunekast3.verticalui;

import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.View;
import android.widget.ImageView;

import com.mirabex.tunekast3.R;
import com.mirabex.tunekast3.views.EllipsizingTextView;

public class VerticalViewRssCell extends VerticalItemView {
    private ImageView imageView;
    private EllipsizingTextView contentView;

    private String url = "";
    private String source = "";
    private String guid = "";
    private String imgUrl = "";
    private String imgMd5 = "";
    private String nextScreenTitle = "";

    public VerticalViewRssCell(Context context) {
        super(context);
    }

    public VerticalViewRssCell(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public VerticalViewRssCell(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    @Override
    public void initialize() {
        super.initialize();
        imageView = (ImageView) findViewById(R.id.vertical_view_rss_image);
        contentView = (EllipsizingTextView) findViewById(R.id.vertical_view_rss_content);
        contentView.setMaxLines(4);

        setClickable(true);
        setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {
                Intent intent = new Intent();
                intent.setAction("com.mirabex.WDTKAM.sliderOrCurrentMasterItemClicked");
                // For example, source "YouTube" with a non-empty guid sends video_episode with the
                // guid and no image extras; any other source, or an empty guid, sends web1 with
                // the image url and md5.
                if (!TextUtils.isEmpty(source)
                        && "youtube".equalsIgnoreCase(source)
                        && !TextUtils.isEmpty(guid)) {
                    intent.putExtra("action_type", "video_episode");
                    intent.putExtra("line2",
                            nextScreenTitle);
                    intent.putExtra("action_url", url);
                    intent.putExtra("action_guid", guid);
                } else {
                    intent.putExtra("action_type", "web1");
                    intent.putExtra("action_url", url);
                    intent.putExtra("line2",
                            nextScreenTitle);
                    intent.putExtra("img_url", imgUrl);
                    intent.putExtra("img_md5", imgMd5);
                }

                getContext().sendBroadcast(intent);
            }
        });
    }

    public String getNextScreenTitle() {
        return nextScreenTitle;
    }

    public void setNextScreenTitle(String nextScreenTitle) {
        // Null or empty titles are replaced with the default string resource; clearBlockData
        // bypasses this and stores "".
        if (TextUtils.isEmpty(nextScreenTitle)) {
            this.nextScreenTitle = getContext().getString(R.string.default_title_for_rss_view_cell);
        } else {
            this.nextScreenTitle = nextScreenTitle;
        }
    }

    public ImageView getImageView() {
        return imageView;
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

    public void setContentText(String contentText) {
        if (TextUtils.isEmpty(contentText)) {
            contentView.setVisibility(GONE);
            contentView.setText("");
        } else {
            contentView.setText(contentText);
            contentView.setVisibility(VISIBLE);
        }
    }

    public void setImgMd5(String imgMd5) {
        this.imgMd5 = imgMd5;
    }

    public void setImgUrl(String imgUrl) {
        this.imgUrl = imgUrl;
    }

    public void setContentStyle(int contentStyle) {
        // Style 1 selects the large text size; every other value, including unknown ones, uses the
        // small size.
        switch (contentStyle) {
            case 1:
                contentView.setTextSize(TypedValue.COMPLEX_UNIT_PX,
                        getResources().getDimensionPixelSize(R.dimen.large_text_size));
                break;
            case 2:
                contentView.setTextSize(TypedValue.COMPLEX_UNIT_PX,
                        getResources().getDimensionPixelSize(R.dimen.small_text_size));
                break;
            case 3:
                contentView.setTextSize(TypedValue.COMPLEX_UNIT_PX,
                        getResources().getDimensionPixelSize(R.dimen.small_text_size));
                break;
            default:
                contentView.setTextSize(TypedValue.COMPLEX_UNIT_PX,
                        getResources().getDimensionPixelSize(R.dimen.small_text_size));
        }
    }

    @Override
    public void clearBlockData() {
        super.clearBlockData();
        contentView.setText("");
        // Unlike setContentText with empty text, this is always reached on reuse, so a line that
        // never sets content keeps it hidden.
        contentView.setVisibility(GONE);
        controller.refreshImageBackground(imageView);

        url = "";
        source = "";
        guid = "";
        nextScreenTitle = "";
        imgUrl = "";
        imgMd5 = "";
    }
}
