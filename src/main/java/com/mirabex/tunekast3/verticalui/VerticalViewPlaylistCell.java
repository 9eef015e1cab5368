/*
 * Shows a playlist entry's title and image and turns a click into an app broadcast describing the
 * entry. Setters store the entry's action data in fields, and the click listener installed by
 * initialize reads them at click time, so a recycled cell sends whatever its current line set.
 * Content type 3 adds podcast episode and show extras; content type 7 on a multistation setup
 * switches station directly and sends nothing. clearBlockData resets the text, image and fields so
 * the view can be reused for another line.
 */
package com.mirabex.tunekast3.verticalui;

import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.util.SparseArray;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.mirabex.tunekast3.R;
import com.mirabex.tunekast3.models.CommonCellItem;
import com.axhive.logging.LogFactory;

/**
 * Playlist cell with title and image.<br>
 * Click broadcasts the item action.
 */
public class VerticalViewPlaylistCell extends VerticalItemView {
    private TextView titleView;
    private ImageView imageView;

    /**
     * Defaults are empty strings so the extras hold "" rather than null unless a setter is given
     * null.
     */
    private String url = "";
    private String destType = "";
    private String viewText = "";
    private SparseArray<String> additonalText = null;
    private String nextScreenTitle = "";
    private int contentType;
    private String imgUrl = "";
    private String imgMd5 = "";

    public VerticalViewPlaylistCell(Context context) {
        super(context);
    }

    public VerticalViewPlaylistCell(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public VerticalViewPlaylistCell(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    @Override
    public void initialize() {
        super.initialize();
        titleView = (TextView) findViewById(R.id.vertical_view_playlist_title);
        imageView = (ImageView) findViewById(R.id.vertical_view_playlist_image);
        setClickable(true);
        setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {
                Intent intent = new Intent();
                intent.setAction("com.mirabex.WDTKAM.sliderOrCurrentMasterItemClicked");
                intent.putExtra("action_type", destType);
                intent.putExtra("action_url", url);
                intent.putExtra("img_url", imgUrl);
                intent.putExtra("img_md5", imgMd5);
                // Podcast entries send the episode id and show name from the additional text, and
                // no line2.
                if (contentType == 3) {
                    intent.putExtra("item_id", getAdditonalNotNull(CommonCellItem.PODCAST_EPISODE_ID));
                    intent.putExtra("line1", viewText);
                    intent.putExtra("LINE_ADDITONAL_NAME",
                            getAdditonalNotNull(CommonCellItem.PODCAST_SHOW));

                } else if (contentType == 7) {
                    // multistation: switch station directly instead of broadcasting
                    if(controller.getChangeMultistationHelper().isMultistation()) {
                        // Setting intent to null skips the broadcast below; url must hold a
                        // numeric station id, so "42" switches to station 42, while a non-numeric
                        // url is only logged and the click does nothing.
                        intent = null;
                        try {
                            int targetStationId = Integer.parseInt(url);
                            controller.getChangeMultistationHelper().ChangeStationTo(getContext(), controller.getHandler(), targetStationId);
                        } catch (Exception e) {
                            LogFactory.get().e(VerticalViewPlaylistCell.class, "Fail to parse next station id");
                        }
                    } else {
                        intent.putExtra("line1", viewText);
                        intent.putExtra("line2",
                                nextScreenTitle);
                    }
                } else {
                    intent.putExtra("line1", viewText);
                    intent.putExtra("line2",
                            nextScreenTitle);
                }
                if(intent != null) {
                    getContext().sendBroadcast(intent);
                }
            }
        });
    }

    public void setTitleText(String titleText) {
        // Null or empty text hides the title entirely instead of leaving a blank line.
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

    public void setViewText(String viewText) {
        this.viewText = viewText;
    }

    public void setNextScreenTitle(String nextScreenTitle) {
        this.nextScreenTitle = nextScreenTitle;
    }

    public void setContentType(int contentType) {
        this.contentType = contentType;
    }

    public void setImgMd5(String imgMd5) {
        this.imgMd5 = imgMd5;
    }

    public void setImgUrl(String imgUrl) {
        this.imgUrl = imgUrl;
    }

    /**
     * Returns "" both when no additional text has been copied and when the key is absent.
     */
    private String getAdditonalNotNull(int key) {
        String result;
        if (additonalText != null) {
            result = additonalText.get(key);
            if (result == null) {
                result = "";
            }
        } else {
            result = "";
        }
        return result;
    }

    public void copyAdditonalText(SparseArray<String> additonalText) {
        //reuse additional text array
        if (this.additonalText != null) {
            this.additonalText.clear();
        } else {
            this.additonalText = new SparseArray<>(additonalText != null ? additonalText.size() : 0);
        }
        if (additonalText != null) {
            for (int i = 0; i < additonalText.size(); i++) {
                this.additonalText.append(additonalText.keyAt(i), additonalText.valueAt(i));
            }
        }
    }

    @Override
    public void clearBlockData() {
        super.clearBlockData();
        titleView.setText("");
        controller.refreshImageBackground(imageView);
        url = "";
        destType = "";
        viewText = "";
        nextScreenTitle = "";
        imgUrl = "";
        if (additonalText != null) {
            additonalText.clear();
            // Dropping the array here means the next copyAdditonalText allocates a new one.
            additonalText = null;
        }
        imgMd5 = "";
    }
}
