/*
 * Starts the app and, for each cell in the main list's order, scrolls to it, taps it, and checks
 * the activity class that opened. It also checks the URL that the screen's web view loaded last,
 * then goes back to the main screen. The final cell opens the video screen: its playback is
 * checked, and its completion listener is fired by hand to close it. open, assertPage and back all
 * use the host field, which the test sets before calling them.
 */
package com.mirabex.tunekast3.activities;

import android.app.Activity;
import android.app.Application;
import android.webkit.WebView;
import android.widget.VideoView;

import com.mirabex.tunekast3.host.AppHost;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Each cell of the web view block, an RSS cell, a video headline and a "more" cell open the
 * screen their action names, with the cell's page or video.
 */
@RunWith(RobolectricTestRunner.class)
public class WebAndVideoScreensTest {

    private AppHost host;

    @Test
    public void webAndVideoCellsOpenTheirScreensWithTheirPages() throws Exception {
        host = new AppHost((Application) RuntimeEnvironment.getApplication());
        host.startApp();
        assertNotNull(host.waitFor("Recently Played", 20000));

        // In the list's order, so each cell is further down than the one before.
        assertPage("All Podcasts", WebContentActivity.class, "content", "/web/podcasts.html");
        // The web content screen shows the cell's title as its own title.
        assertNotNull("the next screen's title", host.find("All Podcasts"));
        back();
        assertPage("Loopback interface reports record uptime", WebControlsActivity.class, "web_controls_content", "/web/news1.html");
        back();
        // Here the expected ending is a full external URL rather than a local page path.
        assertPage("Video: the morning show in the studio", YoutubeEpisodeActivity.class, "web_info_content",
                "https://www.youtube.com/watch?v=SFMstudio01");
        back();
        assertPage("Visit our site", WebControlsActivity.class, "web_controls_content", "/web/about.html");
        back();
        assertPage("Events", WebContentActivity.class, "content", "/web/events.html");
        back();
        assertPage("Contact the studio", WebInfoActivity.class, "web_info_content", "/web/contact.html");
        back();

        open("Studio session video", VideoActivity.class);
        VideoView video = (VideoView) host.find("video_activity_videoview");
        assertTrue(shadowOf(video).getVideoURIString().endsWith("/media/video.mp4"));
        assertTrue(video.isPlaying());
        // It closes when the video ends.
        shadowOf(video).getOnCompletionListener().onCompletion(null);
        // Completion must bring the main screen back within 2000.
        assertTrue(host.waitUntil(() -> host.top() instanceof MainActivity, 2000));
    }

    /**
     * Only the ending of the URL is compared, so the check does not depend on the server address;
     * the message names the cell and the URL it loaded.
     */
    private void assertPage(String cell, Class<? extends Activity> screen, String webViewId, String url) throws Exception {
        open(cell, screen);
        String loaded = shadowOf((WebView) host.find(webViewId)).getLastLoadedUrl();
        assertTrue(cell + " loads " + loaded, loaded.endsWith(url));
    }

    private void back() throws Exception {
        host.back();
        assertTrue(host.waitUntil(() -> host.top() instanceof MainActivity, 5000));
    }

    private void open(String cell, final Class<? extends Activity> screen) throws Exception {
        // A null result means the cell never appeared within 30000, and the cell name becomes the
        // failure message.
        assertNotNull(cell, host.scrollTo(cell, 30000));
        host.click(cell);
        // The wait's result is ignored; the class comparison below names the cell that opened the
        // wrong screen.
        host.waitUntil(() -> screen.isInstance(host.top()), 5000);
        // The classes must be exactly equal, so a subclass of the expected screen also fails.
        assertEquals(cell, screen, host.top().getClass());
    }
}
