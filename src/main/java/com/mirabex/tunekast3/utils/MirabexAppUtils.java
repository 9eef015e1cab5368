/*
 * Keeps process-wide flags in static volatile fields and mirrors the background and ad flags into
 * the default shared preferences, so restore can reload them. It also offers stateless helpers for
 * starting screens, url parameters, app version, carrier and screen size. Only
 * setRadioInBackground involves timing: a background request is held back by a handler delay, and
 * a later foreground call cancels it. The other helpers are plain functions that share no state.
 */
package com.mirabex.tunekast3.utils;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.telephony.TelephonyManager;

import com.mirabex.tunekast3.activities.BaseActivity;
import com.mirabex.tunekast3.location.LocationProvider;
import com.mirabex.tunekast3.modules.OmnitureHelper;
import com.axhive.logging.LogFactory;
import com.axhive.utils.StringUtils;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.util.HashMap;

/**
 * App-wide state (foreground/background, ad showing, running instance) and small helpers shared by
 * the screens and the http layer.
 */
public class MirabexAppUtils {

    /**
     * Default shared preferences keys written by storeBoolean and read back by restore.
     */
    private static final String SHARED_RADIO_IN_BACKGROUND = "SHARED_RADIO_IN_BACKGROUND";
    private static final String SHARED_SHOWING_AD = "SHARED_SHOWING_AD";

    /**
     * Moving from one screen to the next pauses one activity just before the next one resumes, so
     * the app counts as gone to background only when no resume follows within this time.
     */
    private static final long BACKGROUND_DETECTION_DELAY = 2 * 1000L;

    /**
     * These fields are written without locking and read from any thread; volatile makes each write
     * visible at once to the delayed runnable and to other threads.
     */
    private static volatile boolean radioInBackground = false;
    /**
     * Holds the state asked for by the latest setRadioInBackground call. The delayed background
     * runnable reads it when it fires, so a later foreground call overrides a pending background
     * one.
     */
    private static volatile boolean backgroundRequested = false;
    private static volatile boolean showingAd = false;
    /**
     * Not stored in preferences, so it starts false again in every new process.
     */
    private static volatile boolean runningInstance = false;

    /**
     * Screen sizes the backend serves content for, narrowest first, as portrait width x height.
     */
    private static final int[][] SUPPORTED_SIZES = {
            {240, 320}, {320, 480}, {480, 800}, {540, 960}, {720, 1280}, {1080, 1920}, {1440, 2560}
    };

    /**
     * Holds the chosen size as text, width first, e.g. "720x1280".
     */
    public static class SupportSreenSize {
        public String size;

        public SupportSreenSize(int width, int height) {
            this.size = width + "x" + height;
        }
    }

    /**
     * Any running copy of activityClass is asked to finish (BaseActivity's close-another-copy
     * broadcast) before the intent is started.
     */
    public static void openActivity(Context context, Class<?> activityClass, Intent intent) {
        Intent closeIntent = new Intent(BaseActivity.CLOSE_ANOTHER_COPY_ACTIVITIES);
        // setPackage keeps the broadcast within this app's own receivers.
        closeIntent.setPackage(context.getPackageName());
        // Class.toString() gives "class " followed by the fully qualified name, so receivers must
        // compare against that same form.
        closeIntent.putExtra("activity", activityClass.toString());
        // sendBroadcast returns without waiting for receivers, so the old copy may finish only
        // after the new one has started.
        context.sendBroadcast(closeIntent);

        // Android requires FLAG_ACTIVITY_NEW_TASK when starting from a non-Activity context such
        // as a service or the application.
        if (!(context instanceof Activity)) {
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        context.startActivity(intent);
    }

    public static void openBrowser(Context context, String url) {
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
        if (!(context instanceof Activity)) {
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        // When no app can show the url, ActivityNotFoundException is logged and the call returns
        // normally; other exceptions propagate.
        try {
            context.startActivity(intent);
        } catch (ActivityNotFoundException e) {
            LogFactory.get().e(MirabexAppUtils.class, "can't open browser for " + url, e);
        }
    }

    /**
     * Going to background is applied after BACKGROUND_DETECTION_DELAY unless a foreground call
     * comes first; coming to foreground is applied at once. On each real change the location
     * updates are paused (BaseActivity restarts them on resume), the change is reported to
     * analytics and the activity that saw it (a Collapsible) is told.
     */
    public static void setRadioInBackground(boolean inBackground, final LocationProvider locationProvider,
            HandlerWrapper handlerWrapper, MirabexHttpUtils mirabexHttpUtils, Context context,
            Activity activity, OmnitureHelper omnitureHelper) {
        // The delayed runnable uses the application context, which lives as long as the process,
        // for the preference write and the analytics event.
        final Context appContext = context.getApplicationContext();
        // Set before anything else so it always holds the latest request. Example: a pause at 0 s
        // posts the runnable, a resume at 0.3 s sets this to false, and at 2 s the runnable finds
        // false and does nothing.
        backgroundRequested = inBackground;

        if (inBackground) {
            Runnable goBackground = new Runnable() {
                @Override
                public void run() {
                    // The radioInBackground check stops the change being applied twice when two
                    // pauses post two runnables.
                    if (backgroundRequested && !radioInBackground) {
                        LogFactory.get().i(MirabexAppUtils.class, "app goes to background");
                        radioInBackground = true;
                        storeBoolean(appContext, SHARED_RADIO_IN_BACKGROUND, true);
                        // The provider's lock can be held for a whole location fix, so it is
                        // paused off the main thread.
                        new Thread(new Runnable() {
                            @Override
                            public void run() {
                                locationProvider.pause();
                            }
                        }).start();
                        GoogleAnalytics.sendEvent(appContext, GoogleAnalytics.APP_IN_BACKGROUND);
                        if (activity instanceof Collapsible) {
                            ((Collapsible) activity).onGoBackground();
                        }
                    }
                }
            };
            // When getHandler returns null the delay is skipped and the change is applied at once
            // on the calling thread.
            Handler handler = handlerWrapper.getHandler();
            if (handler != null) {
                handler.postDelayed(goBackground, BACKGROUND_DETECTION_DELAY);
            } else {
                goBackground.run();
            }
        } else if (radioInBackground) {
            LogFactory.get().i(MirabexAppUtils.class, "app comes to foreground");
            radioInBackground = false;
            storeBoolean(appContext, SHARED_RADIO_IN_BACKGROUND, false);
            // Marks the next request made after coming back as the first one for the ad id.
            mirabexHttpUtils.setFirstRequestForAdId(true);
            GoogleAnalytics.sendEvent(appContext, GoogleAnalytics.APP_IN_FOREGROUND);
            if (activity instanceof Collapsible) {
                ((Collapsible) activity).onGoForaground();
            }
        }
    }

    /**
     * 1 while the app is in background, 0 in foreground (the "bg" request parameter).
     */
    public static int getRadioInBackground() {
        return radioInBackground ? 1 : 0;
    }

    public static boolean isShowingAd() {
        return showingAd;
    }

    /**
     * Stored as well so restore can bring the value back in a recreated process.
     */
    public static void setShowingAd(boolean isShowingAd, Context context) {
        showingAd = isShowingAd;
        storeBoolean(context, SHARED_SHOWING_AD, isShowingAd);
    }

    /**
     * Kept for the life of the process only: true once any screen has resumed in it.
     */
    public static void setRunningInstance(Context context, boolean isRunning) {
        runningInstance = isRunning;
    }

    public static boolean getRunningInstance(Context context) {
        return runningInstance;
    }

    /**
     * Reloads the persisted flags after the system recreated the process.
     */
    public static void restore(Context context) {
        // Keys never written give false for both flags; runningInstance is left as it is.
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
        showingAd = preferences.getBoolean(SHARED_SHOWING_AD, false);
        radioInBackground = preferences.getBoolean(SHARED_RADIO_IN_BACKGROUND, false);
    }

    private static void storeBoolean(Context context, String key, boolean value) {
        // commit writes to disk synchronously on the calling thread, which in the delayed case is
        // the handler's thread.
        PreferenceManager.getDefaultSharedPreferences(context).edit().putBoolean(key, value).commit();
    }

    /**
     * Ad parameters come as a query string, "key1=value1&key2=value2", with url-encoded keys and
     * values. Null or empty text gives an empty map; a pair without '=' gets an empty value.
     */
    public static HashMap<String, Object> createMapFromAdParameters(String adParameters) {
        HashMap<String, Object> result = new HashMap<String, Object>();
        if (StringUtils.isNotEmpty(adParameters)) {
            // Example: "a=1&b=x%20y&c&=z&a=2" gives a="2", b="x y", c="". The pair "=z" has an
            // empty key and is skipped, and the later "a" replaces the earlier one.
            String[] pairs = adParameters.split("&");
            for (String pair : pairs) {
                if (pair.length() == 0) {
                    continue;
                }
                // Only the first '=' splits the pair, so "k=a=b" gives key "k" and value "a=b".
                int equalsIndex = pair.indexOf('=');
                String key = equalsIndex == -1 ? pair : pair.substring(0, equalsIndex);
                String value = equalsIndex == -1 ? "" : pair.substring(equalsIndex + 1);
                if (key.length() > 0) {
                    result.put(decodeParameter(key), decodeParameter(value));
                }
            }
        }
        return result;
    }

    private static String decodeParameter(String value) {
        try {
            // URLDecoder also turns '+' into a space.
            return URLDecoder.decode(value, "utf-8");
        } catch (UnsupportedEncodingException e) {
            LogFactory.get().e(MirabexAppUtils.class, "", e);
        } catch (IllegalArgumentException e) {
            LogFactory.get().w(MirabexAppUtils.class, "can't decode ad parameter: " + value, e);
        }
        return value;
    }

    /**
     * UTF-8 url encoding; "" when the value is null or can't be encoded.
     */
    public static String encodeParameter(String paramValue) {
        String resultParam = "";
        try {
            // URLEncoder writes spaces as '+' and escapes '/', ':', '&' and '=', so "a b&c" gives
            // "a+b%26c". A null value throws NullPointerException, which is caught below, so "" is
            // returned.
            resultParam = URLEncoder.encode(paramValue, "utf-8");
        } catch (UnsupportedEncodingException e) {
            LogFactory.get().e(MirabexAppUtils.class, "", e);
        } catch (Exception e) {
            LogFactory.get().e(MirabexAppUtils.class, "encodeParameter problem.", e);
        }
        return resultParam;
    }

    /**
     * The raw (still encoded) value of a query parameter, e.g. "body" of
     * "mailto:a@b.c?subject=x&body=Hello%20there"; "" when the url has no such parameter.
     */
    public static String getUrlParam(String url, String paramName) {
        if (url != null) {
            // Everything after the first '?' is treated as the query; when the parameter appears
            // twice, the first one wins.
            int queryStart = url.indexOf('?');
            if (queryStart != -1) {
                String[] pairs = url.substring(queryStart + 1).split("&");
                String paramNameEquals = paramName + "=";
                for (String pair : pairs) {
                    // The match includes the '=', so asking for "sub" does not match "subject=x".
                    if (pair.startsWith(paramNameEquals)) {
                        return pair.substring(paramNameEquals.length());
                    }
                }
            }
        }
        return "";
    }

    /**
     * Name of the wireless carrier, "" when there is none.
     */
    public static String getCarValue(Context context) {
        // getSystemService may return null where no telephony service exists; that case and a null
        // operator name both end in "".
        TelephonyManager telephonyManager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
        String car = telephonyManager != null ? telephonyManager.getNetworkOperatorName() : null;
        return car != null ? car : "";
    }

    private static PackageInfo getPackageInfo(Context context) {
        try {
            // Flags 0 asks only for the basic fields, which include versionName and versionCode.
            return context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
        } catch (PackageManager.NameNotFoundException e) {
            LogFactory.get().e(MirabexAppUtils.class, "can't get version", e);
            return null;
        }
    }

    /**
     * The version name, e.g. "3.1.0"; "" when it can't be read.
     */
    public static String getVersionForHttpUtils(Context context) {
        PackageInfo packageInfo = getPackageInfo(context);
        return packageInfo != null && packageInfo.versionName != null ? packageInfo.versionName : "";
    }

    /**
     * The version code as text; "" when it can't be read.
     */
    public static String getAppBuildNumber(Context context) {
        PackageInfo packageInfo = getPackageInfo(context);
        // versionCode is an int, so it is always present when the package info is; only a failed
        // lookup gives "".
        return packageInfo != null ? String.valueOf(packageInfo.versionCode) : "";
    }

    /**
     * Version name and code, e.g. "3.1.0 (310)".
     */
    public static String getVersionForEmailBodyFooter(Context context) {
        PackageInfo packageInfo = getPackageInfo(context);
        if (packageInfo == null) {
            return "";
        }
        return packageInfo.versionName + " (" + packageInfo.versionCode + ")";
    }

    /**
     * The largest supported size whose width fits the screen's short side (the smallest one when
     * none fits). For example 1080x2340 gives "1080x1920", 600x1024 gives "540x960".
     */
    public static SupportSreenSize convertToSupportSize(int width, int height) {
        // Using the short side makes the result the same in portrait and landscape.
        int shortSide = Math.min(width, height);
        // Starting from the smallest entry means a screen narrower than all of them, e.g. 200x300,
        // still gets "240x320".
        int[] chosen = SUPPORTED_SIZES[0];
        for (int[] size : SUPPORTED_SIZES) {
            // Example for 600x1024: the short side 600 passes 240, 320, 480 and 540, then fails
            // 720, leaving {540, 960}.
            if (size[0] <= shortSide) {
                chosen = size;
            }
        }
        return new SupportSreenSize(chosen[0], chosen[1]);
    }

    /**
     * Decodes to a plain ARGB_8888 bitmap the system may not purge; null for null, empty or
     * undecodable data.
     */
    public static Bitmap loadNonPurgeableBitmap(byte[] rawImage) {
        return new TunekastImageDecoder().decode(rawImage, false, false, Bitmap.Config.ARGB_8888);
    }
}
