/*
 * Keeps one holder per ad key. Each holder's HolderListener updates it from the SDK callbacks and
 * removes it from the map once its ad fails or is closed. createInterstitial replaces any holder
 * under the same key and starts a request; tryDisplayInterstitial shows a holder only after its
 * request has succeeded. The poll that resume starts ticks on the main-thread handler and asks the
 * current WithInterstitialRequest screen to request the image interstitial whenever nothing blocks
 * it. The poll cannot start until initialize has run; dispose stops it, finishes any open ad
 * screens and drops every holder.
 */
package com.mirabex.tunekast3.utils.ads;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.admarvel.android.ads.AdMarvelActivity;
import com.admarvel.android.ads.AdMarvelAd;
import com.admarvel.android.ads.AdMarvelInterstitialAds;
import com.admarvel.android.ads.AdMarvelUtils;
import com.admarvel.android.ads.AdMarvelVideoActivity;
import com.mirabex.tunekast3.controllers.ObjectManager;
import com.mirabex.tunekast3.modules.TestingHelper;
import com.mirabex.tunekast3.test.TestPoint;
import com.mirabex.tunekast3.utils.MirabexAppUtils;
import com.mirabex.tunekast3.utils.preferences.InterstitialPreferences;
import com.axhive.logging.LogFactory;
import com.google.inject.Inject;
import com.google.inject.Singleton;

import java.lang.ref.WeakReference;
import java.util.HashMap;
import java.util.Map;

/**
 * Requests and shows full-screen AdMarvel ads by key ("MainImage" for the image interstitial,
 * "adVideo_<screen>" for the resume video). While a screen is resumed it also polls: every
 * adInterstitialPool milliseconds the current screen is asked for the image interstitial, until
 * one has been displayed (adInterstitialOnceDisplayed, cleared again after a long stay in
 * background). All work runs on the main thread.
 */
@Singleton
public class InterstitialController implements ObjectManager.ManagedObject {

    /**
     * Only a display under this key marks the session as displayed, and the poll checks only this
     * key for a request that is still running.
     */
    private static final String IMAGE_INTERSTITIAL_KEY = "MainImage";

    /**
     * Gets true once the ad is received and false when the request failed.
     */
    public interface OperationComplete {
        void onComplete(boolean isComplete);
    }

    @Inject
    private InterstitialPreferences interstitialPreferences;

    @Inject
    private AdSyncController adSyncController;

    @Inject
    private TestingHelper testingHelper;

    /**
     * Set by initialize and cleared by dispose. While it is false the poll cannot start, and while
     * it is true further initialize calls change nothing.
     */
    private boolean initialized = false;

    /**
     * Bound to the main looper, so poll ticks run on the main thread.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());

    /**
     * Weak, so the controller does not keep a destroyed screen alive; get() then returns null, and
     * the poll waits.
     */
    private WeakReference<Activity> currentActivity = new WeakReference<Activity>(null);

    /**
     * One holder per key. A newer request under the same key replaces the older holder, and forget
     * then leaves the newer one in place.
     */
    private final Map<String, InterstitialControllerAdHolder> holders = new HashMap<String, InterstitialControllerAdHolder>();

    /**
     * Period of the running poll in milliseconds; 0 while the poll is stopped.
     */
    private long pollPeriod = 0;

    /**
     * Reschedules itself after each tick while pollPeriod is positive. stopPollTimer both removes
     * a queued tick and zeroes the period, so the chain ends even when the stop happens inside a
     * tick.
     */
    private final Runnable pollTick = new Runnable() {
        @Override
        public void run() {
            onPollTick();
            if (pollPeriod > 0) {
                handler.postDelayed(this, pollPeriod);
            }
        }
    };

    public InterstitialPreferences prefs() {
        return interstitialPreferences;
    }

    /**
     * The config is not used.
     */
    @Override
    public void configure(Context context, Object config) {
    }

    /**
     * A start (not a restore) begins a new session, in which the image interstitial may be
     * displayed again. The first screen's onCreate (ON_CREATE) initializes before MainActivity
     * asks with MAIN_ACTIVITY.
     */
    @Override
    public void initialize(Context context, int initContext) {
        testingHelper.test(TestPoint.Interstitial.INITIALIZE_INTERSTITIAL_CONTROLLER, initContext, initialized);
        // A second initialize without a dispose keeps the current state, so the displayed flag is
        // not cleared again.
        if (!initialized) {
            initialized = true;
            // A restore keeps the displayed flag, so a rebuilt screen does not bring the image
            // interstitial back within the same session.
            if (initContext != ObjectManager.Initializer.RESTORE_BASE_ACTIVITY) {
                prefs().adInterstitialOnceDisplayed().set(false);
            }
            LogFactory.get().i(InterstitialController.class, "initialize, context=" + initContext);
        }
    }

    @Override
    public void dispose() {
        testingHelper.test(TestPoint.Interstitial.DISPOSE_CONTROLLER);
        initialized = false;
        // The poll is stopped before the holders are cleared, so no tick runs against an emptied
        // map.
        stopPollTimer();
        for (InterstitialControllerAdHolder holder : holders.values()) {
            if (holder.adActivity != null) {
                // Closes an ad screen that is still open; the reference was stored by the SDK
                // launch callbacks.
                holder.adActivity.finish();
            }
            if (holder.adVideo != null) {
                holder.adVideo.finish();
            }
        }
        holders.clear();
        // After a re-initialize, the poll waits until a screen registers itself again through
        // setCurrentActivity.
        currentActivity = new WeakReference<Activity>(null);
        LogFactory.get().i(InterstitialController.class, "dispose");
    }

    @Override
    public boolean isInitialized() {
        return initialized;
    }

    @Override
    public int getName() {
        return ObjectManager.Names.INTERSTITIAL_CONTROLLER;
    }

    public void setCurrentActivity(Activity activity) {
        Activity old = currentActivity.get();
        // Compares by identity, so setting the same screen again neither logs nor replaces the
        // reference.
        if (old != activity) {
            testingHelper.test(TestPoint.Interstitial.ACTIVITY_CHANGED, old, activity);
            LogFactory.get().i(InterstitialController.class, "current activity: "
                    + (activity == null ? "<null>" : activity.getClass().getSimpleName()));
            currentActivity = new WeakReference<Activity>(activity);
        }
    }

    /**
     * Called from each ad screen's onResume; starts the interstitial poll if it is not running.
     */
    public void resume(Activity activity) {
        testingHelper.test(TestPoint.Interstitial.CALL_RESUME, activity);
        // startPollTimer returns early when the poll is already running or the controller is not
        // initialized, so calling this from every onResume keeps at most one poll. Nothing here
        // stops the poll.
        startPollTimer();
    }

    /**
     * Requests an interstitial for key, replacing an earlier one of the same key. onRequestComplete
     * gets true once an ad is ready for tryDisplayInterstitial, false when there is none;
     * onClosed runs when the displayed ad is closed.
     */
    public void createInterstitial(String key, Activity activity, Map<String, Object> targetParams, String partnerId,
            String siteId, OperationComplete onRequestComplete, Runnable onClosed) {
        testingHelper.test(TestPoint.Interstitial.CREATE_INTERSTITIAL, key, activity, targetParams, partnerId, siteId);

        InterstitialControllerAdHolder holder = new InterstitialControllerAdHolder();
        holder.key = key;
        holder.onRequestComplete = onRequestComplete;
        holder.onClosed = onClosed;
        holder.interstitial = new AdMarvelInterstitialAds(activity);
        // The listener is tied to this holder alone; it keeps the application context for
        // setShowingAd when the ad is clicked.
        holder.interstitial.setListener(new HolderListener(holder, activity.getApplicationContext()));
        // Stored before the request starts, so the poll sees the request as running until a
        // callback marks it complete.
        holders.put(key, holder);

        LogFactory.get().i(InterstitialController.class, "request interstitial: " + holder);
        testingHelper.test(TestPoint.Interstitial.CALL_REQUEST_NEW_INTERSTITIAL, holder);
        holder.interstitial.requestNewInterstitialAd(activity, targetParams, partnerId, siteId);
    }

    /**
     * Shows the ad received for key over activity; does nothing when no ad is ready for it.
     */
    public void tryDisplayInterstitial(String key, Activity activity) {
        InterstitialControllerAdHolder holder = holders.get(key);
        testingHelper.test(TestPoint.Interstitial.TRY_TO_DISPLAY, key, activity, holder);
        // A holder whose request failed has already been removed by forget, so in practice this
        // catches a missing key or a request still running.
        if (holder == null || !holder.isRequestComplete || !holder.isRequestSuccess) {
            LogFactory.get().i(InterstitialController.class, "no interstitial to display for key=" + key);
            return;
        }
        // Video keys do not set the flag, so showing one does not stop the poll from requesting
        // the image interstitial.
        if (IMAGE_INTERSTITIAL_KEY.equals(key)) {
            prefs().adInterstitialOnceDisplayed().set(true);
        }
        // The ad's own screen pauses this one; that pause is not a trip to background.
        MirabexAppUtils.setShowingAd(true, activity.getApplicationContext());
        testingHelper.test(TestPoint.Interstitial.CALL_DISPLAY_INTERSTITIAL, holder);
        LogFactory.get().i(InterstitialController.class, "display interstitial: " + holder);
        // The holder stays in the map after display and is removed when onCloseInterstitialAd
        // calls forget.
        holder.interstitial.displayInterstitial(activity, holder.adNetwork, holder.ad);
    }

    private void startPollTimer() {
        testingHelper.test(TestPoint.Interstitial.POLL_PRE_START_TIMER, pollPeriod, initialized);
        // Before initialize the poll is not started; a later resume can start it.
        if (!initialized) {
            return;
        }
        // The poll is already running; its period is not re-read.
        if (pollPeriod > 0) {
            testingHelper.test(TestPoint.Interstitial.POLL_START_TIMER_IF_NO, pollPeriod);
            return;
        }
        // The period in milliseconds, read once per start. For example, 60000 gives the first tick
        // after 60 s and then one every 60 s; 0 or a negative value leaves the poll off.
        long pool = prefs().adInterstitialPool().get();
        boolean canStart = pool > 0;
        testingHelper.test(TestPoint.Interstitial.POLL_CAN_START_TIMER, canStart, pool);
        if (canStart) {
            pollPeriod = pool;
            handler.postDelayed(pollTick, pollPeriod);
            testingHelper.test(TestPoint.Interstitial.POLL_START_TIMER, pollPeriod);
            LogFactory.get().i(InterstitialController.class, "interstitial poll started, period=" + pollPeriod);
        } else {
            testingHelper.test(TestPoint.Interstitial.POLL_TIMER_STATE_NOT_STARTED, pool);
        }
    }

    private void stopPollTimer() {
        testingHelper.test(TestPoint.Interstitial.POLL_STOP_TIMER, pollPeriod);
        // Drops any queued tick; the zero period stops a tick that is running now from
        // rescheduling.
        handler.removeCallbacks(pollTick);
        pollPeriod = 0;
    }

    /**
     * Asks the current screen for the image interstitial, unless the app is in background, an ad
     * is showing, one is already displayed in this session or a request is still running.
     */
    private void onPollTick() {
        Activity activity = currentActivity.get();
        InterstitialControllerAdHolder pending = holders.get(IMAGE_INTERSTITIAL_KEY);
        // Only a request that is still running blocks the tick. A holder that was received but not
        // yet displayed does not block it, and a 1 from getRadioInBackground makes the tick wait.
        boolean wait = activity == null
                || activity.isFinishing()
                || !(activity instanceof WithInterstitialRequest)
                || MirabexAppUtils.getRadioInBackground() == 1
                || MirabexAppUtils.isShowingAd()
                || prefs().adInterstitialOnceDisplayed().get()
                || (pending != null && !pending.isRequestComplete);
        if (wait) {
            testingHelper.test(TestPoint.Interstitial.POLL_TIMER_WAIT, activity, pending);
            return;
        }
        testingHelper.test(TestPoint.Interstitial.POLL_TIMER_REQUEST, activity);
        // The current ad-sync id is passed to the screen together with a label for the reason.
        String adSync = adSyncController.getAdSync();
        testingHelper.test(TestPoint.Interstitial.POLL_REQUEST_INTERSTITIAL, activity, adSync);
        ((WithInterstitialRequest) activity).requestAdInterstitial(adSync, "interstitial poll");
    }

    /**
     * Keeps one request's holder up to date from the SDK's callbacks.
     */
    private class HolderListener implements AdMarvelInterstitialAds.AdMarvelInterstitialAdListener {

        private final InterstitialControllerAdHolder holder;
        private final Context appContext;

        HolderListener(InterstitialControllerAdHolder holder, Context appContext) {
            this.holder = holder;
            this.appContext = appContext;
        }

        @Override
        public void onRequestInterstitialAd() {
            testingHelper.test(TestPoint.Interstitial.LISTENER_ON_REQUEST, holder);
        }

        @Override
        public void onReceiveInterstitialAd(AdMarvelUtils.SDKAdNetwork adNetwork, AdMarvelAd ad) {
            // Both flags are set before the callback, so a tryDisplayInterstitial called from
            // inside it finds the ad ready.
            holder.isRequestComplete = true;
            holder.isRequestSuccess = true;
            holder.adNetwork = adNetwork;
            holder.ad = ad;
            testingHelper.test(TestPoint.Interstitial.LISTENER_ON_RECEIVE_AD, holder);
            LogFactory.get().i(InterstitialController.class, "interstitial received: " + holder);
            if (holder.onRequestComplete != null) {
                holder.onRequestComplete.onComplete(true);
            }
        }

        @Override
        public void onFailedToReceiveInterstitialAd(AdMarvelUtils.SDKAdNetwork adNetwork, int errorCode,
                AdMarvelUtils.ErrorReason errorReason) {
            // Failure still marks the request complete; forget then removes the holder, so the
            // poll no longer waits on it.
            holder.isRequestComplete = true;
            holder.isRequestSuccess = false;
            holder.adNetwork = adNetwork;
            testingHelper.test(TestPoint.Interstitial.LISTENER_ON_FAIL_TO_RECEIVE, holder, errorCode, errorReason);
            LogFactory.get().i(InterstitialController.class, "no interstitial: " + holder + ", code=" + errorCode
                    + ", reason=" + errorReason);
            // Runs before the callback, so the callback sees no holder under this key unless a
            // newer request has replaced it.
            forget();
            if (holder.onRequestComplete != null) {
                holder.onRequestComplete.onComplete(false);
            }
        }

        @Override
        public void onCloseInterstitialAd() {
            testingHelper.test(TestPoint.Interstitial.LISTENER_ON_CLOSE, holder);
            LogFactory.get().i(InterstitialController.class, "interstitial closed: " + holder);
            // Clearing the screens keeps dispose from finishing an ad that has already closed.
            holder.adActivity = null;
            holder.adVideo = null;
            forget();
            if (holder.onClosed != null) {
                holder.onClosed.run();
            }
        }

        @Override
        public void onClickInterstitialAd(String url) {
            testingHelper.test(TestPoint.Interstitial.LISTENER_ON_CLICK_AD, holder, url);
            // A click is marked like a display, as an ad showing; the poll waits while that mark
            // stands, and nothing here clears it.
            MirabexAppUtils.setShowingAd(true, appContext);
        }

        @Override
        public void onAdmarvelActivityLaunched(AdMarvelActivity activity) {
            testingHelper.test(TestPoint.Interstitial.LISTENER_AD_ACTIBITY_LAUNCHED, holder, activity);
            // Kept so that dispose can finish this ad screen.
            holder.adActivity = activity;
        }

        @Override
        public void onAdMarvelVideoActivityLaunched(AdMarvelVideoActivity activity) {
            testingHelper.test(TestPoint.Interstitial.LISTENER_AD_VIDEO_ACTIBITY_LAUNCHED, holder, activity);
            holder.adVideo = activity;
        }

        /**
         * Drops the holder unless a newer request of the same key has replaced it.
         */
        private void forget() {
            // Compares by identity. For example, request A for MainImage is replaced by request B;
            // when A's failure arrives late, the map holds B rather than A, so B stays.
            if (holders.get(holder.key) == holder) {
                holders.remove(holder.key);
            }
        }
    }
}
