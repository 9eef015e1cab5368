/*
 * Picks another station from the station list and checks that the app opens a new main screen for
 * it. The new screen is told apart from the first by its station profile's alarm URL, which ends
 * in .aac instead of .mp3.
 */
package com.mirabex.tunekast3.activities;

import android.app.Application;

import com.mirabex.tunekast3.host.AppHost;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class SelectStationActivityTest {

    @Test
    public void theChosenStationOfTheListLoadsIntoANewMainScreen() throws Exception {
        AppHost host = new AppHost((Application) RuntimeEnvironment.getApplication());
        assertNotNull(host.startApp("Recently Played"));
        MainActivity first = (MainActivity) host.top();
        assertTrue(first.getStationProfile().getAlarmUrl().endsWith("/stream.mp3"));

        host.click("menu_image_view");
        host.run(1000);
        host.click("Stations");
        assertNotNull(host.waitFor("Stand-in FM AAC", 5000));
        assertTrue(host.top() instanceof SelectStationActivity);
        host.click("Stand-in FM AAC");

        // Runs the host in steps of 100, at most 100 times, while the first main screen is still
        // on top or the top is not a main screen at all.
        for (int i = 0; i < 100 && (host.top() == first || !(host.top() instanceof MainActivity)); i++) {
            host.run(100);
        }
        // The cast fails here if the loop ran out before a new main screen came up.
        MainActivity second = (MainActivity) host.top();
        assertNotSame(first, second);
        assertTrue(second.getStationProfile().getAlarmUrl().endsWith("/stream.aac"));
        assertNotNull(host.waitFor("Recently Played", 20000));
    }
}
