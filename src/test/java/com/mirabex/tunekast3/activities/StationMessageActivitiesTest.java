/*
 * Starts each message screen directly with its content URL and station name extras and drives it
 * through its views. The SMS test reads the shadow SMS manager's last multipart message to see
 * what was sent, first after an empty send and then after typing text. It expects the screen to
 * close once the message is sent. The text test fills the address and message fields, sends, and
 * polls for the toast with the backend's reply, which arrives while the screen is already
 * finishing.
 */
package com.mirabex.tunekast3.activities;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.telephony.SmsManager;
import android.widget.EditText;

import com.mirabex.tunekast3.R;
import com.mirabex.tunekast3.host.AppHost;
import com.mirabex.tunekast3.host.NewProcessTestRunner;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowSmsManager;
import org.robolectric.shadows.ShadowToast;

import java.util.Arrays;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * SmsStationActivity and TextStationActivity: a message to the station by SMS or through the
 * station's backend; an empty message can't be sent.
 */
@RunWith(NewProcessTestRunner.class)
public class StationMessageActivitiesTest {
    /**
     * Shared by both tests; each test builds its own host over it.
     */
    private final Application app = (Application) RuntimeEnvironment.getApplication();

    @Test
    public void smsGoesToTheStationsNumberAndAnEmptyOneIsRefused() throws Exception {
        AppHost host = new AppHost(app);
        host.setUpDevices();
        host.start(new Intent(app, SmsStationActivity.class)
                .putExtra(SmsStationActivity.CONTENT_URL_PARAMETER, "sms:5550100")
                .putExtra(SmsStationActivity.STATION_NAME_PARAMETER, "Stand-in FM"), null);
        host.run(600);
        host.click("sms_send");
        // Nothing was typed yet, so no message may reach the SMS manager.
        assertNull(shadowOf(SmsManager.getDefault()).getLastSentMultipartTextMessageParams());

        host.type("sms_text", "Play more test tones");
        host.click("sms_send");
        ShadowSmsManager sms = shadowOf(SmsManager.getDefault());
        // The destination is the sms: URL without its scheme, and the typed text goes out as one
        // part.
        assertEquals("5550100", sms.getLastSentMultipartTextMessageParams().getDestinationAddress());
        assertEquals(Arrays.asList("Play more test tones"), sms.getLastSentMultipartTextMessageParams().getParts());
        // A successful send closes the screen, leaving nothing on top.
        assertNull(host.top());
    }

    @Test
    public void textGoesToTheStationsBackendWhichAnswers() throws Exception {
        AppHost host = new AppHost(app);
        Activity text = host.start(new Intent(app, TextStationActivity.class)
                .putExtra(TextStationActivity.CONTENT_URL_PARAMETER, "http://127.0.0.1:8089/text")
                .putExtra(TextStationActivity.STATION_NAME_PARAMETER, "Stand-in FM"), null);
        ((EditText) text.findViewById(R.id.email_address)).setText("ann@example.com");
        // With an address filled in but no message text, the send button must be disabled.
        assertFalse("an empty message is refused", text.findViewById(R.id.sms_send).isEnabled());

        ((EditText) text.findViewById(R.id.sms_text)).setText("Hello station");
        // performClick returns true only when the button has a click listener, and the screen must
        // start finishing at once.
        assertTrue(text.findViewById(R.id.sms_send).performClick());
        assertTrue(text.isFinishing());
        // The backend's answer comes while the finished screen is still there.
        for (int i = 0; i < 100 && ShadowToast.getTextOfLatestToast() == null; i++) {
            host.run(50);
        }
        // The reply joins the station name and the sent text, so this checks that both reached the
        // backend.
        assertEquals("Thanks! Stand-in FM got your message: Hello station", ShadowToast.getTextOfLatestToast());
    }
}
