// Stand-in for the AdMarvel SDK's AdMarvelInterstitialAds: requests a full-screen ad and shows a
// received one. The stand-in network has no ads: every request is logged (tag "AdMarvel"), reports
// onRequestInterstitialAd and then, on the main thread, onFailedToReceiveInterstitialAd, so
// displayInterstitial never has an ad to show.
package com.admarvel.android.ads;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.admarvel.android.util.Logging;

import java.util.Map;

public class AdMarvelInterstitialAds {

    public interface AdMarvelInterstitialAdListener {
        void onRequestInterstitialAd();

        void onReceiveInterstitialAd(AdMarvelUtils.SDKAdNetwork adNetwork, AdMarvelAd ad);

        void onFailedToReceiveInterstitialAd(AdMarvelUtils.SDKAdNetwork adNetwork, int errorCode,
                AdMarvelUtils.ErrorReason errorReason);

        void onCloseInterstitialAd();

        void onClickInterstitialAd(String url);

        void onAdmarvelActivityLaunched(AdMarvelActivity activity);

        void onAdMarvelVideoActivityLaunched(AdMarvelVideoActivity activity);
    }

    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private AdMarvelInterstitialAdListener listener;

    public AdMarvelInterstitialAds(Context context) {
    }

    public void setListener(AdMarvelInterstitialAdListener listener) {
        this.listener = listener;
    }

    public void requestNewInterstitialAd(Context context, Map<String, Object> targetParams, String partnerId,
            String siteId) {
        final AdMarvelInterstitialAdListener requestListener = listener;
        if (requestListener == null) {
            return;
        }
        Logging.log("interstitial request: site=" + siteId + ", partner=" + partnerId + ", params=" + targetParams + " -> no ad");
        requestListener.onRequestInterstitialAd();
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                requestListener.onFailedToReceiveInterstitialAd(null, AdMarvelUtils.ErrorReason.NO_AD_FOUND_CODE,
                        AdMarvelUtils.ErrorReason.NO_AD_FOUND);
            }
        });
    }

    public void displayInterstitial(Activity activity, AdMarvelUtils.SDKAdNetwork adNetwork, AdMarvelAd ad) {
        Logging.log("No interstitial ad to display");
    }
}
