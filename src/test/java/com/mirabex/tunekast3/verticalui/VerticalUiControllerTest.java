/*
 * Runs the app through AppHost against the local backend and checks the main screen's block list.
 * Every block kind must show its expected text next to an image taken from an atlas, the ad cell
 * must record a failed load, and now-playing must follow what the backend's /current answers as
 * tracks change. The helpers find views through the host by text or by id name and poll with a
 * timeout. The last two tests need no host: one checks the atlas's fallback picture when the
 * no-cover file does not decode, the other a race between a line switch and destroy in
 * TextLinesSwitcher.
 */
package com.mirabex.tunekast3.verticalui;

import android.app.Application;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.preference.PreferenceManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextSwitcher;
import android.widget.TextView;

import com.axhive.cache.atlas.AtlasCache;
import com.google.inject.Key;
import com.google.inject.name.Names;
import com.mirabex.tunekast3.R;
import com.mirabex.tunekast3.host.AppHost;
import com.mirabex.tunekast3.host.NewProcessTestRunner;
import com.mirabex.tunekast3.views.TextLinesSwitcher;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowBitmapFactory;

import org.json.JSONObject;

import java.io.File;
import java.io.InputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;

import roboguice.RoboGuice;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

/**
 * The main screen's list built from the stand-in's page master: each block kind shows the
 * stand-in's items, with their images from the atlas caches.
 */
@RunWith(NewProcessTestRunner.class)
public class VerticalUiControllerTest {

    /**
     * The value expected in slot 0 of the ad line's int[] data once the network answers with no
     * ad. It has to equal the value the block code stores.
     */
    private static final int AD_LOAD_FAIL = 2;

    private AppHost host;

    @Test
    public void everyBlockKindOfThePageShowsTheStandInItemsWithTheirImages() throws Exception {
        host = new AppHost((Application) RuntimeEnvironment.getApplication());
        host.startApp();
        // "Recently Played" appearing is taken as the sign that the page master has been laid out.
        assertNotNull(host.waitFor("Recently Played", 20000));

        // current_playing: the polled current master, one of the tracks the stand-in plays
        assertImageLoaded("current master", host.waitFor("currentMasterImageView", 10000));
        String title = shownTitle();
        // Any of these titles is accepted because the track on air depends on the wall clock. The
        // backend picks it from the seconds since the epoch, modulo the total length of
        // tracks.txt.
        assertTrue("current master shows " + title, Arrays.asList("Sine of the Times", "Stack Overflow Love",
                "Station Break", "Assert Yourself", "127 Reasons", "Sponsor Message", "ak=5503").contains(title));

        assertCellWithImage("main playlist", "Null Pointer - Stack Overflow Love");
        assertCellWithImage("main playlist", "Loopback - 127 Reasons");
        assertNotNull("main playlist more cell", host.scrollTo("Playlist", 30000));
        assertCellWithImage("podcast", "Tech Hour: Episode 7");
        assertNotNull("podcast more cell", host.scrollTo("All Podcasts", 30000));

        // ad: the cell asks the ad network, which answers no ad, and the line keeps that answer
        assertNotNull(host.scrollTo("admarvel_view", 30000));
        VerticalUiController controller = RoboGuice.getInjector(host.top()).getInstance(VerticalUiController.class);
        BlockLine adLine = null;
        // Keeps the last ad line whose data is an int[]. If no such line exists, adLine stays null
        // and the cast below throws NullPointerException.
        for (BlockLine line : controller.getBlockController().getBlockPositions()) {
            if (line.getBlock() instanceof AdBlockItem && line.getData() instanceof int[]) {
                adLine = line;
            }
        }
        final int[] adStates = (int[]) adLine.getData();
        // The result of the wait is ignored. The assertEquals that follows reports the state
        // actually reached.
        host.waitUntil(() -> adStates[0] == AD_LOAD_FAIL, 10000);
        assertEquals("ad cell state", AD_LOAD_FAIL, adStates[0]);
        // The loading image must still be visible after the failure.
        assertEquals(View.VISIBLE, host.find("ad_loading_image").getVisibility());

        assertCellWithImage("rss", "Sine wave festival comes to town");
        assertNotNull("rss_text", host.scrollTo("Sports: the Mock Objects win 3-2", 30000));
        assertCellWithImage("webview", "Contact the studio");
    }

    @Test
    public void nowPlayingFollowsTheCurrentMasterWhileTheRadioIsStopped() throws Exception {
        host = new AppHost((Application) RuntimeEnvironment.getApplication());
        host.startApp();
        assertNotNull(host.waitFor("Recently Played", 20000));
        // The radio is stopped: the pause image is the control that starts it.
        assertNotNull(host.find("pause_image_button"));
        assertNotNull(host.waitFor("currentMasterImageView", 10000));
        // Polls until the screen's title equals the title the backend answers right now, which is
        // fetched separately.
        assertTrue(host.waitUntil(() -> shownTitle().equals(titleOnAir()), 20000));
        String first = titleOnAir();

        // The stand-in's track ends within 50 s and /current answers the next one.
        assertTrue("now playing shows " + titleOnAir(), host.waitUntil(() -> {
            String onAir = titleOnAir();
            return !onAir.equals(first) && shownTitle().equals(onAir);
        }, 80000));
    }

    @Test
    public void aNoCoverFileThatIsNoImageLeavesTheBundledLoadingPicture() throws Exception {
        // As on a device, data that is no image decodes to no bitmap.
        ShadowBitmapFactory.setAllowInvalidImageData(false);
        Application app = (Application) RuntimeEnvironment.getApplication();
        File noCover = new File(app.getFilesDir(), "no_cover");
        Files.write(noCover.toPath(), "<html>not found</html>".getBytes(StandardCharsets.UTF_8));
        // The stored file name points to the HTML file written just above.
        PreferenceManager.getDefaultSharedPreferences(app).edit().putString("SHARED_NO_COVER_FILE_NAME", noCover.getAbsolutePath())
                .putString("SHARED_NO_COVER_FILE_MD5", "0123456789abcdef").commit();
        AtlasCache atlas = RoboGuice.getInjector(app).getInstance(Key.get(AtlasCache.class, Names.named("podcasts_playlist")));
        // The empty drawable must still exist when the no-cover file does not decode.
        assertNotNull(atlas.getEmptyDrawable());
    }

    /**
     * The current master's lines switch on a timer thread; the screen's destroy, on the UI thread,
     * clears the same list. A destroy that lands mid-switch waits for the switch to finish.
     */
    @Test
    public void aDestroyDuringALineSwitchLetsTheSwitchFinish() throws Exception {
        Application app = (Application) RuntimeEnvironment.getApplication();
        final TextLinesSwitcher switcher = new TextLinesSwitcher(app);
        switcher.initializeUi(new FrameLayout(app), R.layout.current_master_text_lines_switcher);
        final Thread destroy = new Thread(switcher::onActivityDestroy);
        switcher.setTextLines(new ArrayList<String>(Arrays.asList("Morning Show", "with Ada")) {
            @Override
            public String get(int index) {
                // Only the first read starts destroy, because a thread can be started only once
                // and later reads see it past NEW.
                if (destroy.getState() == Thread.State.NEW) {
                    destroy.start();
                    try {
                        // The 500 ms limit bounds this wait. If destroy is held until the switch
                        // finishes, the join times out and this read completes first. If destroy
                        // is not held, it finishes before the read and the read runs on what
                        // destroy left.
                        destroy.join(500);
                    } catch (InterruptedException e) {
                        throw new IllegalStateException(e);
                    }
                }
                return super.get(index);
            }
        });
        switcher.onActivityResume();
        // If the switcher never reads a line, destroy was never started and this join returns at
        // once, leaving the lines in place for the assertion to catch.
        destroy.join(5000);
        assertNull(switcher.getLines());
    }

    private String shownTitle() {
        // The title is assumed to sit in the first child of the layout. The TextSwitcher's current
        // view holds the text now shown.
        TextSwitcher titles = (TextSwitcher) ((ViewGroup) host.find("currentMasterTextLayoutTitle")).getChildAt(0);
        return ((TextView) titles.getCurrentView()).getText().toString();
    }

    /** The title that the backend's /current answers now. */
    private static String titleOnAir() {
        // Asks the backend directly, not through the app. Any failure is wrapped as an
        // IllegalStateException so the waitUntil lambdas can call this without checked exceptions.
        try (InputStream in = new URL("http://127.0.0.1:8089/current").openStream()) {
            return new JSONObject(new String(in.readAllBytes(), StandardCharsets.UTF_8))
                    .getJSONArray("items").getJSONObject(0).getString("line2");
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    private void assertCellWithImage(String block, String text) throws Exception {
        View textView = host.scrollTo(text, 30000);
        assertNotNull(block + " shows " + text, textView);
        // The cell's image is taken to be the first child of the text view's parent.
        assertImageLoaded(block + " " + text, ((ViewGroup) textView.getParent()).getChildAt(0));
    }

    /**
     * An image from an atlas, not the atlas's empty picture (a plain bitmap) or nothing.
     */
    private void assertImageLoaded(String what, View view) throws Exception {
        final ImageView image = (ImageView) view;
        // The wait's result is ignored. The assertTrue that follows names the cell if no loaded
        // image arrived within 10 s.
        host.waitUntil(() -> loaded(image.getDrawable()), 10000);
        assertTrue(what + " image", loaded(image.getDrawable()));
    }

    private static boolean loaded(Drawable drawable) {
        // Null counts as not loaded. Any drawable that is not a plain BitmapDrawable counts as an
        // atlas image.
        return drawable != null && !(drawable instanceof BitmapDrawable);
    }
}
