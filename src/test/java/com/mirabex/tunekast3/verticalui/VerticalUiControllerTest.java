package com.mirabex.tunekast3.verticalui;

import android.app.Application;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextSwitcher;
import android.widget.TextView;

import com.mirabex.tunekast3.host.AppHost;
import com.mirabex.tunekast3.host.NewProcessTestRunner;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RuntimeEnvironment;

import org.json.JSONObject;

import java.io.InputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;

import roboguice.RoboGuice;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

/**
 * The main screen's list built from the stand-in's page master: each block kind shows the
 * stand-in's items, with their images from the atlas caches.
 */
@RunWith(NewProcessTestRunner.class)
public class VerticalUiControllerTest {

    private static final int AD_LOAD_FAIL = 2;

    private AppHost host;

    @Test
    public void everyBlockKindOfThePageShowsTheStandInItemsWithTheirImages() throws Exception {
        host = new AppHost((Application) RuntimeEnvironment.getApplication());
        host.startApp();
        assertNotNull(host.waitFor("Recently Played", 20000));

        // current_playing: the polled current master, one of the tracks the stand-in plays
        assertImageLoaded("current master", host.waitFor("currentMasterImageView", 10000));
        String title = shownTitle();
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
        for (BlockLine line : controller.getBlockController().getBlockPositions()) {
            if (line.getBlock() instanceof AdBlockItem && line.getData() instanceof int[]) {
                adLine = line;
            }
        }
        final int[] adStates = (int[]) adLine.getData();
        host.waitUntil(() -> adStates[0] == AD_LOAD_FAIL, 10000);
        assertEquals("ad cell state", AD_LOAD_FAIL, adStates[0]);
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
        assertTrue(host.waitUntil(() -> shownTitle().equals(titleOnAir()), 20000));
        String first = titleOnAir();

        // The stand-in's track ends within 50 s and /current answers the next one.
        assertTrue("now playing shows " + titleOnAir(), host.waitUntil(() -> {
            String onAir = titleOnAir();
            return !onAir.equals(first) && shownTitle().equals(onAir);
        }, 80000));
    }

    private String shownTitle() {
        TextSwitcher titles = (TextSwitcher) ((ViewGroup) host.find("currentMasterTextLayoutTitle")).getChildAt(0);
        return ((TextView) titles.getCurrentView()).getText().toString();
    }

    /** The title that the backend's /current answers now. */
    private static String titleOnAir() {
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
        assertImageLoaded(block + " " + text, ((ViewGroup) textView.getParent()).getChildAt(0));
    }

    /**
     * An image from an atlas, not the atlas's empty picture (a plain bitmap) or nothing.
     */
    private void assertImageLoaded(String what, View view) throws Exception {
        final ImageView image = (ImageView) view;
        host.waitUntil(() -> loaded(image.getDrawable()), 10000);
        assertTrue(what + " image", loaded(image.getDrawable()));
    }

    private static boolean loaded(Drawable drawable) {
        return drawable != null && !(drawable instanceof BitmapDrawable);
    }
}
