/*
 * Opens the song info screen from a playlist cell of the main screen and checks what it shows and
 * what its sample buttons start. It also checks that leaving that screen does not stop a radio
 * stream started earlier. Both tests wait for Recently Played before tapping the cell, whose label
 * joins artist and title with a dash. The audio controller is taken from the current screen's
 * injector, and its playing flags are read directly rather than through the UI.
 */
package com.mirabex.tunekast3.activities;

import android.app.Application;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.VideoView;

import com.mirabex.tunekast3.controllers.AudioServiceController;
import com.mirabex.tunekast3.host.AppHost;
import com.mirabex.tunekast3.host.NewProcessTestRunner;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RuntimeEnvironment;

import roboguice.RoboGuice;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(NewProcessTestRunner.class)
public class SongInfoActivityTest {

    @Test
    public void aPlaylistCellOpensTheSongInfoOfItsSongWithItsSamples() throws Exception {
        final AppHost host = new AppHost((Application) RuntimeEnvironment.getApplication());
        host.startApp();
        assertNotNull(host.waitFor("Recently Played", 20000));
        // The boolean result of click is asserted, so a missing cell fails here rather than at the
        // wait below.
        assertTrue(host.click("Null Pointer - Stack Overflow Love"));
        assertTrue(host.waitUntil(() -> host.top() instanceof SongInfoActivity, 5000));
        // This entry appearing marks the song's details as loaded before its text views are read.
        assertNotNull(host.waitFor("2. Interlude in A", 10000));
        assertEquals("Stack Overflow Love", ((TextView) host.find("song_title_textview")).getText().toString());
        assertEquals("Null Pointer", ((TextView) host.find("song_textview")).getText().toString());
        final ImageView cover = (ImageView) host.find("song_info_imageview");
        // The cover image can arrive later than the text, so it gets its own wait instead of an
        // immediate check.
        assertTrue("cover art", host.waitUntil(() -> cover.getDrawable() != null, 10000));

        // The audio sample plays as the service's episode.
        host.click("audiosample_button");
        // The button label changing to Stop sample is the sign that playback started.
        assertNotNull(host.waitFor("Stop sample", 10000));
        AudioServiceController audio = RoboGuice.getInjector(host.top()).getInstance(AudioServiceController.class);
        assertTrue(audio.isEpisodePlaying());
        assertTrue(audio.getMediaServiceFacade().getEpisodeAudioUrl().endsWith("/media/sample.mp3"));

        // The video sample opens the video screen with the song's video.
        host.click("videosample_button");
        // The video screen is expected on top right after the click, with no wait.
        assertTrue(host.top() instanceof VideoActivity);
        VideoView video = (VideoView) host.find("video_activity_videoview");
        assertTrue(shadowOf(video).getVideoURIString().endsWith("/media/video.mp4"));
    }

    @Test
    public void closingTheSongInfoLeavesThePlayingRadioOn() throws Exception {
        final AppHost host = new AppHost((Application) RuntimeEnvironment.getApplication());
        host.startApp();
        assertNotNull(host.waitFor("Recently Played", 20000));
        AudioServiceController audio = RoboGuice.getInjector(host.top()).getInstance(AudioServiceController.class);
        host.click("pause_image_button");
        // Waits up to 60000 for the radio to play with nothing else playing, so the final check is
        // about the radio alone.
        assertTrue(host.waitUntil(() -> audio.isRadioPlaying() && !audio.isPlayingNotRadio(), 60000));

        assertTrue(host.click("Null Pointer - Stack Overflow Love"));
        assertTrue(host.waitUntil(() -> host.top() instanceof SongInfoActivity, 5000));
        host.back();
        assertTrue(host.waitUntil(() -> host.top() instanceof MainActivity, 5000));
        // Two more seconds of host time after the main screen returns give any stop caused by
        // closing the song info a chance to happen before the radio is checked.
        host.run(2000);
        assertTrue(audio.isRadioPlaying());
    }
}
