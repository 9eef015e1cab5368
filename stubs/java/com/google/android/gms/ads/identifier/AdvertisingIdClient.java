// Stand-in for Google Play services' AdvertisingIdClient: there is no advertising id here, so the
// answer is the one a device whose id was removed gives: the all-zero id with limit ad tracking on.
package com.google.android.gms.ads.identifier;

import android.content.Context;

public class AdvertisingIdClient {

    private static final String NO_ID = "00000000-0000-0000-0000-000000000000";

    /**
     * Returns at once on any thread and throws nothing, while Play services' version blocks,
     * refuses the main thread and can throw.
     */
    public static Info getAdvertisingIdInfo(Context context) {
        return new Info(NO_ID, true);
    }

    public static final class Info {

        private final String id;
        private final boolean limitAdTrackingEnabled;

        public Info(String id, boolean limitAdTrackingEnabled) {
            this.id = id;
            this.limitAdTrackingEnabled = limitAdTrackingEnabled;
        }

        public String getId() {
            return id;
        }

        public boolean isLimitAdTrackingEnabled() {
            return limitAdTrackingEnabled;
        }
    }
}
