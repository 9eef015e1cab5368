// Stand-in for the AdMarvel SDK's AdMarvelView: the banner view of the layouts (a LinearLayout,
// inflated with the (Context, AttributeSet) constructor). The stand-in network has no ads: every
// requestNewAd logs the request (tag "AdMarvel"), reports onRequestAd and then, on the main
// thread, onFailedToReceiveAd.
package com.admarvel.android.ads;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.AttributeSet;
import android.widget.LinearLayout;

import com.admarvel.android.util.Logging;

import java.util.Map;

public class AdMarvelView extends LinearLayout {

    public interface AdMarvelViewListener {
        void onRequestAd(AdMarvelView view);

        void onReceiveAd(AdMarvelView view);

        void onFailedToReceiveAd(AdMarvelView view, int errorCode, AdMarvelUtils.ErrorReason errorReason);

        void onExpand();

        void onClose();

        void onClickAd(AdMarvelView view, String url);
    }

    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private AdMarvelViewListener listener;

    public AdMarvelView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    // No banner is ever shown, so the scaling switches and the lifecycle calls below have nothing
    // to act on.
    public void setEnableAutoScaling(boolean enableAutoScaling) {
    }

    public void setEnableFitToScreenForTablets(boolean enableFitToScreenForTablets) {
    }

    public void setListener(AdMarvelViewListener listener) {
        this.listener = listener;
    }

    public void requestNewAd(Map<String, Object> targetParams, String partnerId, String siteId, Activity activity) {
        final AdMarvelViewListener requestListener = listener;
        if (requestListener == null) {
            return;
        }
        Logging.log("banner request: site=" + siteId + ", partner=" + partnerId + ", params=" + targetParams + " -> no ad");
        requestListener.onRequestAd(this);
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                requestListener.onFailedToReceiveAd(AdMarvelView.this, AdMarvelUtils.ErrorReason.NO_AD_FOUND_CODE,
                        AdMarvelUtils.ErrorReason.NO_AD_FOUND);
            }
        });
    }

    public void focus() {
        requestFocus();
    }

    public void resume(Activity activity) {
    }

    public void pause(Activity activity) {
    }

    public void start(Activity activity) {
    }

    public void stop(Activity activity) {
    }

    public void destroy() {
        listener = null;
    }

    public void notifyAddedToListView() {
    }
}
