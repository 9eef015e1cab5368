/*
 * Supplies the polling loop with CurrentMaster data and decides when the UI must change. load adds
 * the current stream title to the polling URL and fetches through MirabexHttpUtils.
 * Ad-interstitial settings are saved before the callback is forwarded. isUpdated compares each new
 * result with the old one. loadAdditionalContent then preloads every item image on a small thread
 * pool and runs a callback once all of them finish. The breaking-news JSON field is read and
 * written by CurrentPlayingPollingController.
 */
package com.mirabex.tunekast3.polling;

import android.content.Context;

import com.mirabex.tunekast3.models.AdInterstitialData;
import com.mirabex.tunekast3.models.CurrentMaster;
import com.mirabex.tunekast3.utils.MirabexAppUtils;
import com.mirabex.tunekast3.utils.MirabexHttpUtils;
import com.mirabex.tunekast3.utils.DataCallback;
import com.mirabex.tunekast3.utils.StorageDAO;
import com.mirabex.tunekast3.utils.ads.InterstitialController;
import com.axhive.cache.atlas.ImageLoader;
import com.axhive.logging.LogFactory;
import com.google.inject.Inject;

import java.io.UnsupportedEncodingException;
import java.net.SocketTimeoutException;
import java.net.URLEncoder;
import java.util.concurrent.Executor;
import java.util.concurrent.Executors;

public class CurrentMasterModelAdapter implements MetadataDrivenModelAdapter<CurrentMaster> {
    /**
     * Stream title sent in load, but only while hasMetadata is true.
     */
    private String metadata = "";
    private boolean hasMetadata = false;

    /**
     * Images still pending in the current loadAdditionalContent batch; it is decremented by pool
     * threads under the instance lock.
     */
    private int counterImages;
    private int mainLayoutWidth;
    private Executor executor;

    private static final int THREAD_POOL_SIZE = 4;

    /**
     * Last breaking-news payload shown; the polling controller compares against it to skip repeat
     * broadcasts.
     */
    private String currentBreakingNewsJSON = "";

    @Override
    public int getPollingTime(CurrentMaster data) {
        return data.getPollingTime();
    }

    @Inject
    private MirabexHttpUtils mirabexHttpUtils;

    @Inject
    private InterstitialController interstitialController;

    @Inject
    private ImageLoader imageLoader;

    @Inject
    private Context context;

    @Inject
    StorageDAO storageDAO;

    public String getCurrentBreakingNewsJSON() {
        return currentBreakingNewsJSON;
    }

    public void setCurrentBreakingNewsJSON(String currentBreakingNewsJSON) {
        this.currentBreakingNewsJSON = currentBreakingNewsJSON;
    }

    @Override
    public String getPollingUrl(CurrentMaster data) {
        return data.getPollingURL();
    }

    @Override
    public void load(String url, int caseOfLoading, final DataCallback<CurrentMaster> callback) {
        // For example, metadata "Song A" becomes StreamTitle='Song A'; and is URL-encoded as
        // StreamTitle%3D%27Song+A%27%3B in the stream_meta parameter.
        if (hasMetadata) {
            String metaValue = "StreamTitle='" + metadata + "';";
            try {
                url = MirabexHttpUtils.replaceParameter(url, "stream_meta",
                        URLEncoder.encode(metaValue, "utf-8"));
            } catch (UnsupportedEncodingException e) {
                // On failure the URL is used without the stream parameter.
                LogFactory.get().e(CurrentMasterModelAdapter.class, "Encoding error!", e);
            }
        }

        final DataCallback<CurrentMaster> localCallback = callback;
        // Wraps the caller's callback so that ad settings are saved before onReady; timeouts and
        // errors pass straight through.
        DataCallback<CurrentMaster> customCallback = new DataCallback<CurrentMaster>() {
            @Override
            public void onTimeout(SocketTimeoutException e) {
                localCallback.onTimeout(e);
            }

            @Override
            public void onReady(CurrentMaster data) {
                // A null result skips the ad save but is still forwarded to the caller.
                if (data != null) {
                    AdInterstitialData adData = new AdInterstitialData();
                    adData.setLoadComplete(true);
                    String params = data.getAdInterstitialImageParameters();
                    adData.setParameters(params);
                    adData.setPartnerId(data.getAdInterstitialImagePartnerId());
                    adData.setSiteId(data.getAdInterstitialImageSiteId());
                    interstitialController.prefs().saveAdInterstitialData(adData);
                    interstitialController.prefs().adInterstitialPool()
                    .set(data.getAdInterstitialPoll());
                }
                localCallback.onReady(data);
            }

            @Override
            public void onError(Exception e) {
                localCallback.onError(e);
            }
        };
        mirabexHttpUtils.getCurrentMaster(url, null, customCallback);
    }

    @Override
    public boolean isUpdated(CurrentMaster oldValue, CurrentMaster newValue) {
        boolean result = false;
        // With metadata active, every non-null result counts as updated; otherwise only a result
        // unequal to the old value does.
        if (newValue == null) {
            LogFactory.get().i(CurrentMasterModelAdapter.class,
                    "New value is null, No need to udpate, wait next pooling time");
            result = false;
        } else if (this.hasMetadata) {
            result = true;
        } else {
            result = !oldValue.equals(newValue);
            if (result) {
                LogFactory.get().i(CurrentMasterModelAdapter.class, "Need to udpate");
            } else {
                LogFactory.get().i(CurrentMasterModelAdapter.class, "No need to udpate");
            }
        }
        return result;
    }

    @Override
    public void loadAdditionalContent(final CurrentMaster data, int caseOfLoading,
            final Runnable callback) {
        // Sets the counter before any task starts, so no task can see an earlier count.
        counterImages = data.getCurrentMasterItems().size();

        LogFactory.get().i(CurrentMasterModelAdapter.class, "count of images = " + counterImages);

        final int size = counterImages;

        // With zero items the callback runs here at once and no tasks are submitted.
        checkLoadFinish(callback);
        for (int i = 0; i < size; i++) {
            final int j = i;
            getExecutor().execute(new Runnable() {

                @Override
                public void run() {
                    imageLoader.loadImage(data.getCurrentMasterItem(j).getCellImageUrl(),
                            MirabexAppUtils.encodeParameter(data.getCurrentMasterItem(j)
                                    .getCellImageUrl()), data.getCurrentMasterItem(j)
                                    .getCellImageMd5(), true);
                    final boolean finished;
                    // The decrement and the zero test happen together, so only the task that
                    // finishes last sees zero and runs the callback on its pool thread.
                    synchronized (CurrentMasterModelAdapter.this) {
                        counterImages--;
                        finished = counterImages == 0;
                    }

                    LogFactory.get().i(CurrentPlayingPollingController.class, "Additional loaded");
                    if (finished) {
                        callback.run();
                    }

                }
            });
        }
    }

    private void checkLoadFinish(Runnable callback) {
        if (counterImages == 0) {
            callback.run();
        }
    }

    @Override
    public boolean hasMetadata() {
        return this.hasMetadata;
    }

    @Override
    public void setHasMetadata(boolean hasMetadata) {
        this.hasMetadata = hasMetadata;
    }

    @Override
    public String getMetadata() {
        return metadata;
    }

    @Override
    public void setMetadata(String metadata) {
        this.metadata = metadata;
    }

    public void setMainLayoutWidth(int mainLayoutWidth) {
        this.mainLayoutWidth = mainLayoutWidth;
    }

    /**
     * Created on first use and reused, so up to four images load at the same time.
     */
    private Executor getExecutor() {
        if (executor == null) {
            executor = Executors.newFixedThreadPool(THREAD_POOL_SIZE);
        }
        return executor;
    }
}
