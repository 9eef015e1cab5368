/*
 * Starts AdColony from an AdMarvel publisher id. initialize splits the id into its three fields,
 * wraps them in an AdMarvelAd and runs AdColonyInitializer on the UI thread, but returns early
 * once the static flag is set. Availability changes that AdColony reports back are only logged.
 */
package com.admarvel.android.admarveladcolonyadapter;

import android.app.Activity;

import com.admarvel.android.ads.AdMarvelAd;
import com.admarvel.android.util.Logging;
import com.jirbo.adcolony.AdColonyAdAvailabilityListener;

/**
 * AdMarvel adapter for AdColony. AdMarvelUtils.initialize starts it for the ADCOLONY network;
 * AdColony is configured once per process, on the UI thread.
 */
public class AdMarvelAdColonyAdapter implements AdColonyAdAvailabilityListener {

    /**
     * This is static, so every adapter instance in the process shares it, and initialize returns
     * before splitting anything once it is true.
     */
    static boolean adColonyInitialized;
    static long adColonyInitTime;

    public AdMarvelAdColonyAdapter() {
    }

    /**
     * The publisher id is "appVersion|appId|zoneId", as AdMarvelFactory joins it.
     */
    public void initialize(Activity activity, String publisherId) {
        Logging.log("AdMarvelAdColonyAdapter " + AdapterVersion.VERSION + ": initialize, publisherId=" + publisherId);
        if (adColonyInitialized) {
            return;
        }
        // The limit -1 keeps trailing empty fields, so "1.0|app|" gives three parts with an empty
        // zone id. An id with fewer than two bars makes the next line throw
        // ArrayIndexOutOfBoundsException.
        String[] parts = publisherId.split("\\|", -1);
        AdMarvelAd ad = new AdMarvelAd(parts[0], parts[1], parts[2]);
        activity.runOnUiThread(new AdColonyInitializer(this, activity, ad));
    }

    @Override
    public void onAdColonyAdAvailabilityChange(boolean available, String zoneId) {
        Logging.log("AdColony ad availability changed: available=" + available + "; zoneId: " + zoneId);
    }
}
