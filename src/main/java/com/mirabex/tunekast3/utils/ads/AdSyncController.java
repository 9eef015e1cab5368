/*
 * Keeps an ad sync id, sent as the "ak" ad targeting parameter, in preferences and updates it from
 * two sources: stream metadata broadcasts and a polling controller. initialize sets up injection
 * and the polling model adapter, but only for levels 2 and 3. startMetadataReceiver registers the
 * broadcast receiver, adds a listener and starts polling, and stopMetadataReceier undoes these
 * steps. Both sources feed onNewAdSync, which stores an id that differs from the stored one and
 * then notifies every registered AdMetadataReceiver. Callers then copy the stored id into their
 * targeting map.
 */
package com.mirabex.tunekast3.utils.ads;

import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;

import com.mirabex.media.MediaPlayerService;
import com.mirabex.tunekast3.controllers.CurrentMasterFactory;
import com.mirabex.tunekast3.controllers.ObjectManager;
import com.mirabex.tunekast3.models.AdSyncData;
import com.mirabex.tunekast3.modules.TestingHelper;
import com.mirabex.tunekast3.test.TestPoint;
import com.mirabex.tunekast3.polling.InterstitialAdSyncModelAdapter;
import com.mirabex.tunekast3.polling.PollingController;
import com.mirabex.tunekast3.polling.UIAdapter;
import com.mirabex.tunekast3.utils.MirabexHttpUtils;
import com.mirabex.tunekast3.utils.ClosableEntity;
import com.mirabex.tunekast3.utils.HandlerWrapper;
import com.mirabex.tunekast3.utils.TunekastReceiver;
import com.mirabex.tunekast3.utils.preferences.AdSyncPreferences;
import com.mirabex.tunekast3.utils.smartlog.SmartLog;
import com.axhive.logging.LogFactory;
import com.google.inject.Inject;
import com.google.inject.Singleton;

import java.util.ArrayList;
import java.util.Map;

import roboguice.RoboGuice;

@Singleton
public class AdSyncController implements ObjectManager.ManagedObject {

    public static final String SHARED_AD_SYNC_ID = "SHARED_AD_SYNC_ID";

    private Context context;

    @Inject
    private SmartLog slog;
    @Inject
    private AdSyncPreferences adSyncPreferences;
    /**
     * Read by entity below, which reports closed whenever this is false, that is before initialize
     * and after dispose.
     */
    private boolean initialized = false;

    /**
     * Listeners notified on a new id; registration never adds null or the same receiver twice.
     */
    private ArrayList<AdMetadataReceiver> adMetadataReceiveds = new ArrayList<>();
    @Inject
    private MirabexHttpUtils mirabexHttpUtils;

    @Inject
    private PollingController<AdSyncData> adSyncPollingController;

    private InterstitialAdSyncModelAdapter adSyncModelAdapter;
    private HandlerWrapper handlerWrapper;

    /**
     * Used by startMetadataReceiver to subscribe to MediaPlayerService.METADATA_RECEIVED
     * broadcasts.
     */
    IntentFilter metadataIntentFilter = new IntentFilter(MediaPlayerService.METADATA_RECEIVED);
    private InterstitialAdSyncUIAdapter adSyncUIAdapter = new InterstitialAdSyncUIAdapter();
    /**
     * Handed to the HandlerWrapper so it can see whether this controller is initialized.
     */
    private ClosableEntity entity = new ClosableEntity() {
        @Override
        public boolean isClosed() {
            return !initialized;
        }
    };

    @Inject
    private TestingHelper testingHelper;

    @Override
    public void configure(Context context, Object parameter) {
    }

    @Override
    public void initialize(Context context, int parameter) {
        // Other levels return with nothing set up; for example, parameter 1 leaves initialized
        // false.
        boolean enoughLevel = parameter == 2 || parameter == 3;
        if (!enoughLevel) {
            return;
        }
        if (!initialized) {
            initialized = true;
            // Keeps the application context rather than the caller's, because this singleton can
            // outlive any activity passed in.
            AdSyncController.this.context = context.getApplicationContext();
            // Injection must run before the adapter is built on the next lines, because the
            // adapter takes the injected utils and preferences.
            RoboGuice.injectMembers(this.context, this);
            handlerWrapper = new HandlerWrapper(this.context, new Handler(Looper.getMainLooper()), entity);

            adSyncModelAdapter = new InterstitialAdSyncModelAdapter(mirabexHttpUtils, handlerWrapper, adSyncPreferences);
            logAdSync("initialize");
        }
    }

    /**
     * Synchronized with setAdSync, so reads and writes of the stored id share this monitor.
     */
    public synchronized String getAdSync() {
        return adSyncPreferences.adSyncId().get();
    }

    public synchronized void setAdSync(String adSync) {
        String oldAdSync = adSyncPreferences.adSyncId().get();
        logAdSync("set adSync from " + (oldAdSync == null ? "<null>" : oldAdSync) + ", to " + (adSync == null ? "<null>" : adSync));
        adSyncPreferences.adSyncId().set(adSync);
    }

    public AdSyncPreferences prefs() {
        return adSyncPreferences;
    }

    public void updateTargetParameters(Map<String, Object> targetParameters, String interstitialKey) {
        String adSync = getAdSync();
        updateTargetParametersWihAdSync(targetParameters, adSync, interstitialKey);

    }

    /**
     * A null or empty id removes "ak" so no stale value stays in the map; only the given newAdSync
     * is used, and the current id is only logged.
     */
    public void updateTargetParametersWihAdSync(Map<String, Object> targetParameters, String newAdSync, String interstitialKey) {
        logAdSync("use adSync : " + newAdSync + ", current : " + getAdSync());

        if (!TextUtils.isEmpty(newAdSync)) {
            targetParameters.put("ak", newAdSync);
        } else {
            targetParameters.remove("ak");
        }
    }

    /**
     * Looks for "ak=" in the artist part, then the title part, of "artist - title" metadata and
     * takes the rest of that part. For example, "Artist ak=123 - Title" gives artist "Artist
     * ak=123", where indexOf finds index 7, so substring(10) gives "123". A hyphen ends the id, so
     * "ak=12-34" yields "12".
     */
    private void updateNewMetadata(String metadata) {
        logAdSync("receive metadata =" + metadata);
        String[] split = metadata.split("[-]");
        boolean isAdSync = true;
        String newAdSync = null;
        // split drops trailing empty strings, so metadata made only of hyphens, such as "-", gives
        // a zero-length array.
        if (split.length > 0) {
            String artist = split[0].trim();
            int index = artist.indexOf("ak=");
            if (index == -1) {
                // Only the first two segments are searched; an "ak=" in a third segment is
                // ignored.
                if (split.length > 1) {
                    // check with title;
                    String title = split[1].trim();
                    index = title.indexOf("ak=");
                    if (index == -1) {
                        isAdSync = false;
                    } else {
                        //search in title
                        newAdSync = title.substring(index + 3);
                    }
                } else {
                    isAdSync = false;
                }
            } else {
                //search in artist
                newAdSync = artist.substring(index + 3);
            }
        } else {
            isAdSync = false;
        }
        // "ak=" at the end of a part gives an empty, non-null id, which still reaches onNewAdSync.
        if (isAdSync && newAdSync != null) {
            onNewAdSync(newAdSync);
        } else {
            logAdSync("metadata is not adSync, metadata = " + metadata);
        }
    }

    private void onNewAdSync(final String newAdSync) {
        String oldAdSync = getAdSync();
        if (newAdSync != null) {
            // equalsIgnoreCase returns false for a null old id, so the first id is always stored,
            // but "ABC" after "abc" counts as unchanged and fires nothing.
            if (!newAdSync.equalsIgnoreCase(oldAdSync)) {
                logAdSync("receive New AdSync = " + newAdSync + ", old AdSync = " + (oldAdSync == null ? "<null>" : oldAdSync));
                setAdSync(newAdSync);
                fireMetadataReceived();
            }
        }
    }

    private void fireMetadataReceived() {
        final String adSync = getAdSync();
        testingHelper.test(TestPoint.Interstitial.FIRE_METADATA_RECEIVED, adSync);
        // Listeners get no argument, so they must read the id back through getAdSync.
        if (adSync != null) {
            for (AdMetadataReceiver adMetadataReceiver : adMetadataReceiveds) {
                adMetadataReceiver.onAdMetadata();
            }
        }
    }

    /**
     * interstitialKey is only logged.
     */
    public void registerAdMetadataReceiver(AdMetadataReceiver adSyncReceiver, String interstitialKey) {
        logAdSync("register adSync listener, for : " + interstitialKey);
        if (adSyncReceiver != null) {
            if (!adMetadataReceiveds.contains(adSyncReceiver)) {
                adMetadataReceiveds.add(adSyncReceiver);
            }
        }
    }

    public void unregisterAdMetadataReceiver(AdMetadataReceiver adSyncReceiver) {
        adMetadataReceiveds.remove(adSyncReceiver);
    }

    public void startMetadataReceiver(Context context, AdMetadataReceiver adSyncReceiver, String interstitialKey) {
        logAdSync("start metadata receiver, for : " + interstitialKey);
        // The same receiver instance is registered on each call, whoever the caller is.
        metadataReceiver.registerReceiver(context, metadataIntentFilter);
        if (adSyncReceiver != null) {
            if (!adMetadataReceiveds.contains(adSyncReceiver)) {
                adMetadataReceiveds.add(adSyncReceiver);
            }
        }

        testingHelper.test(TestPoint.Interstitial.START_METADATA_RECEIVER, adSyncReceiver);
        // Polling is started on every call, subject to the checks in startAdSync.
        startAdSync();
    }

    private void logAdSync(String msg) {
        msg = "Controller: " + msg;
        AdSyncData.log(msg);
    }

    private TunekastReceiver metadataReceiver = new TunekastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {
            testingHelper.test(TestPoint.Interstitial.METADATA_REEIVER_RECEIVE, intent);
            // A missing extra defaults to INTENT_DEFAULT, so plain metadata broadcasts are parsed.
            int intentType = intent.getIntExtra("CurrentMasterIntentType", CurrentMasterFactory.INTENT_DEFAULT);
            if (intentType == CurrentMasterFactory.INTENT_DEFAULT) {
                final String metadata = intent.getStringExtra(MediaPlayerService.METADATA);
                if (metadata != null) {
                    updateNewMetadata(metadata);
                }
            } else if (intentType == CurrentMasterFactory.INTENT_BREAKING_NEWS || intentType == CurrentMasterFactory.INTENT_BREAKING_NEWS_FINISH) {
                //skip this
            } else {
                logAdSync("Metadata receiver, receive message, type = " + intentType + " intent: " + intent);
            }

        }
    };

    /**
     * Stops polling, then removes only this listener, then unregisters the broadcast receiver;
     * other listeners stay registered.
     */
    public void stopMetadataReceier(Context context, AdMetadataReceiver adSyncReceiver) {
        logAdSync("stop metadata receiver");
        testingHelper.test(TestPoint.Interstitial.STOP_METADATA_RECEIVER, adSyncReceiver);
        stopAdSync();
        if (adSyncReceiver != null) {
            adMetadataReceiveds.remove(adSyncReceiver);
        }
        metadataReceiver.unregisterReceiver(context);
    }

    private void startAdSync() {
        long adSyncPool = adSyncPreferences.adSyncPool().get();
        String adSyncUrl = adSyncPreferences.adSyncUrl().get();

        // Polling needs both a URL and a positive pool value; for example, pool 0 or an empty URL
        // logs and skips the start.
        if (!TextUtils.isEmpty(adSyncUrl) && adSyncPool > 0) {
            LogFactory.get().e(InterstitialController.class, "AdSync : Start. pool=" + adSyncPool + ", url=" + adSyncUrl);
            testingHelper.test(TestPoint.Interstitial.START_AD_SYNC, true, adSyncPool, adSyncUrl);
            // Results come back through adSyncUIAdapter.updateUI.
            adSyncPollingController.start(adSyncModelAdapter, adSyncUIAdapter, true);
        } else {
            testingHelper.test(TestPoint.Interstitial.START_AD_SYNC, false, adSyncPool, adSyncUrl);
            LogFactory.get().e(InterstitialController.class, "AdSync : Do not Start. pool=" + adSyncPool + ", url=" + adSyncUrl);
        }
    }

    private void stopAdSync() {
        LogFactory.get().e(InterstitialController.class, "AdSync : Stop");
        testingHelper.test(TestPoint.Interstitial.STOP_AD_SYNC);
        adSyncPollingController.finish();
    }

    @Override
    public int getName() {
        return 6;
    }

    @Override
    public void dispose() {
        // Cleared first, so entity reports closed before polling stops and listeners are cleared.
        initialized = false;
        stopAdSync();
        if (adMetadataReceiveds != null) {
            adMetadataReceiveds.clear();
        }
        logAdSync("dispose adSyncController");
    }

    @Override
    public boolean isInitialized() {
        return initialized;
    }

    /**
     * Routes each polled model's id through onNewAdSync, the same path used for metadata ids.
     */
    private class InterstitialAdSyncUIAdapter implements UIAdapter<AdSyncData> {
        @Override
        public void updateUI(AdSyncData model, Runnable completionHandler) {

            testingHelper.test(TestPoint.Interstitial.AD_SYNC_UI_ADAPTER, model);
            if (model != null) {
                logAdSync("UpdateUI to : " + model.getAdSyncId());
                // Uses getAdSyncIdParam, not the logged getAdSyncId, as the value to store.
                onNewAdSync(model.getAdSyncIdParam());
            }
            // Runs in every case, including a null model.
            completionHandler.run();
        }
    }


}
