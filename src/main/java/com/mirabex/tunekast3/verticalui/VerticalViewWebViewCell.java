/*
 * Shows one web link cell as an image with an optional title, and on tap broadcasts an intent
 * describing where to go next. The block that owns the cell calls initialize, then sets the action
 * fields and the image size, and the click listener reads those fields when the cell is tapped.
 * clearBlockData resets every field and hides the title, so a recycled view sends empty values
 * until it is filled again.
 */
package com.mirabex.tunekast3.verticalui;

import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.mirabex.tunekast3.R;

/**
 * View for web view cell of page content.
 */
public class VerticalViewWebViewCell extends VerticalItemView {

    private TextView titleView = null;
    private ImageView imageView = null;
    private String url = ""; // cell action url
    /**
     * Sent unchanged as action_type, so it decides which screen handles the click.
     */
    private String destType = ""; // action_type
    private String nextScreenTitle = "";
    /**
     * Sent as line1; WebViewBlock fills it with the same text as the visible title.
     */
    private String line1 = "";

    private String imgUrl = "";
    private String imgWidth = "";
    private String imgHeight = "";
    private String imgMd5 = "";

    public VerticalViewWebViewCell(Context context) {
        super(context);
    }

    public VerticalViewWebViewCell(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public VerticalViewWebViewCell(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    @Override
    public void initialize() {
        super.initialize();
        titleView = (TextView) findViewById(R.id.vertical_view_webview_title);
        imageView = (ImageView) findViewById(R.id.vertical_view_webview_image);
        setClickable(true);
        setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                final Intent intent = new Intent();
                intent.setAction("com.mirabex.WDTKAM.sliderOrCurrentMasterItemClicked");
                intent.putExtra("action_type", destType);
                intent.putExtra("action_url", url);
                // Fields are read at click time, not when the listener is created, so setters
                // called after initialize still take effect.
                intent.putExtra("line1", line1); // for metadata of action button item :
                // dest_content_text
                intent.putExtra("line2", nextScreenTitle); // title of next screen after
                // action cell click action
                intent.putExtra("img_url", imgUrl); // image url
                intent.putExtra("img_md5", imgMd5); // image md5 hash
                getContext().sendBroadcast(intent);
            }
        });
    }

    /**
     * An empty title removes the title view from layout, letting the image take the space.
     */
    public void setTitleText(String titleText) {
        if (TextUtils.isEmpty(titleText)) {
            titleView.setVisibility(GONE);
            titleView.setText("");
        } else {
            titleView.setText(titleText);
            titleView.setVisibility(VISIBLE);
        }
    }

    public ImageView getImageView() {
        return imageView;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    public void setDestType(String destType) {
        this.destType = destType;
    }

    public void setLine1(String line1) {
        this.line1 = line1;
    }

    public void setNextScreenTitle(String nextScreenTitle) {
        // Null or empty input is replaced by a string resource; clearBlockData resets the field to
        // the empty string without this fallback.
        if (TextUtils.isEmpty(nextScreenTitle)) {
            this.nextScreenTitle = getContext().getString(R.string.default_title_for_web_view_cell);
        } else {
            this.nextScreenTitle = nextScreenTitle;
        }
    }

    public void setImgWidth(String imgWidth) {
        this.imgWidth = imgWidth;
    }

    public void setImgHeight(String imgHeight) {
        this.imgHeight = imgHeight;
    }

    public void setImgMd5(String imgMd5) {
        this.imgMd5 = imgMd5;
    }

    public void setImgUrl(String imgUrl) {
        this.imgUrl = imgUrl;
    }

    /**
     * Sizes are in pixels and are written into the image's existing layout params, which are cast
     * to RelativeLayout params, so the image must sit inside a RelativeLayout in the inflated
     * layout.
     */
    public void setImageSize(int width, int height) {
        if (imageView != null) {
            RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) imageView.getLayoutParams();
            params.width = width;
            params.height = height;
            imageView.setLayoutParams(params);
        }
    }

    @Override
    public void clearBlockData() {
        super.clearBlockData();
        titleView.setText("");
        titleView.setVisibility(View.GONE);
        controller.refreshImageBackground(imageView);
        url = "";
        destType = "";
        line1 = "";

        imgUrl = "";
        imgWidth = "";
        imgHeight = "";
        nextScreenTitle = "";
        imgMd5 = "";
    }
}
