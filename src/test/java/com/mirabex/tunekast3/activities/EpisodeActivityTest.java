/*
 * Opens podcast episodes from cells on the main screen and checks playing, seeking, pausing,
 * resuming and downloading. The audio and history controllers come from the top activity's
 * injector, and the checks poll them while the host advances app time. After the first episode is
 * paused, a second episode takes the player, and reopening the first must resume from the stored
 * position. A download then has to be stored as complete, with its byte count equal to the file
 * size on disk. openEpisode scrolls to a cell, opens it and checks that the episode screen shows
 * that cell's title.
 */
package com.mirabex.tunekast3.activities;

import android.app.Application;
import android.widget.ImageView;

import com.mirabex.tunekast3.controllers.AudioServiceController;
import com.mirabex.tunekast3.controllers.EpisodeHistoryController;
import com.mirabex.tunekast3.host.AppHost;
import com.mirabex.tunekast3.models.DownloadItem;
import com.mirabex.tunekast3.utils.DownloadServiceAccessor;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;

import roboguice.RoboGuice;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class EpisodeActivityTest {

    private static final String TECH_HOUR = "Tech Hour: Episode 7";
    /**
     * The id under which history and downloads for TECH_HOUR are looked up.
     */
    private static final String TECH_HOUR_ID = "207";

    private AppHost host;

    @Test
    public void aPodcastCellOpensItsEpisodeToPlaySeekPauseContinueAndDownload() throws Exception {
        host = new AppHost((Application) RuntimeEnvironment.getApplication());
        host.startApp();
        assertNotNull(host.waitFor("Recently Played", 20000));
        openEpisode(TECH_HOUR);
        assertNotNull(host.find("Tech Hour"));
        final ImageView image = (ImageView) host.find("episode_activity_imageview");
        assertTrue("podcast image", host.waitUntil(() -> image.getDrawable() != null, 10000));

        // Taken from the top activity's injector, so these are the same instances the episode
        // screen uses.
        final AudioServiceController audio = RoboGuice.getInjector(host.top()).getInstance(AudioServiceController.class);
        final EpisodeHistoryController history = RoboGuice.getInjector(host.top()).getInstance(EpisodeHistoryController.class);
        host.click("episode_play_image_view");
        // A position above 0 shows that playback is moving, not only that it was requested.
        assertTrue("plays", host.waitUntil(() -> audio.isEpisodePlaying() && audio.getEpisodePosition() > 0, 10000));
        assertTrue(audio.getMediaServiceFacade().getEpisodeAudioUrl().endsWith("/media/episode2.mp3"));

        // Half way along the seek bar of the 20 s episode.
        host.touch("episode_seekbar", 0.5f, 300);
        // 9000 ms is a little under half of 20 s, which leaves slack for where on the bar the
        // touch lands.
        assertTrue("seeks", host.waitUntil(() -> audio.getEpisodePosition() >= 9000, 5000));
        host.click("episode_pause_image_view");
        assertTrue("pauses", host.waitUntil(() -> !audio.isEpisodePlaying(), 5000));
        // Polled rather than read once, because the saved position may reach history only after
        // playback stops.
        assertTrue("position kept", host.waitUntil(() -> history.getEpsiodePosition(TECH_HOUR_ID) >= 9000, 5000));
        // Kept as the floor that the resumed position must reach.
        final int paused = history.getEpsiodePosition(TECH_HOUR_ID);

        // Another episode takes the player; coming back, this one continues where it was.
        host.back();
        openEpisode("Morning Talk: Episode 1");
        host.click("episode_play_image_view");
        // Shown once the play broadcast has reached the screen, as a user sees it before going back.
        assertTrue(host.waitUntil(() -> audio.getMediaServiceFacade().getEpisodeAudioUrl().endsWith("/media/episode1.mp3")
                && audio.isEpisodePlaying() && host.find("episode_pause_image_view") != null, 10000));
        host.back();
        openEpisode(TECH_HOUR);
        host.click("episode_play_image_view");
        // The first episode's URL, playing, at or past the saved position shows that it resumed
        // rather than restarted.
        assertTrue("continues", host.waitUntil(() -> audio.getMediaServiceFacade().getEpisodeAudioUrl().endsWith("/media/episode2.mp3")
                && audio.isEpisodePlaying() && audio.getEpisodePosition() >= paused, 10000));

        // Download for offline.
        host.click("episode_activity_download_button");
        assertNotNull(host.waitFor("Downloaded", 10000));
        DownloadItem stored = RoboGuice.getInjector(host.top()).getInstance(DownloadServiceAccessor.class).getOne(TECH_HOUR_ID);
        assertTrue(stored.isDownloadComplete());
        // The stored total must equal the real file length, so a partial file or an unset total
        // fails; the next line rules out both being zero.
        assertEquals(new File(stored.getFilePath()).length(), stored.getTotalBytes());
        assertTrue(stored.getTotalBytes() > 0);
    }

    private void openEpisode(String cell) throws Exception {
        // Scrolls for up to 30 s, because the cell may be far down the list or still loading.
        assertNotNull(host.scrollTo(cell, 30000));
        host.click(cell);
        assertNotNull(host.waitFor("episode_activity_episode_title_textview", 5000));
        assertTrue(host.top() instanceof EpisodeActivity);
        // The opened screen must show the same title as the cell, which ties the screen to the
        // cell that was clicked.
        assertNotNull(host.find(cell));
    }
}
