/*
 * Drives the main screen through the app host to check the two screens it shows inside itself, car
 * mode and sharing. It finds those screens through the main screen's local activity manager, not
 * through the top activity. Before each test the location preference is set to true and the app is
 * started on the screen showing Recently Played. The car mode test watches the effect of its
 * touches through the injected audio controller and the system audio manager.
 */
package com.mirabex.tunekast3.activities;

import android.app.Application;
import android.content.Context;
import android.media.AudioManager;
import android.preference.PreferenceManager;

import com.mirabex.tunekast3.controllers.AudioServiceController;
import com.mirabex.tunekast3.host.AppHost;
import com.mirabex.tunekast3.host.NewProcessTestRunner;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RuntimeEnvironment;

import roboguice.RoboGuice;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

/**
 * Car mode and sharing, both shown inside the main screen.
 */
@RunWith(NewProcessTestRunner.class)
public class HostedScreensTest {
    /**
     * Set anew by startApp before each test; main is the activity on top once the first screen has
     * shown.
     */
    private Application app;
    private AppHost host;
    private MainActivity main;

    @Before
    public void startApp() throws Exception {
        app = (Application) RuntimeEnvironment.getApplication();
        // The user allowed the location in an earlier session (alarm or schedule screen).
        PreferenceManager.getDefaultSharedPreferences(app).edit().putBoolean("gps_enabled", true).commit();
        host = new AppHost(app);
        // startApp is given the text to wait for, and a null result fails setup before main is
        // cast.
        assertNotNull(host.startApp("Recently Played"));
        main = (MainActivity) host.top();
    }

    @Test
    public void carModeTapPlaysAndStopsTheRadioDragSetsTheVolumeDoubleTapPlaysTheWeather() throws Exception {
        // Taken from the application-wide injector, so it is the controller the car screen drives;
        // the radio and weather checks below read its state.
        AudioServiceController controller = RoboGuice.getBaseApplicationInjector(app).getInstance(AudioServiceController.class);
        AudioManager audio = (AudioManager) app.getSystemService(Context.AUDIO_SERVICE);
        host.click("menu_image_view");
        host.run(1000);
        host.click("Car Mode");
        // Car mode opens inside the main screen, so the check asks its local activity manager
        // rather than host.top().
        assertTrue(host.waitUntil(() -> main.getLocalActivityManager().getCurrentActivity() instanceof CarActivity, 5000));
        host.run(1000);

        // A single touch with no movement toggles the radio: the first starts it, and the second
        // stops it so the screen shows Stopped.
        host.touch("car_mode_background", 1, 0, 0);
        assertTrue(host.waitUntil(controller::isRadioPlaying, 10000));
        host.touch("car_mode_background", 1, 0, 0);
        assertNotNull(host.waitFor("Stopped", 5000));
        assertFalse(controller.isRadioPlaying());

        int volume = audio.getStreamVolume(AudioManager.STREAM_MUSIC);
        // The same single touch moved 300 along x must raise the music stream volume above the
        // value read just before.
        host.touch("car_mode_background", 1, 300, 0);
        assertTrue(audio.getStreamVolume(AudioManager.STREAM_MUSIC) > volume);

        // The touch with 2 as its second argument is the double tap; getWeatherAudio can be null
        // until then, so the wait checks for null before asking whether the lead audio started.
        host.touch("car_mode_background", 2, 0, 0);
        assertTrue(host.waitUntil(() -> controller.getWeatherAudio() != null
                && controller.getWeatherAudio().isLeadAudioStarted(), 10000));
        assertTrue(controller.getWeatherAudio().getLeadAudio().endsWith("/media/weather_lead.mp3"));
    }

    @Test
    public void shareSendsTheStationByMailAndTwitter() throws Exception {
        host.click("bottom_share_image_view");
        host.run(300);
        assertTrue(main.getLocalActivityManager().getCurrentActivity() instanceof ShareCodeActivity);
        host.run(1000);

        host.click("Email");
        String screen = host.screen();
        // host.screen() is the assertion message, so a failure prints what was on screen; the
        // email extras are expected in that text.
        assertTrue(screen, screen.contains("android.intent.extra.SUBJECT = I'm listening to Stand-in FM"));
        assertTrue(screen, screen.contains("android.intent.extra.TEXT = Listen with me: http://127.0.0.1:8089/web/share.html"));

        host.click("Twitter");
        // Twitter opens a separate activity on top, which gets the post text through
        // TRACK_NAME_PARAMETER, while the hosted sharing screen closes.
        assertTrue(host.top() instanceof TwitterActivity);
        assertEquals("Listening to Stand-in FM http://127.0.0.1:8089/web/share.html",
                host.top().getIntent().getStringExtra(ShareCodeActivity.TRACK_NAME_PARAMETER));
        assertNull("sharing closed", main.getLocalActivityManager().getCurrentActivity());
    }
}
