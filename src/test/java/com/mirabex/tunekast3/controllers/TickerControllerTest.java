/*
 * Builds a ticker controller over a measured 320 by 40 frame, with a station profile whose RSS
 * address cannot be reached, and seeds it with one headline. It checks that the headline is drawn,
 * scrolls out of view, and is drawn again after the refresh fails. Drawing is observed by
 * rendering the ticker's child view onto a canvas that records each drawText call instead of
 * drawing. The refresh callback passes the received ticker back to the same controller, so the
 * controller sits in a one-element array the lambda can read after construction.
 */
package com.mirabex.tunekast3.controllers;

import android.app.Application;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.mirabex.tunekast3.R;
import com.mirabex.tunekast3.models.RssItem;
import com.mirabex.tunekast3.models.StationProfile;
import com.mirabex.tunekast3.models.Ticker;
import com.mirabex.tunekast3.utils.HandlerWrapper;
import com.mirabex.tunekast3.utils.MirabexHttpUtils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;

import roboguice.RoboGuice;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class TickerControllerTest {

    @Test
    public void aTickerWhoseRefreshFailsScrollsItsHeadlinesAgain() throws Exception {
        Application app = (Application) RuntimeEnvironment.getApplication();
        FrameLayout parent = new FrameLayout(app);
        // Exact specs give the frame a fixed size that matches the bitmap below, so the ticker has
        // a known width to scroll across.
        parent.measure(View.MeasureSpec.makeMeasureSpec(320, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(40, View.MeasureSpec.EXACTLY));
        // The feed can't be reached when the ticker asks for fresh headlines.
        StationProfile profile = new StationProfile();
        profile.setRssUrl("http://127.0.0.1:1/rss");
        final TickerController[] controller = new TickerController[1];
        // Work is posted to the main looper, so it runs only when the loop below idles that
        // looper.
        controller[0] = new TickerController(app, new HandlerWrapper(app, new Handler(Looper.getMainLooper()), () -> false),
                parent, RoboGuice.getInjector(app).getInstance(MirabexHttpUtils.class), profile,
                data -> controller[0].setTickerAndReset((Ticker) data));
        Ticker ticker = new Ticker();
        RssItem item = new RssItem();
        item.setTitle("Headline");
        ticker.addRssItem(item);
        controller[0].initialize(ticker);

        // The first child of ticker_layout inside the frame is the view the ticker scrolls.
        View view = ((ViewGroup) parent.findViewById(R.id.ticker_layout)).getChildAt(0);
        final List<String> drawn = new ArrayList<>();
        Canvas canvas = new Canvas(Bitmap.createBitmap(320, 40, Bitmap.Config.ARGB_8888)) {
            @Override
            public void drawText(String text, float x, float y, Paint paint) {
                drawn.add(text);
            }
        };
        // The headline scrolls off, and after the failed refresh it scrolls in again.
        boolean shown = false, blank = false, shownAgain = false;
        // Bounded by 30 seconds of real time; each pass sleeps 15 ms, runs the queued main-looper
        // work, then redraws.
        long end = System.currentTimeMillis() + 30000;
        while (!shownAgain && System.currentTimeMillis() < end) {
            Thread.sleep(15);
            shadowOf(Looper.getMainLooper()).idle();
            drawn.clear();
            view.draw(canvas);
            // shown latches once the headline is drawn, blank latches on a later frame with no
            // text, and shownAgain needs the headline after that. For example, frames Headline,
            // Headline, empty, Headline end the loop on the fourth pass.
            shown |= drawn.contains("Headline");
            blank |= shown && drawn.isEmpty();
            shownAgain = blank && drawn.contains("Headline");
        }
        // dispose comes before the assertion, so it runs whether or not the check passes.
        controller[0].dispose();
        assertTrue("shown " + shown + ", then blank " + blank, shownAgain);
    }
}
