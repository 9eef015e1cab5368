/*
 * Drives the whole app from launch in Robolectric and follows one radio session from start to
 * pause. AppHost registers the services and then launches the app, and a receiver keeps the latest
 * stream title that the player service broadcasts. The test waits for the main screen and starts
 * the radio with its control. It then checks four things in order: samples reach
 * ShadowPcmAudioTrack, the broadcast title shows on screen, the app's clock keeps pace with wall
 * time, and pausing stops any further samples. The static samplesWritten and peak fields are the
 * shared state every check reads.
 */
package com.mirabex.tunekast3;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.SystemClock;

import com.mirabex.media.MediaPlayerService;
import com.mirabex.tunekast3.activities.MainActivity;
import com.mirabex.tunekast3.host.AppHost;
import com.mirabex.tunekast3.host.ShadowPcmAudioTrack;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.concurrent.atomic.AtomicReference;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class AppStartTest {

    @Test
    public void launcherOpensTheMainScreenWhosePlayControlPlaysAndPausesTheStream() throws Exception {
        Application app = (Application) RuntimeEnvironment.getApplication();
        AppHost host = new AppHost(app);
        host.registerServices();
        // The counters are static, so they can hold values from earlier tests in the same process;
        // without this reset samplesWritten could already be nonzero and the wait loop below would
        // end at once.
        ShadowPcmAudioTrack.reset();
        final AtomicReference<String> streamTitle = new AtomicReference<>();
        // Registered before launch so that a METADATA_RECEIVED broadcast sent while the app starts
        // is not missed; each broadcast overwrites the title, so only the latest one is kept.
        app.registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                streamTitle.set(intent.getStringExtra(MediaPlayerService.METADATA));
            }
        }, new IntentFilter(MediaPlayerService.METADATA_RECEIVED), Context.RECEIVER_NOT_EXPORTED);
        host.launch();
        assertNotNull(host.waitFor("Recently Played", 60000));
        assertTrue(host.top() instanceof MainActivity);

        // Paused, the player shows the control that starts the radio.
        assertTrue(host.click("pause_image_button"));
        assertNotNull(host.waitFor("play_image_button", 60000));
        // The pre-roll and the breaking news play through the media player first, then the stream.
        for (int i = 0; i < 60 && ShadowPcmAudioTrack.samplesWritten == 0; i++) {
            // Advances app time one second at a time, for at most 60 steps, until the first
            // samples are written; the bound ends the wait if audio never reaches the track.
            host.run(1000);
        }
        // samplesWritten alone would pass on any buffer, so the peak is also required to be above
        // 1000.
        assertTrue(ShadowPcmAudioTrack.peak > 1000);
        // The check below keeps the text after the first " - " of this title, so "Artist - Song"
        // gives "Song", and waits up to 20 s for a view showing it; with no " - " indexOf gives -1
        // and the first two characters are dropped.
        assertNotNull(streamTitle.get());
        // The stand-in's track on air changes every 15 to 50 s: now playing shows the stream's title of the moment.
        assertTrue("now playing shows " + streamTitle.get(), host.waitUntil(
                () -> host.find(streamTitle.get().substring(streamTitle.get().indexOf(" - ") + 3)) != null, 20000));
        // While the radio plays (its animations ask for frames), the app's clock follows the wall clock.
        long uptime = SystemClock.uptimeMillis(), wall = System.currentTimeMillis();
        host.run(2000);
        long moved = SystemClock.uptimeMillis() - uptime;
        // The bounds allow a moved value from 2000 ms, the time asked for, up to the wall time
        // that passed plus 1000 ms of slack, so the app's clock may neither stall nor run far
        // ahead.
        assertTrue("the app's clock moved " + moved, moved >= 2000 && moved < System.currentTimeMillis() - wall + 1000);

        // The player shows the stream as playing once a few seconds of it have played; until then it buffers.
        assertNotNull(host.waitFor("play_image_button", 20000));
        assertTrue(host.click("play_image_button"));
        assertNotNull(host.waitFor("pause_image_button", 10000));
        host.run(1000);
        // Taken one second after the pause control returns, which lets writes already under way
        // finish before the count is frozen.
        long written = ShadowPcmAudioTrack.samplesWritten;
        host.run(3000);
        // Three more seconds of app time with an unchanged count show that no audio is written
        // once the stream is paused.
        assertTrue(ShadowPcmAudioTrack.samplesWritten == written);
    }
}
