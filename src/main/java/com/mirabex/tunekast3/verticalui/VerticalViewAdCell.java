/*
 * Shows an AdMarvel banner inside a vertical list cell and reloads it when ad sync metadata
 * arrives. initialize looks up the banner and loading image and registers the cell for metadata.
 * requestAd builds one listener per cell, derives targeting parameters from the AdCellItem, and
 * queues a banner request on the inherited controller's request queue. The listener's success and
 * failure callbacks set adLoaded and post onAdLoaded through the controller's handler.
 * getViewHeight reports the banner's natural height only once an ad has loaded, and
 * onPause/onResume pause the banner and drop or restore the metadata registration.
 */
package com.mirabex.tunekast3.verticalui;

import android.app.Activity;
import android.content.Context;
import android.util.AttributeSet;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.admarvel.android.ads.AdMarvelView;
import com.mirabex.tunekast3.R;
import com.mirabex.tunekast3.models.AdCellItem;
import com.mirabex.tunekast3.utils.MirabexAppUtils;
import com.mirabex.tunekast3.utils.RunnableWithParams;
import com.mirabex.tunekast3.utils.ads.AdMarvelBannerRequest;
import com.mirabex.tunekast3.utils.ads.AdMarvelFactory;
import com.mirabex.tunekast3.utils.ads.AdMetadataReceiver;
import com.axhive.logging.LogFactory;

import java.util.Map;

/**
 * Cell showing an AdMarvel banner.<br>
 * Requests are queued through the ad request controller.
 */

public class VerticalViewAdCell extends VerticalItemView implements VerticalUiController.ActivityListener, AdMetadataReceiver {
    private AdMarvelView adView;
    private ImageView adLoadingImage;
    private AdMarvelFactory adMarvelFactory;
    private AdMarvelView.AdMarvelViewListener adListener;
    private boolean adLoaded = false;
    private RunnableWithParams<VerticalViewAdCell> onAdLoaded;
    private AdCellItem adCellItem;

    /**
     * Taken from a static counter shared by every ad cell, so the first cell built gets 1, the
     * next 2, and so on; it only appears in request reason strings.
     */
    private int internalId = nextId();

    private static int internalIdCounter = 0;

    /**
     * The counter is incremented before it is returned, so ids start at 1, never 0.
     */
    public static int nextId() {
        internalIdCounter++;
        return internalIdCounter;
    }

    public VerticalViewAdCell(Context context) {
        super(context);
    }

    public VerticalViewAdCell(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public VerticalViewAdCell(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    public void setAdMarvelFactory(AdMarvelFactory adMarvelFactory) {
        this.adMarvelFactory = adMarvelFactory;
    }

    public int getInternalId() {
        return internalId;
    }

    public AdMarvelView getAdMarvelView() {
        return adView;
    }

    public void setAdCellItem(AdCellItem cellItem) {
        this.adCellItem = cellItem;
    }

    public AdCellItem getAdCellItem() {
        return adCellItem;
    }

    /**
     * Must run before requestAd or getViewHeight can measure, since adView is null until this
     * lookup. Also subscribes to ad sync metadata, until the main activity pauses; a cell dropped
     * with its list is not resumed and so stays unsubscribed.
     */
    @Override
    public void initialize() {
        super.initialize();
        adView = (AdMarvelView) findViewById(R.id.admarvel_view);
        adLoadingImage = (ImageView) findViewById(R.id.ad_loading_image);
        controller.getAdSyncController().registerAdMetadataReceiver(this, "Ad Cell, initialize");
    }

    public ImageView getAdLoadingImage() {
        return adLoadingImage;
    }

    public void setOnAdLoaded(RunnableWithParams<VerticalViewAdCell> onAdLoaded) {
        this.onAdLoaded = onAdLoaded;
    }

    public boolean isAdLoaded() {
        return adLoaded;
    }

    @Override
    public void onAdMetadata() {
        // Only a cell already showing an ad is re-requested on a sync, so cells still waiting for
        // their first ad or whose last request failed are left alone.
        if(isAdLoaded()) {
            requestAd(controller.getMainActivity(), "adSync received");
        }
    }

    public void requestAd(Activity activity, String reason) {
        // The listener is built once per cell and reused by every later request;
        // setAdMarvelFactory must have been called first, or this dereferences null.
        if(adListener == null) {
            adListener = adMarvelFactory.createAdViewListener(new Runnable() {
                @Override
                public void run() {
                    adLoaded = true;
                    LogFactory.get().i(VerticalViewAdCell.class, "AdCell: ad was recevied");
                    if(onAdLoaded != null) {
                        onAdLoaded.setParam(VerticalViewAdCell.this);
                        controller.getHandler().post(onAdLoaded);
                    }

                }
            }, new Runnable() {
                @Override
                public void run() {
                    // Failure also posts onAdLoaded with this cell, so that callback runs on both
                    // outcomes and has to read isAdLoaded to tell them apart.
                    adLoaded = false;
                    LogFactory.get().e(VerticalViewAdCell.class, "AdCell: fail to recevied ad");
                    if(onAdLoaded != null) {
                        onAdLoaded.setParam(VerticalViewAdCell.this);
                        controller.getHandler().post(onAdLoaded);
                    }
                }
            }, "AdCell");
        }
        // Resets the banner to WRAP_CONTENT before every request so the new ad can take its own
        // size; adView exists only after initialize.
        ViewGroup.LayoutParams rootParams = adView.getLayoutParams();
        rootParams.width = ViewGroup.LayoutParams.WRAP_CONTENT;
        rootParams.height = ViewGroup.LayoutParams.WRAP_CONTENT;
        adView.setLayoutParams(rootParams);
        // Needs setAdCellItem to have been called; the same map object goes to the sync
        // controller, the factory and the request.
        Map<String, Object> paramsMap = MirabexAppUtils.createMapFromAdParameters(getAdCellItem().getAdDisplayParameters());
        // For example, cell 3 with reason "adSync received" yields "CellAd-3, from:adSync
        // received".
        String reasonFull = "CellAd-" + getInternalId() + ", from:" + reason;
        controller.getAdSyncController().updateTargetParameters(paramsMap, reasonFull);
        adMarvelFactory.setAdditionalParams(paramsMap);
        AdMarvelBannerRequest request = new AdMarvelBannerRequest(reasonFull, paramsMap, getAdCellItem().getAdDisplayPartnerId(), getAdCellItem().getAdDisplaySiteId(),
                activity, adListener, adView, controller.getHandler());
        // The request is only queued here; loading happens later and reports back through
        // adListener.
        controller.getAdMarvelRequestController().addRequest(request);
    }

    @Override
    public int getViewHeight() {
        int result;
        if(adView!= null && isAdLoaded()) {
            // A measure spec of 0 is UNSPECIFIED with size 0 in both directions, so the measured
            // height is the banner's own preferred height.
            adView.measure(0, 0);
            result = adView.getMeasuredHeight();
        } else {
            result = super.getViewHeight();
        }
        return result;
    }

    @Override
    public void onPause(Activity activity) {
        adView.pause(activity);
        controller.getAdSyncController().unregisterAdMetadataReceiver(this);
    }

    @Override
    public void onResume(Activity activity) {
        adView.resume(activity);
        controller.getAdSyncController().registerAdMetadataReceiver(this, "Ad Cell, resume");
    }

    public interface OnAdLoaded {
        void run(VerticalViewAdCell cell);
    }
}
