/*
 * Drives the app's alarm receivers with real broadcasts while the local time of day is pinned by
 * replacing the default time zone. The main looper is idled so each receiver runs before the
 * checks. The alarm it schedules is read from Robolectric's AlarmManager, and the activity it
 * starts is read from the application's shadow. Each test runs in a fresh sandbox under
 * NewProcessTestRunner.
 */
package com.mirabex.tunekast3.utils;

import android.app.AlarmManager;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.preference.PreferenceManager;

import com.mirabex.tunekast3.activities.SplashActivity;
import com.mirabex.tunekast3.host.NewProcessTestRunner;
import com.mirabex.tunekast3.models.AlarmSetup;
import com.mirabex.tunekast3.models.StationProfile;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;

import java.util.SimpleTimeZone;
import java.util.TimeZone;

import roboguice.RoboGuice;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(NewProcessTestRunner.class)
public class AlarmReceiversTest {
    /**
     * Saved when the test instance is created, before any clockAt call, so restoreClock can put
     * back the zone that was in place before.
     */
    private final TimeZone zone = TimeZone.getDefault();
    private Application app;
    private StorageDAO storage;
    private ShadowAlarmManager alarmManager;

    @Before
    public void setUp() {
        app = (Application) RuntimeEnvironment.getApplication();
        storage = RoboGuice.getBaseApplicationInjector(app).getInstance(StorageDAO.class);
        alarmManager = shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE));
        StationProfile profile = new StationProfile();
        // The stored profile is marked loaded, with an alarm stream url, so the receivers find a
        // station profile already in storage.
        profile.setAlarmUrl("http://127.0.0.1:8090/stream.mp3");
        profile.setLoadComplete(true);
        storage.backupData(StationProfile.class, profile);
    }

    @After
    public void restoreClock() {
        // The default time zone is a JDK static that outlives the test, so it must be restored
        // after every test.
        TimeZone.setDefault(zone);
    }

    /** The local clock shows this time of day. */
    private static void clockAt(int hour, int minute, int second) {
        long day = 24 * 60 * 60 * 1000L;
        long time = ((hour * 60L + minute) * 60 + second) * 1000;
        // The offset is the wanted time of day minus the current UTC time of day. For 7:30:00,
        // time is 27,000,000 ms; if UTC is 10,000,000 ms past midnight, the offset is 17,000,000,
        // and local time reads 7:30. The offset may be negative.
        TimeZone.setDefault(new SimpleTimeZone((int) (time - System.currentTimeMillis() % day), "test"));
    }

    private Intent nextAlarm() {
        // Reads the intent saved in the PendingIntent of the earliest alarm scheduled.
        return shadowOf(alarmManager.getNextScheduledAlarm().operation).getSavedIntent();
    }

    @Test
    public void bootSetsTheStoredAlarmAgain() {
        AlarmSetup setup = new AlarmSetup();
        setup.setAlarmHour(7);
        setup.setAlarmMinute(30);
        setup.setPreStartHour(7);
        setup.setPreStartMinute(30);
        setup.setLastPendingIntentCode(3);
        setup.setAlarmSet(true);
        storage.backupData(AlarmSetup.class, setup);
        // 5:00 is before the stored 7:30, so the rebuilt alarm falls later the same day.
        clockAt(5, 0, 0);

        app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        // Broadcasts are delivered on the main looper, so nothing reaches the receiver until it is
        // idled.
        shadowOf(Looper.getMainLooper()).idle();

        Intent alarm = nextAlarm();
        assertEquals(app.getPackageName() + AlarmSetup.ACTION_ON_ALARM, alarm.getAction());
        assertEquals(7, alarm.getIntExtra(AlarmSetup.EXTRA_ALARM_HOUR, -1));
        assertEquals(30, alarm.getIntExtra(AlarmSetup.EXTRA_ALARM_MINUTE, -1));
        assertEquals(3, alarm.getIntExtra(AlarmSetup.EXTRA_ALARM_INTENT_ID, -1));
    }

    @Test
    public void alarmWhileTheAppIsClosedStartsItAMinuteBeforeAndToRing() {
        Intent alarm = new Intent(app.getPackageName() + AlarmSetup.ACTION_ON_ALARM)
                .putExtra(AlarmSetup.EXTRA_ALARM_HOUR, 7).putExtra(AlarmSetup.EXTRA_ALARM_MINUTE, 30)
                .putExtra(AlarmSetup.EXTRA_ALARM_INTENT_ID, 0);

        // At 7:29:30 the 7:30 alarm is less than a minute away, so the app is started early, with
        // the early-start flag set and an alarm still scheduled for hour 7.
        clockAt(7, 29, 30);
        app.sendBroadcast(alarm);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(SplashActivity.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
        assertTrue(PreferenceManager.getDefaultSharedPreferences(app).getBoolean("EXTRA_START_APP_ONE_MINUTE_BEFORE", false));
        assertEquals(7, nextAlarm().getIntExtra(AlarmSetup.EXTRA_ALARM_HOUR, -1));

        // At the alarm's own minute the same broadcast starts the app again, this time with the
        // flag to play the alarm.
        clockAt(7, 30, 0);
        app.sendBroadcast(alarm);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(SplashActivity.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
        assertTrue(PreferenceManager.getDefaultSharedPreferences(app).getBoolean("EXTRA_START_APP_AND_PLAY_ALARM", false));
    }
}
