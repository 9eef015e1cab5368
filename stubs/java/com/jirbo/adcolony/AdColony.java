// Stand-in for the AdColony SDK's AdColony: configure registers the app and its zones. The
// stand-in network has no ads, so after configure every listener is told, on the main thread,
// that each zone has no ad.
package com.jirbo.adcolony;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.List;

public class AdColony {

    private static final List<AdColonyAdAvailabilityListener> listeners = new ArrayList<AdColonyAdAvailabilityListener>();

    public static synchronized void addAdAvailabilityListener(AdColonyAdAvailabilityListener listener) {
        if (!listeners.contains(listener)) {
            listeners.add(listener);
        }
    }

    /**
     * The activity, client options and app id are ignored, and only the zone ids are used, unlike
     * the SDK.
     */
    public static synchronized void configure(Activity activity, String clientOptions, String appId, String... zoneIds) {
        final List<AdColonyAdAvailabilityListener> toTell = new ArrayList<AdColonyAdAvailabilityListener>(listeners);
        for (final String zoneId : zoneIds) {
            new Handler(Looper.getMainLooper()).post(new Runnable() {
                @Override
                public void run() {
                    for (AdColonyAdAvailabilityListener listener : toTell) {
                        listener.onAdColonyAdAvailabilityChange(false, zoneId);
                    }
                }
            });
        }
    }
}
