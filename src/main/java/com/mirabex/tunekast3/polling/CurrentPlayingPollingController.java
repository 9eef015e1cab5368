/*
 * Runs CurrentMaster polling and overlays breaking-news broadcasts on it. The metadata receiver is
 * registered on start and handles two intent types. A breaking-news intent stops polling, saves
 * the current model once, and shows a one-item model built from the parsed news. A finish intent
 * restarts polling, restores the saved model and clears the adapter's metadata and stored news
 * JSON.
 */
package com.mirabex.tunekast3.polling;

import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.text.TextUtils;

import com.mirabex.media.MediaPlayerService;
import com.mirabex.tunekast3.controllers.CurrentMasterFactory;
import com.mirabex.tunekast3.models.BreakingNewsItem;
import com.mirabex.tunekast3.models.CurrentMaster;
import com.mirabex.tunekast3.models.CurrentMasterItem;
import com.mirabex.tunekast3.parsers.BreakingNewsItemJsonParser;
import com.mirabex.tunekast3.utils.TunekastReceiver;
import com.axhive.logging.LogFactory;
import com.google.inject.Inject;

public class CurrentPlayingPollingController extends
        MetaDataDrivenPollingController<CurrentMaster> {

    /**
     * Makes start and finish idempotent, so the receiver is registered at most once.
     */
    private boolean isStarted = false;

    @Inject
    private Context context;
    /**
     * The model that was showing before breaking news; it is non-null only while news is on
     * screen.
     */
    private CurrentMaster previousCurrentMaster = null;

    private TunekastReceiver metadataReceiver = new TunekastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {
            int type = intent.getIntExtra("CurrentMasterIntentType",
                    CurrentMasterFactory.INTENT_DEFAULT);
            if (type == CurrentMasterFactory.INTENT_BREAKING_NEWS) {
                // This calls the base finish directly, so polling stops while isStarted and the
                // receiver stay active.
                CurrentPlayingPollingController.super.finish();
                String breakingNewsItemData = intent
                        .getStringExtra("BREAING_NEWS_DATA");

                // A payload equal to the one already shown is ignored, which avoids redrawing on
                // repeat broadcasts.
                boolean needRefresh = true;
                if (modelAdapter != null) {
                    String json = ((CurrentMasterModelAdapter) modelAdapter)
                            .getCurrentBreakingNewsJSON();
                    if (TextUtils.equals(json, breakingNewsItemData)) {
                        needRefresh = false;
                    }
                }

                LogFactory.get().i(CurrentPlayingPollingController.class,
                        "needRefresh = " + needRefresh);
                if (needRefresh) {
                    if (modelAdapter != null) {
                        ((CurrentMasterModelAdapter) modelAdapter)
                                .setCurrentBreakingNewsJSON(breakingNewsItemData);
                    }

                    BreakingNewsItemJsonParser parser = new BreakingNewsItemJsonParser();

                    BreakingNewsItem breakingNewsItem = parser.parse(breakingNewsItemData);

                    LogFactory.get().i(CurrentPlayingPollingController.class,
                            "updated breaking news = " + breakingNewsItem);

                    // The news becomes the only item, flagged as breaking news, with its image and
                    // text lines.
                    CurrentMasterItem item = new CurrentMasterItem();
                    item.setBreakingNews(true);
                    item.setCellImageUrl(breakingNewsItem.getImageUrl());
                    item.setCellImageMd5(breakingNewsItem.getImageMd5());
                    item.setTextLines(breakingNewsItem.getLines());

                    CurrentMaster currentMaster = new CurrentMaster();
                    currentMaster.addCurrentMasterItem(item);

                    // Only the first of several consecutive news items saves the model, so the
                    // original model is the one restored.
                    if (previousCurrentMaster == null) {
                        previousCurrentMaster = getModel();
                    }

                    setModel(currentMaster);
                    Runnable callback = new Runnable() {
                        @Override
                        public void run() {

                        }
                    };

                    // No follow-up is needed after the UI update.
                    uiAdapter.updateUI(currentMaster, callback);
                }
            } else if (type == CurrentMasterFactory.INTENT_BREAKING_NEWS_FINISH) {
                // This restarts polling with a forced refresh and bypasses this class's start
                // guard, because isStarted is still true.
                CurrentPlayingPollingController.super.start(modelAdapter, uiAdapter, true);
                if (previousCurrentMaster != null) {
                    setModel(previousCurrentMaster);
                    previousCurrentMaster = null;
                }

                LogFactory.get().i(CurrentPlayingPollingController.class, "breaking news finish.");

                // Flags whichever model is now current, whether restored or not, for refresh.
                getModel().setNeedRefresh(true);
                if (modelAdapter != null) {
                    LogFactory.get().i(CurrentPlayingPollingController.class, "reseting metadata");
                    // Clearing both values means the next breaking-news intent is never treated as
                    // a duplicate.
                    modelAdapter.setMetadata(null);
                    LogFactory.get().i(CurrentPlayingPollingController.class,
                            "reseting breaking news json");
                    ((CurrentMasterModelAdapter) modelAdapter).setCurrentBreakingNewsJSON(null);
                } else {
                    LogFactory.get().i(CurrentPlayingPollingController.class, "modelAdapter = null");
                }
            } else {
                LogFactory.get().i(CurrentPlayingPollingController.class,
                        "Metadata receiver, receive message, type = " + type + " intent: " + intent);
            }
        }
    };

    @Override
    public void start(ModelAdapter<CurrentMaster> modelAdapter,
            UIAdapter<CurrentMaster> uiAdapter, boolean forceRefreshOnStart) {
        if (!isStarted) {
            super.start(modelAdapter, uiAdapter, forceRefreshOnStart);
            metadataReceiver
                    .registerReceiver(context, new IntentFilter(MediaPlayerService.METADATA_RECEIVED));
            isStarted = true;
        }
    }

    @Override
    public void finish() {
        if (isStarted) {

            isStarted = false;
            metadataReceiver.unregisterReceiver(context);
            super.finish();
        }
    }

}
