/*
 * Shows a block's heading as a bold, auto-resizing text line plus an optional image. initialize
 * must run before the getters or clearBlockData, because it looks up both child views and styles
 * the text through the shared controller. clearBlockData empties the text and hides the image so a
 * reused view starts blank.
 */
package com.mirabex.tunekast3.verticalui;

import android.content.Context;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.widget.ImageView;
import android.widget.TextView;

import com.mirabex.tunekast3.R;
import com.mirabex.tunekast3.views.AutoResizeTextView;

public class VerticalViewTitleCell extends VerticalItemView {
    private ImageView titleImage;
    private AutoResizeTextView titleTextView;

    public VerticalViewTitleCell(Context context) {
        super(context);
    }

    public VerticalViewTitleCell(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    public VerticalViewTitleCell(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    public void initialize() {
        super.initialize();

        titleTextView = (AutoResizeTextView) findViewById(R.id.vertical_view_label_text);
        titleTextView.setTypeface(controller.getCopperplateFont(), Typeface.BOLD);
        // The size cache is turned off, and the text size is then set from the large text
        // dimension.
        titleTextView.enableSizeCache(false);
        titleTextView.setTextSize(getResources().getDimension(R.dimen.large_text_size));
        titleImage = (ImageView) findViewById(R.id.vertical_view_label_image);
    }

    public TextView getTitleTextView() {
        return titleTextView;
    }

    public ImageView getTitleImageView() {
        return titleImage;
    }

    @Override
    public void clearBlockData() {
        super.clearBlockData();
        titleTextView.setText("");
        controller.refreshImageBackground(titleImage);
        // The image is hidden here, so whoever fills the cell must make it visible again when
        // there is a title image.
        titleImage.setVisibility(GONE);
    }
}
