/*
 * Runnable that registers the adapter as AdColony's ad availability listener, then configures
 * AdColony with the ad's app version, app id and zone id, and logs those values.
 */
package com.admarvel.android.admarveladcolonyadapter;

import android.app.Activity;

import com.admarvel.android.ads.AdMarvelAd;
import com.admarvel.android.util.Logging;
import com.jirbo.adcolony.AdColony;

class AdColonyInitializer implements Runnable {
    final AdMarvelAdColonyAdapter adapter;
    final Activity activity;
    final AdMarvelAd ad;

    AdColonyInitializer(AdMarvelAdColonyAdapter adapter, Activity activity, AdMarvelAd ad) {
        this.adapter = adapter;
        this.activity = activity;
        this.ad = ad;
    }

    @Override
    public void run() {
        AdColony.addAdAvailabilityListener(this.adapter);
        AdColony.configure(this.activity, this.ad.getAdColonyAppVersion(), this.ad.getAppId(), this.ad.getZoneId());
        Logging.log("Initializing AdColony: appVersion: " + this.ad.getAdColonyAppVersion() + "; appId: " + this.ad.getAppId() + "; zoneId: " + this.ad.getZoneId());

        // These are static fields on the adapter class, so one initialization flag and one
        // timestamp are shared by all adapter instances; they are written only after configure has
        // returned.
        AdMarvelAdColonyAdapter.adColonyInitialized = true;
        AdMarvelAdColonyAdapter.adColonyInitTime = System.currentTimeMillis();
    }
}
