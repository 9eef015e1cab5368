/*
 * Acts as the shared hub of the vertical list screen. configure first stores the list view, page
 * master, handler and helpers from a ControllerInitializer. initialize then runs, only for the
 * main activity context and only after configure: it creates the BlockController, builds the
 * blocks, wraps their positions in a VerticalViewAdapter set on the ListView, and starts content
 * loading. Callers reach the injected ad controllers, atlas caches, font and image helpers through
 * the getters, and register ActivityListeners that onResume and onPause fan out to alongside the
 * adapter. dispose pauses everything, drops the listeners and detaches the adapter, and a fresh
 * configure is required before the next initialize.
 */
package com.mirabex.tunekast3.verticalui;

import android.app.Activity;
import android.content.Context;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.widget.ImageView;
import android.widget.ListView;

import com.mirabex.tunekast3.R;
import com.mirabex.tunekast3.activities.MainActivity;
import com.mirabex.tunekast3.controllers.ObjectManager;
import com.mirabex.tunekast3.models.PageMaster;
import com.mirabex.tunekast3.utils.HandlerWrapper;
import com.mirabex.tunekast3.utils.ads.AdMarvelRequestController;
import com.mirabex.tunekast3.utils.ads.AdSyncController;
import com.mirabex.tunekast3.utils.calculations.UiCalculations;
import com.axhive.cache.atlas.AtlasCache;
import com.axhive.logging.LogFactory;
import com.google.inject.Inject;
import com.google.inject.Singleton;
import com.google.inject.name.Named;

import java.util.ArrayList;

/**
 * Owns the main screen's vertical list: builds the page master's blocks, binds them to the list
 * through VerticalViewAdapter, starts their loading and forwards the activity's resume and pause
 * to every registered block and cell.
 */
@Singleton
public class VerticalUiController implements ObjectManager.ManagedObject {

    private static final String COPPERPLATE_FONT_ASSET = "fonts/copperplate.ttf";

    /**
     * Blocks and cells that start and stop their work with the main activity.
     */
    public interface ActivityListener {
        void onResume(Activity activity);

        void onPause(Activity activity);
    }

    /**
     * Configuration passed through ObjectManager.register; the list and page master come from the
     * main activity.
     */
    public static class ControllerInitializer {
        /**
         * Fields are private but read directly by configure, which the nesting inside the
         * controller allows.
         */
        private ListView listView;
        private PageMaster pageMaster;
        private HandlerWrapper handlerWrapper;
        private ChangeMultistationHelper changeMultistationHelper;
        private int rssHeadlines;

        public ControllerInitializer(ListView listView, PageMaster pageMaster, HandlerWrapper handlerWrapper,
                                     ChangeMultistationHelper changeMultistationHelper, int rssHeadlines) {
            this.listView = listView;
            this.pageMaster = pageMaster;
            this.handlerWrapper = handlerWrapper;
            this.changeMultistationHelper = changeMultistationHelper;
            this.rssHeadlines = rssHeadlines;
        }
    }

    @Inject
    private VerticalViewFactory viewFactory;

    @Inject
    private AdSyncController adSyncController;

    @Inject
    private AdMarvelRequestController adMarvelRequestController;

    @Inject
    @Named("current_master")
    private AtlasCache currentMasterAtlasCache;

    @Inject
    @Named("titles")
    private AtlasCache titlesAtlasCache;

    @Inject
    @Named("podcasts_playlist")
    private AtlasCache podcastsPlaylistAtlasCache;

    /**
     * Copies of the ControllerInitializer values, replaced on each configure and left in place by
     * dispose.
     */
    private ListView listView;
    private PageMaster pageMaster;
    private HandlerWrapper handlerWrapper;
    private ChangeMultistationHelper changeMultistationHelper;
    private int rssHeadlines;
    /**
     * Taken from the context passed to configure; dispose hands it to pauseAll.
     */
    private MainActivity mainActivity;
    /**
     * Set by configure and cleared by dispose, so a main activity's list is built only once.
     */
    private boolean configured = false;
    /**
     * Both are null until the first initialize; after dispose they still refer to the last ones
     * until the next initialize replaces them.
     */
    private BlockController blockController;
    private VerticalViewAdapter adapter;
    private Typeface copperplateFont;
    /**
     * Application context assigned in initialize and read by the lazy font loader, so
     * getCopperplateFont needs a prior initialize.
     */
    private Context appContext;
    /**
     * True from the end of a successful initialize until dispose; onResume and onPause do nothing
     * while it is false, when adapter may still be null.
     */
    private boolean initialized = false;

    /**
     * Guarded by its own monitor: every read, add and clear locks it, and callbacks run on a copy.
     */
    private final ArrayList<ActivityListener> activityListeners = new ArrayList<>();

    /**
     * Only a ControllerInitializer config is taken; any other object is ignored and leaves
     * configured unchanged. The context is cast to MainActivity, so it must be that activity.
     */
    @Override
    public void configure(Context context, Object config) {
        if (config instanceof ControllerInitializer) {
            ControllerInitializer initializer = (ControllerInitializer) config;
            listView = initializer.listView;
            pageMaster = initializer.pageMaster;
            handlerWrapper = initializer.handlerWrapper;
            changeMultistationHelper = initializer.changeMultistationHelper;
            rssHeadlines = initializer.rssHeadlines;
            mainActivity = (MainActivity) context;
            configured = true;
        }
    }

    /**
     * Builds the list only for the main activity's context, once per configuration; dispose
     * allows a later main activity to build it again.
     */
    @Override
    public void initialize(Context context, int initContext) {
        // Skips any other init context, a repeated call before dispose, and a call before
        // configure. Example: configure, initialize, initialize builds once; configure,
        // initialize, dispose, configure, initialize builds twice.
        if (initContext != ObjectManager.Initializer.MAIN_ACTIVITY || initialized || !configured) {
            return;
        }
        LogFactory.get().i(VerticalUiController.class, "initialize vertical ui");
        // Kept as the application context for the font loader.
        appContext = context.getApplicationContext();
        // The factory gets the new context before any block is built with it.
        viewFactory.updateContext(context);

        synchronized (activityListeners) {
            // Listeners from an earlier build are dropped, so only what registers from here on
            // receives resume and pause.
            activityListeners.clear();
        }
        // The block controller must exist before the blocks are built: ad blocks ask it for
        // unique line types while they lay out their lines.
        blockController = new BlockController(handlerWrapper);
        blockController.constructBlocks(context, pageMaster, viewFactory);

        // The adapter takes the block controller's position list and error line, so it is created
        // after constructBlocks.
        adapter = new VerticalViewAdapter(mainActivity, 0, blockController.getBlockPositions(), viewFactory,
                blockController.getErrorFakeLine(), listView);
        listView.setAdapter(adapter);

        // Set before loading starts, so an onResume or onPause that arrives while loading is under
        // way already reaches the adapter and listeners.
        initialized = true;
        blockController.startLoadContent();
    }

    /**
     * Does nothing unless initialized. Clearing configured as well means configure must run again
     * before the next initialize builds anything.
     */
    @Override
    public void dispose() {
        if (initialized) {
            initialized = false;
            configured = false;
            LogFactory.get().i(VerticalUiController.class, "dispose vertical ui");
            // Stops every block's polling before the list is released.
            pauseAll(mainActivity);
            // Cleared after pausing, so the removed listeners still get their onPause first.
            synchronized (activityListeners) {
                activityListeners.clear();
            }
            // The rest is kept until the next initialize replaces it, so callbacks still in
            // flight find their handler and adapter.
            listView.setAdapter(null);
        }
    }

    @Override
    public boolean isInitialized() {
        return initialized;
    }

    @Override
    public int getName() {
        return ObjectManager.Names.VERTICAL_UI_CONTROLLER;
    }

    /**
     * Resumes the adapter first, then each listener in registration order, working on a snapshot
     * of the list.
     */
    public void onResume(Activity activity) {
        if (!initialized) {
            return;
        }
        adapter.resume();
        // Iterating a copy lets a listener register another one, or trigger a clear, during the
        // callback without a ConcurrentModificationException, and keeps the lock free while
        // callbacks run.
        for (ActivityListener listener : copyListeners()) {
            listener.onResume(activity);
        }
    }

    public void onPause(Activity activity) {
        if (initialized) {
            pauseAll(activity);
        }
    }

    /**
     * Shared by onPause and dispose: pauses the adapter, then each listener on a snapshot.
     */
    private void pauseAll(Activity activity) {
        adapter.pause();
        for (ActivityListener listener : copyListeners()) {
            listener.onPause(activity);
        }
    }

    private ArrayList<ActivityListener> copyListeners() {
        synchronized (activityListeners) {
            return new ArrayList<>(activityListeners);
        }
    }

    /**
     * A listener already present (by equals) is not added again, so registering twice still yields
     * one callback per event. Because initialize and dispose empty the list, listeners must
     * register again after each build.
     */
    public void registerActivityListener(ActivityListener listener) {
        synchronized (activityListeners) {
            if (!activityListeners.contains(listener)) {
                activityListeners.add(listener);
            }
        }
    }

    public MainActivity getMainActivity() {
        return mainActivity;
    }

    public VerticalViewAdapter getAdapter() {
        return adapter;
    }

    public HandlerWrapper getHandler() {
        return handlerWrapper;
    }

    public VerticalViewFactory getViewFactory() {
        return viewFactory;
    }

    public UiCalculations getCalculations() {
        return viewFactory.getUiCalculations();
    }

    public BlockController getBlockController() {
        return blockController;
    }

    public ChangeMultistationHelper getChangeMultistationHelper() {
        return changeMultistationHelper;
    }

    public int getRssHeadlines() {
        return rssHeadlines;
    }

    public AdSyncController getAdSyncController() {
        return adSyncController;
    }

    public AdMarvelRequestController getAdMarvelRequestController() {
        return adMarvelRequestController;
    }

    public AtlasCache getCurrentMasterAtlasCache() {
        return currentMasterAtlasCache;
    }

    public AtlasCache getTitlesMasterAtlasCache() {
        return titlesAtlasCache;
    }

    /**
     * Every cell style (elements per line) shares the playlist atlas.
     */
    public AtlasCache getAtlasForViewStyle(int viewStyle) {
        return podcastsPlaylistAtlasCache;
    }

    /**
     * Loaded once from the application's assets.
     */
    public synchronized Typeface getCopperplateFont() {
        // Synchronized so that concurrent first calls create the typeface once; later calls return
        // the cached one.
        if (copperplateFont == null) {
            copperplateFont = Typeface.createFromAsset(appContext.getAssets(), COPPERPLATE_FONT_ASSET);
        }
        return copperplateFont;
    }

    /**
     * Shows the loading picture and drops any image still loading for the view.
     */
    public void refreshImageBackground(ImageView imageView) {
        // Clearing the tag also cancels a pending loadImage result for this view, since its
        // callback applies only while the tag is still its own request object.
        imageView.setTag(null);
        imageView.setImageDrawable(null);
        imageView.setBackgroundResource(R.drawable.loading);
    }

    public void setImageToNoImage(ImageView imageView) {
        setEmptyImage(imageView, podcastsPlaylistAtlasCache);
    }

    /**
     * Clears the tag and the loading background, then shows the given atlas's empty drawable.
     */
    private void setEmptyImage(ImageView imageView, AtlasCache atlasCache) {
        imageView.setTag(null);
        imageView.setBackgroundResource(0);
        imageView.setImageDrawable(atlasCache.getEmptyDrawable());
    }

    /**
     * Loads an image through the atlas under its logical name (one name per list position). The
     * view is tagged with this request, so a result arriving after the view was rebound to
     * another line is dropped.
     */
    public void loadImage(String logicalName, String url, String md5, final ImageView imageView,
                          final AtlasCache atlasCache, Integer width, Integer height, boolean cacheOnDisk) {
        // A fresh Object per call acts as an identity token. Example: the view is bound to line A
        // and tagged with token A, then rebound to line B and tagged with token B. When A's
        // drawable arrives the tag is B, so A's result is discarded.
        final Object request = new Object();
        imageView.setTag(request);
        // The logical name is passed both as the atlas name and as the related object handed back
        // to loaded. The wrapper's underlying Handler is passed last with the callback.
        atlasCache.loadOrGetDrawable(url, logicalName, md5, width, height, cacheOnDisk, logicalName,
                new AtlasCache.LoadDrawableCallback() {
                    @Override
                    public void loaded(final Drawable drawable, Object relatedObject) {
                        // Posting to the handler means the view is changed on that handler's
                        // thread, and the tag check happens there, after any rebinding already
                        // done on it.
                        getHandler().post(new Runnable() {
                            @Override
                            public void run() {
                                if (imageView.getTag() != request) {
                                    return;
                                }
                                // A null drawable shows the empty drawable of the same atlas that
                                // was asked.
                                if (drawable == null) {
                                    setEmptyImage(imageView, atlasCache);
                                } else {
                                    // Clearing the tag after success marks the view as no longer
                                    // waiting for a load.
                                    imageView.setTag(null);
                                    imageView.setBackgroundResource(0);
                                    imageView.setImageDrawable(drawable);
                                }
                            }
                        });
                    }
                }, getHandler().getHandler());
    }
}
