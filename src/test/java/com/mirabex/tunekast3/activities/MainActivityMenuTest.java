/*
 * Opens the side menu of the main screen again and again and checks where each kind of item leads.
 * Schedule and SMS open as separate activities carrying the item's extras, and About is reached
 * from the menu's second page. Car mode and sharing open inside the main screen. After each
 * separate screen the test goes back and waits until the main screen is on top again, so the next
 * menu tap lands on it.
 */
package com.mirabex.tunekast3.activities;

import android.app.Activity;
import android.app.Application;

import com.mirabex.tunekast3.host.AppHost;
import com.mirabex.tunekast3.models.MenuItem;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class MainActivityMenuTest {

    @Test
    public void menuShowsTheNavigationItemsAndEachOpensItsScreenByViewType() throws Exception {
        AppHost host = new AppHost((Application) RuntimeEnvironment.getApplication());
        assertNotNull(host.startApp("Recently Played"));
        MainActivity main = (MainActivity) host.top();

        host.click("menu_image_view");
        host.run(1000);
        assertNotNull(host.find("Alarm Clock"));
        assertNotNull(host.find("Stations"));
        assertNull("the tenth item is on the second page", host.find("About"));
        host.click("Schedule");
        // This wait's result is not asserted; the instanceof check two lines down is what fails if
        // the schedule never opens.
        host.waitUntil(() -> host.top() instanceof ScheduleActivity, 5000);
        Activity schedule = host.top();
        assertTrue(schedule instanceof ScheduleActivity);
        assertEquals("http://127.0.0.1:8089/schedule", schedule.getIntent().getStringExtra(MenuItem.NXT_SCRN_URL));
        assertEquals("Program Schedule", schedule.getIntent().getStringExtra(MenuItem.NXT_SCRN_TITLE));
        host.back();
        host.waitUntil(() -> host.top() == main, 5000);

        host.click("menu_image_view");
        host.run(1000);
        host.click("SMS the Station");
        host.waitUntil(() -> host.top() instanceof SmsStationActivity, 5000);
        assertEquals("sms:5550100", host.top().getIntent().getStringExtra(SmsStationActivity.CONTENT_URL_PARAMETER));
        host.back();
        host.waitUntil(() -> host.top() == main, 5000);

        host.click("menu_image_view");
        host.run(1000);
        // A touch moved -200 along x on the menu switcher pages the menu forward, so About, the
        // tenth item, can be found.
        host.touch("main_menu_switcher", 1, -200, 0);
        host.run(1000);
        host.click("About");
        assertTrue(host.waitUntil(() -> host.top() instanceof WebContentActivity, 5000));
        assertEquals("About Stand-in FM", host.top().getIntent().getStringExtra("content_title"));
        host.back();
        host.waitUntil(() -> host.top() == main, 5000);

        host.click("menu_image_view");
        host.run(1000);
        host.click("Car Mode");
        assertTrue(host.waitUntil(() -> main.getLocalActivityManager().getCurrentActivity() instanceof CarActivity, 5000));
        host.click("car_mode_exit");
        // Car mode must be closed, leaving no hosted screen open, before the share button is
        // tried, so sharing is not opened over car mode.
        assertTrue(host.waitUntil(() -> !main.hasOpenedActivities(), 5000));
        host.click("bottom_share_image_view");
        assertTrue(host.waitUntil(() -> main.getLocalActivityManager().getCurrentActivity() instanceof ShareCodeActivity, 5000));
        // Sharing is hosted inside the main screen, so the main screen stays the top activity.
        assertEquals(main, host.top());
    }
}
