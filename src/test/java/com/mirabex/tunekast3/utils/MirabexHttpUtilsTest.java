/*
 * Loads the station profile through MirabexHttpUtils, then feeds the page-master and current URLs
 * it carries into the two other loads, so the order of the steps matters: a failed profile load
 * stops everything after it. Each load answers on a DataCallback, and Answer turns that answer
 * into a blocking get() on the test thread. The second test expects a missing page to reach
 * onError rather than onReady.
 */
package com.mirabex.tunekast3.utils;

import com.mirabex.tunekast3.models.CurrentMaster;
import com.mirabex.tunekast3.models.CurrentMasterItem;
import com.mirabex.tunekast3.models.PageMaster;
import com.mirabex.tunekast3.models.StationProfile;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.net.SocketTimeoutException;
import java.net.URLEncoder;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import roboguice.RoboGuice;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

/**
 * The data layer against the running backend stand-in (stubs/backend, config.properties'
 * customStationProfileUrl): the station profile, then the page master and the current master it
 * points at, each through MirabexHttpUtils and its DataCallback.
 */
@RunWith(RobolectricTestRunner.class)
public class MirabexHttpUtilsTest {

    @Test
    public void loadsTheStationProfileAndTheMastersItNames() throws Exception {
        // Taken from the application's RoboGuice injector, so the instance is built with the app's
        // own bindings, not test doubles.
        MirabexHttpUtils http = RoboGuice.getInjector(RuntimeEnvironment.getApplication()).getInstance(MirabexHttpUtils.class);

        Answer<StationProfile> profile = new Answer<>();
        http.getStationProfile(null, profile);
        // get() waits up to 20 s and rethrows any error the load reported, so a failed load fails
        // the test with that exception rather than with a later assertion.
        StationProfile station = profile.get();
        assertTrue(station.getLoadComplete());
        assertEquals("Stand-in FM", station.getDisplayStationName());
        // The .pls it names is expanded, and its stream_params applied to the stream's url.
        assertEquals(1, station.getStreamUrls().size());
        // The port 8090 is the backend's stream port, which by default is its main port plus one.
        // The query may hold other parameters, but it must end in fmt=mp3. The assertion message
        // is the URL itself, so a failure shows what was built.
        assertTrue(station.getStreamUrls().get(0), station.getStreamUrls().get(0).matches("http://127\\.0\\.0\\.1:8090/stream\\.mp3\\?.*fmt=mp3"));

        Answer<PageMaster> page = new Answer<>();
        // This URL comes from the profile just loaded, not from a constant.
        http.getPageMaster(station.getPageMasterUrl(), null, page);
        assertTrue(page.get().getLoadComplete());
        assertEquals("current_playing", page.get().getPageItems().get(0).getLayoutContent());
        assertEquals("Recently Played", page.get().getPageItems().get(1).getLayoutTitle());

        // The current master names the track of the stream title the player passes on.
        Answer<CurrentMaster> current = new Answer<>();
        http.getCurrentMaster(MirabexHttpUtils.replaceParameter(station.getCurrentUrl(), MirabexHttpUtils.STREAM_META,
                URLEncoder.encode("StreamTitle='Null Pointer - Stack Overflow Love';", "utf-8")), null, current);
        CurrentMasterItem onAir = current.get().getCurrentMasterItem(0);
        assertTrue(current.get().getLoadComplete());
        assertEquals("Stack Overflow Love", onAir.getLine2());
        assertEquals("Null Pointer", onAir.getLine3());
    }

    @Test
    public void aMissingPageEndsInOnError() throws Exception {
        MirabexHttpUtils http = RoboGuice.getInjector(RuntimeEnvironment.getApplication()).getInstance(MirabexHttpUtils.class);
        Answer<PageMaster> page = new Answer<>();
        http.getPageMaster("http://127.0.0.1:8089/no-such-page", null, page);
        // This waits on the latch directly instead of calling get(), because get() would rethrow
        // the very error this test expects.
        assertTrue(page.done.await(20, TimeUnit.SECONDS));
        assertNull(page.data);
        // The message is the error's text, so an unexpected exception, or null, shows up in the
        // failure.
        assertTrue(String.valueOf(page.error), page.error instanceof java.io.FileNotFoundException);
    }

    /** Takes the one answer of a load; with no HandlerWrapper it comes on the loading thread. */
    private static class Answer<T> implements DataCallback<T> {
        /**
         * The count is one, so whichever of onReady or onError comes first releases the waiting
         * thread. A later callback would still overwrite the fields.
         */
        final CountDownLatch done = new CountDownLatch(1);
        /**
         * The fields are volatile so the test thread sees values written on the loading thread.
         */
        volatile T data;
        volatile Exception error;

        @Override
        public void onReady(T data) {
            this.data = data;
            done.countDown();
        }

        @Override
        public void onTimeout(SocketTimeoutException exception) {
            // A timeout is handled as an ordinary error, so get() rethrows the
            // SocketTimeoutException.
            onError(exception);
        }

        @Override
        public void onError(Exception exception) {
            error = exception;
            done.countDown();
        }

        T get() throws Exception {
            assertTrue("no answer", done.await(20, TimeUnit.SECONDS));
            // The error is checked before the data, so a load that reported both surfaces as a
            // failure.
            if (error != null) {
                throw error;
            }
            return data;
        }
    }
}
