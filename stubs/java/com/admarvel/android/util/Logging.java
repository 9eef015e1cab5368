// Stand-in for the AdMarvel SDK's Logging: the SDK's own log line, written through
// android.util.Log under the tag "AdMarvel".
package com.admarvel.android.util;

import android.util.Log;

public class Logging {

    public static void log(String message) {
        Log.i("AdMarvel", String.valueOf(message));
    }
}
