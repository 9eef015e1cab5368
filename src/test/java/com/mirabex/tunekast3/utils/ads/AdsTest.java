/*
 * Starts the whole app through AppHost with the saved preferences of a later start. It then waits
 * for MainActivity and watches the ad network's log tag for three requests: the banner's first
 * request, a banner request carrying the ad-sync id taken from a stream title, and an interstitial
 * request made while ResumeSplashActivity covers the return from background with the radio
 * stopped. The helpers poll by running the host in short slices until a deadline, so every step
 * depends on the state the previous one left.
 */
package com.mirabex.tunekast3.utils.ads;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.mirabex.media.MediaPlayerService;
import com.mirabex.tunekast3.activities.MainActivity;
import com.mirabex.tunekast3.activities.ResumeSplashActivity;
import com.mirabex.tunekast3.controllers.AudioUiController;
import com.mirabex.tunekast3.host.AppHost;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

import roboguice.RoboGuice;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class AdsTest {

    /**
     * Created inside the test, so waitForTop and adNetworkGot may only be called after that.
     */
    private AppHost host;

    /**
     * Runs the app until its top activity is of that class, or the time runs out.
     */
    private Activity waitForTop(Class<? extends Activity> cls, long millis) throws Exception {
        long end = System.currentTimeMillis() + millis;
        // Runs the host in 50 ms slices until the top activity matches or the deadline passes. The
        // assertion after the loop then reports the class name.
        while (!cls.isInstance(host.top()) && System.currentTimeMillis() < end) {
            host.run(50);
        }
        assertTrue(cls.getSimpleName() + " on top", cls.isInstance(host.top()));
        return host.top();
    }

    /**
     * Waits for the ad network stand-in to log a request of that kind holding text.
     */
    private boolean adNetworkGot(String kind, String text, long millis) throws Exception {
        long end = System.currentTimeMillis() + millis;
        do {
            // Each pass rescans every entry logged under the tag since the start, so an earlier
            // matching request also counts. An empty text matches any message that starts with the
            // kind.
            for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("AdMarvel")) {
                if (item.msg.startsWith(kind) && item.msg.contains(text)) return true;
            }
            // The loop is a do-while, so the log is checked at least once even when millis is 0.
            host.run(100);
        } while (System.currentTimeMillis() < end);
        return false;
    }

    @Test
    public void adSyncFromTheStreamAndTheVideoOnReturnFromBackgroundReachTheAdNetwork() throws Exception {
        Application app = (Application) RuntimeEnvironment.getApplication();
        // A later start, whose last session displayed its image interstitial.
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(app);
        // Written and committed before AppHost is built, so the app starts with them already
        // saved. The check below expects the new session to clear the displayed flag.
        prefs.edit().putInt("SHARED_START_COUNT", 3).putBoolean("SHARED_INTERSTITIAL_ONCE_DISPLAYED", true).commit();
        host = new AppHost(app);
        host.registerServices();
        host.launch();
        Activity main = waitForTop(MainActivity.class, 20000);
        InterstitialController interstitials = RoboGuice.getInjector(app).getInstance(InterstitialController.class);
        assertFalse("a new session may show the image interstitial again",
                interstitials.prefs().adInterstitialOnceDisplayed().get());

        // An empty text accepts any banner request.
        assertTrue("the banner asks for its ad", adNetworkGot("banner request", "", 20000));
        // The stream's title carries an ad-sync id (one the ad-sync poll never answers), as the media service broadcasts it.
        app.sendBroadcast(new Intent(MediaPlayerService.METADATA_RECEIVED)
                .putExtra(MediaPlayerService.METADATA, "Ad Break - ak=5599"));
        assertTrue("the banner asks again with the new id", adNetworkGot("banner request", "ak=5599", 5000));

        // Back after longer in background than the station's restart delay: the resume splash
        // covers the screen while the video interstitial is asked for.
        interstitials.prefs().adVideoRestartDelay().set(1L);
        AudioUiController audio = RoboGuice.getInjector(app).getInstance(AudioUiController.class);
        // The radio is paused only if it is playing, and run(500) gives the pause time to take
        // effect before the app is sent home.
        if (!audio.isRadioStopped()) {
            // The video is for a listener who had stopped the radio.
            audio.onPauseRadio();
            host.run(500);
        }
        host.home(3500);
        Activity splash = waitForTop(ResumeSplashActivity.class, 3000);
        assertTrue(adNetworkGot("interstitial request", "", 3000));
        // assertEquals needs the very same MainActivity instance, so the splash has to return to
        // the existing screen, not lead to a new one.
        assertEquals(main, waitForTop(MainActivity.class, 3000));
        // Read from the splash's Robolectric shadow after it has left the top, so this checks how
        // it finished.
        assertEquals(Activity.RESULT_OK, shadowOf(splash).getResultCode());
    }
}
