package com.mirabex.tunekast3.activities;

import android.app.AlarmManager;
import android.app.Application;
import android.content.Context;
import android.media.MediaPlayer;

import com.mirabex.tunekast3.host.AppHost;
import com.mirabex.tunekast3.models.AlarmSetup;
import com.mirabex.tunekast3.models.StationProfile;
import com.mirabex.tunekast3.utils.StorageDAO;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.util.ArrayList;
import java.util.List;
import java.util.SimpleTimeZone;
import java.util.TimeZone;

import roboguice.RoboGuice;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class AlarmActivityTest {
    private final TimeZone zone = TimeZone.getDefault();
    private Application app;
    private AppHost host;

    @Before
    public void openAlarmScreen() throws Exception {
        app = (Application) RuntimeEnvironment.getApplication();
        host = new AppHost(app);
        assertNotNull(host.startApp("Recently Played"));
        host.click("menu_image_view");
        host.run(300);
        host.click("Alarm Clock");
        host.run(300);
        assertTrue(host.top() instanceof AlarmActivity);
    }

    @After
    public void restoreClock() {
        TimeZone.setDefault(zone);
    }

    private AlarmSetup storedSetup() {
        return (AlarmSetup) RoboGuice.getBaseApplicationInjector(app).getInstance(StorageDAO.class).restoreData(AlarmSetup.class);
    }

    @Test
    public void preAlarmWeatherAndVolumeAreKeptAndTheSleepTimerClosesTheApp() throws Exception {
        host.click("alarm_record_button");
        host.run(5500);
        host.click("alarm_pre_custom_button");
        host.click("alarm_weather_on_button");
        host.click("OK");
        host.touch("alarm_volume_seekbar", 1, 400, 0);
        AlarmSetup setup = storedSetup();
        assertEquals(AlarmSetup.PRE_ALARM_CUSTOM, setup.getPreAlarmType());
        assertTrue(setup.isUseGPS());
        assertEquals(1f, setup.getAlarmVolume(), 0.001f);

        host.click("alarm_sleep_30_button");
        host.run(500);
        assertEquals(30 * 60 * 1000, storedSetup().getShutdownDelay());
        MainActivity main = (MainActivity) host.top();
        assertTrue(main.timerTextTimer.getText().toString().startsWith("29:"));

        // Thirty minutes later.
        main.getAlarmSetup().setShutdownSetTime(System.currentTimeMillis() - 30 * 60 * 1000);
        host.run(1500);
        assertTrue(main.isFinishing() || main.isDestroyed());
    }
}
