/*
 * Runs the recorder screen on its own, started with a share name extra and with the host's devices
 * set up, through record, playback and upload. Upload stays disabled until a recording exists. The
 * seek bar is enabled only while the recording plays. The upload form takes the user's details,
 * and the confirming dialog names the share passed in the extra.
 */
package com.mirabex.tunekast3.activities;

import android.app.Application;
import android.content.Intent;
import android.widget.SeekBar;

import com.mirabex.tunekast3.R;
import com.mirabex.tunekast3.host.AppHost;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class AudioRecorderActivityTest {

    @Test
    public void recordsPlaysBackAndUploadsTheMessageWithTheUsersDetails() throws Exception {
        Application app = (Application) RuntimeEnvironment.getApplication();
        AppHost host = new AppHost(app);
        host.setUpDevices();
        host.start(new Intent(app, AudioRecorderActivity.class).putExtra("share_name", "Stand-in FM"), null);
        assertFalse(host.find("recording_upload_button").isEnabled());

        host.click("recording_record_button");
        // The same button starts and stops recording, with 1.5 s of app time between the two
        // clicks.
        host.run(1500);
        host.click("recording_record_button");
        assertTrue(host.find("recording_upload_button").isEnabled());

        host.click("recording_play_button");
        host.run(300);
        SeekBar bar = (SeekBar) host.top().findViewById(R.id.recorder_seekbar);
        // After 300 ms the bar must be enabled, which shows that playback started.
        assertTrue("playing the record moves the bar", bar.isEnabled());
        // The bar turning disabled again within 5 s shows that playback of the short recording
        // ended.
        assertTrue("the bar stops with the record", host.waitUntil(() -> !bar.isEnabled(), 5000));

        host.click("recording_upload_button");
        host.type("auth_first_name_field", "Ann");
        host.type("auth_last_name_field", "Lee");
        host.type("auth_email_field", "ann@example.com");
        host.type("auth_telephone_field", "5550101");
        host.click("auth_button_send");
        host.waitFor("OK", 10000);
        // The dialog text repeats the share_name extra given when the activity started.
        assertEquals("Your message was sent to Stand-in FM.", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage());
    }
}
