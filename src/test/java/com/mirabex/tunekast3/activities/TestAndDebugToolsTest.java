/*
 * Checks two debugging aids. The main screen's debug menu saves a log report into the app's
 * external reports folder and then offers it for sending by email. A blank activity closes either
 * on a stop broadcast or after a timeout given in its intent. The host is built once per test
 * instance, and its record of intents sent outside the app is read to find the send request.
 */
package com.mirabex.tunekast3.activities;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.net.Uri;

import com.mirabex.tunekast3.host.AppHost;
import com.mirabex.tunekast3.host.NewProcessTestRunner;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

@RunWith(NewProcessTestRunner.class)
public class TestAndDebugToolsTest {

    private final Application app = (Application) RuntimeEnvironment.getApplication();
    private final AppHost host = new AppHost(app);

    @Test
    public void theDebugMenuSavesAndSendsTheLog() throws Exception {
        // Logcat capture and services are set up before launch, because the saved log must contain
        // the line logged when MainActivity becomes current.
        host.setUpLogcat();
        host.registerServices();
        host.launch();
        // Unlike waitUntil, this loop is bounded by 20 seconds of real time, running the host 100
        // at a time until the main screen is on top.
        long end = System.currentTimeMillis() + 20000;
        while (!(host.top() instanceof MainActivity) && System.currentTimeMillis() < end) {
            host.run(100);
        }
        assertTrue(host.top() instanceof MainActivity);

        assertEquals("", host.menu("Save log"));
        // After Save log the reports folder must hold exactly one file, whose text starts with the
        // device model and includes the logged current-activity line.
        File[] saved = new File(app.getExternalFilesDir(null), "reports").listFiles();
        assertEquals(1, saved.length);
        String log = new String(Files.readAllBytes(saved[0].toPath()));
        assertTrue(log, log.startsWith("model: ") && log.contains("I/InterstitialController: current activity: MainActivity"));
        host.click("OK");

        assertEquals("", host.menu("send_log"));
        // The last outside intent wraps the real send intent in EXTRA_INTENT, as a chooser does;
        // that inner intent carries the saved file's URI and the reports address.
        Intent send = host.outside.get(host.outside.size() - 1).getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Uri.fromFile(saved[0]), send.getParcelableExtra(Intent.EXTRA_STREAM));
        assertArrayEquals(new String[]{"reports@example.com"}, send.getStringArrayExtra(Intent.EXTRA_EMAIL));
    }

    @Test
    public void theBlankActivityStopsAsItsStopTypeSays() throws Exception {
        Activity byBroadcast = host.start(new Intent(app, BlankActivityForBackgroundTests.class).putExtra(
                BlankActivityForBackgroundTests.EXTRA_STOP_TYPE, BlankActivityForBackgroundTests.STOP_TYPE_BY_BROADCAST), null);
        // After 1500 of run time the broadcast-type screen must still be on top, so it did not
        // close by itself.
        host.run(1500);
        assertSame(byBroadcast, host.top());
        app.sendBroadcast(new Intent(BlankActivityForBackgroundTests.BROADCAST_ACTION_STOP));
        host.run(100);
        assertNull(host.top());

        Activity byTimeout = host.start(new Intent(app, BlankActivityForBackgroundTests.class)
                .putExtra(BlankActivityForBackgroundTests.EXTRA_STOP_TYPE, BlankActivityForBackgroundTests.STOP_TYPE_BY_TIMEOUT)
                .putExtra(BlankActivityForBackgroundTests.EXTRA_STOP_TIMEOUT, 3500), null);
        // With a 3500 timeout the screen is still up after 500 and must be gone within the next
        // 5000.
        host.run(500);
        assertSame(byTimeout, host.top());
        assertTrue(host.waitUntil(() -> host.top() == null, 5000));
        // The toast count is taken once the screen has closed, so any toast from a timer still
        // running in the next two seconds would change it.
        int toasts = ShadowToast.shownToastCount();
        host.run(2000);
        assertEquals("its timer ended with it", toasts, ShadowToast.shownToastCount());
    }
}
