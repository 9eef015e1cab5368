/*
 * Starts the app, scrolls the main screen until the Playlist cell shows and taps it. It then
 * checks that the full playlist screen lists six songs and that tapping a song opens its song
 * info. The long waits allow for the main screen's content to load and for the scroll to reach the
 * cell.
 */
package com.mirabex.tunekast3.activities;

import android.app.Application;
import android.widget.ListView;

import com.mirabex.tunekast3.host.AppHost;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class PlaylistActivityTest {

    @Test
    public void thePlaylistMoreCellOpensTheFullListWhoseSongsOpenTheirInfo() throws Exception {
        final AppHost host = new AppHost((Application) RuntimeEnvironment.getApplication());
        host.startApp();
        assertNotNull(host.waitFor("Recently Played", 20000));
        assertNotNull(host.scrollTo("Playlist", 30000));
        host.click("Playlist");
        assertTrue(host.waitUntil(() -> host.top() instanceof PlaylistActivity, 5000));
        assertNotNull(host.waitFor("127 Reasons", 10000));
        // getCount counts the adapter's rows, so this holds whether or not all six are on screen.
        assertEquals(6, ((ListView) host.find("playlist_activity_list")).getCount());
        assertNotNull(host.find("Loopback"));

        host.click("127 Reasons");
        assertTrue(host.waitUntil(() -> host.top() instanceof SongInfoActivity, 5000));
        // The album text appearing marks the song info as loaded, and only then is the title
        // looked up.
        assertNotNull(host.waitFor("Localhost Sessions", 10000));
        assertNotNull(host.find("127 Reasons"));
    }
}
