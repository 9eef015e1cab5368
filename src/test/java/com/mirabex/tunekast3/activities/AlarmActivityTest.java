/*
 * Checks the alarm screen end to end, each test in a fresh process, with the app started and the
 * alarm screen opened from the menu before every test. The default time zone is put back after
 * each test because ringing an alarm replaces it. Helpers read the stored AlarmSetup through the
 * injector's StorageDAO. They also ring a newly set alarm by shifting the local zone and firing
 * the AlarmManager operation by hand, and they record the order in which MediaPlayers start. The
 * tests cover ringing and re-arming, the order of message, weather and alarm sound, stored
 * pre-alarm options with the sleep timer, and a cancelled hold on a time button.
 */
package com.mirabex.tunekast3.activities;

import android.app.AlarmManager;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.media.MediaPlayer;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

import com.mirabex.tunekast3.host.AppHost;
import com.mirabex.tunekast3.host.NewProcessTestRunner;
import com.mirabex.tunekast3.models.AlarmSetup;
import com.mirabex.tunekast3.models.StationProfile;
import com.mirabex.tunekast3.utils.StorageDAO;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.SimpleTimeZone;
import java.util.TimeZone;

import roboguice.RoboGuice;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(NewProcessTestRunner.class)
public class AlarmActivityTest {
    /**
     * Captured when the test object is built, before any test replaces the default zone.
     */
    private final TimeZone zone = TimeZone.getDefault();
    private Application app;
    private AppHost host;

    @Before
    public void openAlarmScreen() throws Exception {
        app = (Application) RuntimeEnvironment.getApplication();
        host = new AppHost(app);
        assertNotNull(host.startApp("Recently Played"));
        host.click("menu_image_view");
        host.run(1000);
        host.click("Alarm Clock");
        assertTrue(host.waitUntil(() -> host.top() instanceof AlarmActivity, 5000));
    }

    @After
    public void restoreClock() {
        TimeZone.setDefault(zone);
    }

    private AlarmSetup storedSetup() {
        // Reads what the screen persisted, so the assertions check storage rather than the
        // widgets.
        return (AlarmSetup) RoboGuice.getBaseApplicationInjector(app).getInstance(StorageDAO.class).restoreData(AlarmSetup.class);
    }

    /**
     * Sets the alarm a minute ahead on the screen and rings it: the local time becomes the alarm's
     * and the system delivers the check armed on AlarmManager (no longer scheduled then).
     */
    private AlarmSetup setAlarmAndRingIt() throws Exception {
        host.click("alarm_minute_up_button");
        host.click("alarm_on_off_button");
        AlarmSetup setup = storedSetup();
        assertTrue(setup.isAlarmSet());
        AlarmManager alarmManager = (AlarmManager) app.getSystemService(Context.ALARM_SERVICE);
        ShadowAlarmManager.ScheduledAlarm scheduled = shadowOf(alarmManager).peekNextScheduledAlarm();
        // The check is armed on elapsed realtime, so moving the wall clock's zone does not by
        // itself make it fire; it has to be sent by hand below.
        assertEquals(AlarmManager.ELAPSED_REALTIME_WAKEUP, scheduled.type);
        host.click("header_back_button");

        long day = 24 * 60 * 60 * 1000L;
        long alarmTime = (setup.getAlarmHour() * 60L + setup.getAlarmMinute()) * 60 * 1000;
        // The zone's offset is the alarm's time of day minus the current UTC time of day, so local
        // time equals the alarm time. Example: an alarm at 07:31 is 27,060,000 ms; if now mod day
        // is 10,000,000 ms (02:46:40 UTC), the offset is 17,060,000 ms and local time reads 07:31.
        // The offset may be negative, and any value within one day fits an int.
        TimeZone.setDefault(new SimpleTimeZone((int) (alarmTime - System.currentTimeMillis() % day), "alarm"));
        // Cancelling first empties the schedule, so a later "nothing armed" check sees only what
        // the app arms itself; send then delivers the operation as the system would at its trigger
        // time.
        alarmManager.cancel(scheduled.operation);
        scheduled.operation.send();
        return setup;
    }

    /** The data sources of the players in the order they started playing, until the given one plays. */
    private boolean waitUntilPlayed(List<MediaPlayer> players, List<DataSource> started, String url) throws Exception {
        return host.waitUntil(() -> {
            // Iterates over a copy because the create listener can add players while the wait
            // polls.
            for (MediaPlayer player : new ArrayList<>(players)) {
                // A source is added only the first time a STARTED player shows it, so the list
                // keeps the order of first starts with no duplicates.
                if (shadowOf(player).getState() == ShadowMediaPlayer.State.STARTED
                        && !started.contains(shadowOf(player).getDataSource())) {
                    started.add(shadowOf(player).getDataSource());
                }
            }
            return started.contains(DataSource.toDataSource(url));
        }, 60000);
    }

    @Test
    public void alarmSetOnTheScreenRingsAtItsTimeWithTheStationsAlarmSoundUntilStoppedAndIsArmedAgain() throws Exception {
        List<MediaPlayer> players = new ArrayList<>();
        // Collects every MediaPlayer created from here on, so the players the ring starts can be
        // found afterwards.
        ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(player));
        AlarmSetup setup = setAlarmAndRingIt();
        StationProfile profile = (StationProfile) RoboGuice.getBaseApplicationInjector(app).getInstance(StorageDAO.class)
                .restoreDataWithParam(StationProfile.class, false);
        // A one-element array lets the lambda hand the matching player back; if several players
        // match, the last one in the list wins.
        MediaPlayer[] alarmPlayer = new MediaPlayer[1];
        assertTrue("the station's alarm url is played", host.waitUntil(() -> {
            for (MediaPlayer player : players) {
                if (DataSource.toDataSource(profile.getAlarmUrl()).equals(shadowOf(player).getDataSource())
                        && player.isPlaying()) {
                    alarmPlayer[0] = player;
                }
            }
            return alarmPlayer[0] != null;
        }, 10000));
        MediaPlayer alarm = alarmPlayer[0];
        assertTrue(host.top() instanceof ActivatedAlarmActivity);
        // Looping keeps the alarm sound repeating until the stop button is pressed.
        assertTrue(alarm.isLooping());
        assertNull("nothing armed while it rings", shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE))
                .peekNextScheduledAlarm());

        host.click("activated_alarm_stop_button");
        assertTrue(host.waitUntil(() -> !(host.top() instanceof ActivatedAlarmActivity), 5000));
        // Once stopped, the alarm player must have left the STARTED state, not just the screen.
        assertFalse(shadowOf(alarm).getState() == ShadowMediaPlayer.State.STARTED);

        // The next check of the alarm time is armed, so it rings again the next day.
        Intent next = shadowOf(shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE))
                .peekNextScheduledAlarm().operation).getSavedIntent();
        // The re-armed intent carries the package name joined to ACTION_ON_ALARM, plus the stored
        // hour and minute; the -1 defaults make a missing extra fail the comparison.
        assertEquals(app.getPackageName() + AlarmSetup.ACTION_ON_ALARM, next.getAction());
        assertEquals(setup.getAlarmHour(), next.getIntExtra(AlarmSetup.EXTRA_ALARM_HOUR, -1));
        assertEquals(setup.getAlarmMinute(), next.getIntExtra(AlarmSetup.EXTRA_ALARM_MINUTE, -1));
    }

    @Test
    public void theRingPlaysTheRecordedMessageThenTheWeatherThenTheStationsAlarmSound() throws Exception {
        List<MediaPlayer> players = new ArrayList<>();
        ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(player));
        // Records for 5.5 s, chooses the custom recorded message as the pre-alarm, turns on
        // weather and confirms with OK, so the ring has all three parts to play.
        host.click("alarm_record_button");
        host.run(5500);
        host.click("alarm_pre_custom_button");
        host.click("alarm_weather_on_button");
        host.click("OK");
        setAlarmAndRingIt();
        StationProfile profile = (StationProfile) RoboGuice.getBaseApplicationInjector(app).getInstance(StorageDAO.class)
                .restoreDataWithParam(StationProfile.class, false);

        List<DataSource> started = new ArrayList<>();
        assertTrue("the station's alarm url is played", waitUntilPlayed(players, started, profile.getAlarmUrl()));
        // The recorded message is looked up in the alarms folder of the app's external files
        // directory.
        DataSource message = DataSource.toDataSource(new File(app.getExternalFilesDir(null), "alarms/" + AlarmSetup.PRE_ALARM_CUSTOM_FILE_NAME).getAbsolutePath());
        int lead = started.indexOf(DataSource.toDataSource("http://127.0.0.1:8089/media/weather_lead.mp3"));
        int forecast = started.indexOf(DataSource.toDataSource("http://127.0.0.1:8089/media/weather_forecast.mp3"));
        // indexOf gives -1 for a source that never started; requiring the message at 0 or more,
        // and each later part above the one before it, means all four started and did so in this
        // order.
        assertTrue("message, weather, alarm sound: " + started, 0 <= started.indexOf(message) && started.indexOf(message) < lead
                && lead < forecast && forecast < started.indexOf(DataSource.toDataSource(profile.getAlarmUrl())));
    }

    @Test
    public void preAlarmWeatherAndVolumeAreKeptAndTheSleepTimerClosesTheApp() throws Exception {
        host.click("alarm_record_button");
        host.run(5500);
        host.click("alarm_pre_custom_button");
        host.click("alarm_weather_on_button");
        host.click("OK");
        // Touches the far end of the volume bar, which the stored volume of 1 asserted below
        // reflects.
        host.touch("alarm_volume_seekbar", 1, 400, 0);
        AlarmSetup setup = storedSetup();
        assertEquals(AlarmSetup.PRE_ALARM_CUSTOM, setup.getPreAlarmType());
        // Turning weather on is stored as the GPS flag of the setup.
        assertTrue(setup.isUseGPS());
        assertEquals(1f, setup.getAlarmVolume(), 0.001f);

        host.click("alarm_sleep_30_button");
        host.run(500);
        // 30 minutes in milliseconds is 1,800,000.
        assertEquals(30 * 60 * 1000, storedSetup().getShutdownDelay());
        MainActivity main = (MainActivity) host.top();
        // Some time has passed since the timer was set, so the countdown already shows 29 and some
        // seconds.
        assertTrue(main.timerTextTimer.getText().toString().startsWith("29:"));

        // Thirty minutes later.
        main.getAlarmSetup().setShutdownSetTime(System.currentTimeMillis() - 30 * 60 * 1000);
        // Backdating the set time by 30 minutes makes the delay expire now, so the main activity
        // has to start finishing within 5 s.
        assertTrue(host.waitUntil(() -> main.isFinishing() || main.isDestroyed(), 5000));
    }

    @Test
    public void aHeldTimeButtonStopsChangingTheTimeWhenItsTouchIsCancelled() throws Exception {
        View up = host.find("alarm_minute_up_button");
        TextView minute = (TextView) host.find("alarm_minute_textview");
        String before = minute.getText().toString();
        // Both events share this down time, as events of one gesture do.
        long down = SystemClock.uptimeMillis();
        up.dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, up.getWidth() / 2f, up.getHeight() / 2f, 0));
        // Held for 1.2 s, long enough for the repeat to step the minutes at least once.
        host.run(1200);
        assertFalse("held, the minutes step on", before.equals(minute.getText().toString()));
        // The scroll view around the button takes the finger over (a drag along the screen).
        up.dispatchTouchEvent(MotionEvent.obtain(down, SystemClock.uptimeMillis(), MotionEvent.ACTION_CANCEL, up.getWidth() / 2f, up.getHeight() / 2f, 0));
        // The 300 ms wait lets a step already under way land before the value is taken, so the
        // comparison covers only what happens after the cancel.
        host.run(300);
        String cancelled = minute.getText().toString();
        host.run(1000);
        assertEquals(cancelled, minute.getText().toString());
    }
}
