/*
 * Opens the schedule screen directly with the URL and title extras the menu item would pass.
 * Devices are set up and location is allowed first, and setup waits until a schedule entry shows.
 * The tests switch between station time and local time. Local time drops the list's adapter until
 * the local schedule arrives, and the location provider is expected to hold the latitude the
 * device reports. The second test checks that a local schedule arriving after the switch back does
 * not replace the station one.
 */
package com.mirabex.tunekast3.activities;

import android.app.Application;
import android.content.Intent;
import android.preference.PreferenceManager;
import android.widget.ListAdapter;
import android.widget.ListView;

import com.mirabex.tunekast3.R;
import com.mirabex.tunekast3.host.AppHost;
import com.mirabex.tunekast3.location.LocationProvider;
import com.mirabex.tunekast3.models.MenuItem;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import roboguice.RoboGuice;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;

@RunWith(RobolectricTestRunner.class)
public class ScheduleActivityTest {
    private Application app;
    private AppHost host;

    @Before
    public void openSchedule() throws Exception {
        app = (Application) RuntimeEnvironment.getApplication();
        host = new AppHost(app);
        host.setUpDevices();
        // Written before the screen is started, so any read of the preference while the screen is
        // created already finds it on.
        PreferenceManager.getDefaultSharedPreferences(app).edit().putBoolean("gps_enabled", true).commit();
        host.start(new Intent(app, ScheduleActivity.class)
                .putExtra(MenuItem.NXT_SCRN_URL, "http://127.0.0.1:8089/schedule")
                .putExtra(MenuItem.NXT_SCRN_TITLE, "Program Schedule"), null);
        assertNotNull(host.waitFor("Morning Drive", 10000));
    }

    @Test
    public void showsTheStationScheduleAndTheLocalOneForTheDevicesLocation() throws Exception {
        assertNotNull(host.find("Program Schedule"));
        ListView list = (ListView) host.top().findViewById(R.id.schedule_listview);
        assertNotNull(list.getAdapter());

        host.click("schedule_local_time");
        // Right after the switch to local time the list has no adapter; the entry text showing
        // again marks the local schedule as loaded.
        assertNull(list.getAdapter());
        assertNotNull(host.waitFor("Morning Drive", 10000));
        // The local schedule was asked for the place the device reports.
        assertEquals("40.712800", RoboGuice.getBaseApplicationInjector(app).getInstance(LocationProvider.class)
                .getLastestLocationPair().getLat());
    }

    @Test
    public void aLocalScheduleThatComesAfterSwitchingBackLeavesTheStationScheduleShown() throws Exception {
        ListView list = (ListView) host.top().findViewById(R.id.schedule_listview);
        // Kept by reference, so assertSame can show that the very same adapter object is still in
        // place, not an equal new one.
        ListAdapter station = list.getAdapter();

        // Local time, and station time again before the local schedule comes.
        host.top().findViewById(R.id.schedule_local_time).performClick();
        host.top().findViewById(R.id.schedule_station_time).performClick();
        // Five seconds of host time let the pending local request finish, so a late answer would
        // already have replaced the adapter.
        host.run(5000);
        assertSame("the station schedule stays", station, list.getAdapter());
    }
}
