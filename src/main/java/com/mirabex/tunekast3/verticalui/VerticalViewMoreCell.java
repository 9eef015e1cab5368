/*
 * Binds a block's more target to a clickable row. Setters store the destination type, url, title
 * and optional extended data, and a click sends them in a broadcast. initialize must run before
 * setLine1, because it looks up the label view that setLine1 writes to. clearBlockData returns the
 * stored values to their defaults when the cell is reused.
 */
package com.mirabex.tunekast3.verticalui;

import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.View;
import android.widget.TextView;

import com.mirabex.tunekast3.R;

import java.io.Serializable;

/**
 * "More" row under a block. Its click broadcasts the block's more action like the other cells;
 * RSS blocks also pass their style as extended data.
 */
public class VerticalViewMoreCell extends VerticalItemView {

    private TextView labelView;

    /**
     * Empty strings until bound, so a click before binding broadcasts an empty action type, url
     * and titles.
     */
    private String url = "";
    private String destType = "";
    private String line1 = "";
    private Serializable extendedData = null;

    public VerticalViewMoreCell(Context context) {
        super(context);
    }

    public VerticalViewMoreCell(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public VerticalViewMoreCell(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    @Override
    public void initialize() {
        super.initialize();
        labelView = (TextView) findViewById(R.id.vertical_view_more_label);
        setClickable(true);
        setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                Intent intent = new Intent();
                intent.setAction("com.mirabex.WDTKAM.sliderOrCurrentMasterItemClicked");
                intent.putExtra("action_type", destType);
                intent.putExtra("action_url", url);
                // The more row carries only the next screen title, which is also the next
                // screen's header.
                intent.putExtra("line1", line1);
                intent.putExtra("line2", line1);
                // When no extended data was set, the extra is absent rather than present as null.
                if (extendedData != null) {
                    intent.putExtra("extended_data", extendedData);
                }
                getContext().sendBroadcast(intent);
            }
        });
    }

    public void setUrl(String url) {
        this.url = url;
    }

    public void setDestType(String destType) {
        this.destType = destType;
    }

    /**
     * Empty or null shows the default "more" label.
     */
    public void setLine1(String line1) {
        this.line1 = line1;
        if (TextUtils.isEmpty(line1)) {
            labelView.setText(R.string.vui_more_label);
        } else {
            labelView.setText(line1);
        }
    }

    public void setExtendedData(Serializable extendedData) {
        this.extendedData = extendedData;
    }

    /**
     * The label view keeps its last text; only the next setLine1 changes it.
     */
    @Override
    public void clearBlockData() {
        super.clearBlockData();
        url = "";
        destType = "";
        line1 = "";
        extendedData = null;
    }
}
