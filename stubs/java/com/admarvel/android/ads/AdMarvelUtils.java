// Stand-in for the AdMarvel SDK's AdMarvelUtils: the network and error enums the callers name,
// and initialize/uninitialize of the other ad networks. initialize starts the adapter of each
// network given (for ADCOLONY the app's AdMarvelAdColonyAdapter, found by name as the SDK finds
// its adapters) with that network's publisher id.
package com.admarvel.android.ads;

import android.app.Activity;

import com.admarvel.android.util.Logging;
import com.admarvel.android.util.reflect.ReflectionUtil;

import java.util.HashMap;
import java.util.Map;

public class AdMarvelUtils {

    public enum SDKAdNetwork {
        ADCOLONY
    }

    public enum ErrorReason {
        NO_AD_FOUND;

        /**
         * Error code sent with NO_AD_FOUND.
         */
        static final int NO_AD_FOUND_CODE = 204;
    }

    private static final String ADCOLONY_ADAPTER = "com.admarvel.android.admarveladcolonyadapter.AdMarvelAdColonyAdapter";

    /**
     * Adapters started since the last uninitialize, by network.
     */
    private static final Map<SDKAdNetwork, Object> adapters = new HashMap<SDKAdNetwork, Object>();

    public static synchronized void initialize(Activity activity, Map<SDKAdNetwork, String> publisherIds) {
        for (Map.Entry<SDKAdNetwork, String> entry : publisherIds.entrySet()) {
            if (adapters.containsKey(entry.getKey())) {
                continue;
            }
            if (entry.getKey() == SDKAdNetwork.ADCOLONY) {
                try {
                    Object adapter = Class.forName(ADCOLONY_ADAPTER).newInstance();
                    new ReflectionUtil.MethodInvoker(adapter, "initialize")
                            .addArgument(Activity.class, activity)
                            .addArgument(String.class, entry.getValue())
                            .invoke();
                    adapters.put(entry.getKey(), adapter);
                } catch (Exception e) {
                    Logging.log("Can't start the adapter for " + entry.getKey() + ": " + e);
                }
            }
        }
    }

    public static synchronized void uninitialize(Activity activity) {
        adapters.clear();
    }
}
