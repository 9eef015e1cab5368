/*
 * Fetches or creates each of the app's managed controllers and initializes them through the shared
 * ObjectManager. Each prepare method looks the object up by its name constant and falls back to an
 * instance from the RoboGuice injector of the given context. It then registers the object, with an
 * optional initializer, only when autoInitialize forces it or the object is not yet initialized.
 * The nested Builder collects the arguments those methods need and always calls them with
 * autoInitialize false, so through the Builder only uninitialized objects get registered.
 */
package com.mirabex.tunekast3.controllers;

import android.content.Context;
import android.widget.ListView;

import com.mirabex.tunekast3.models.PageMaster;
import com.mirabex.tunekast3.models.StationProfile;
import com.mirabex.tunekast3.utils.DownloadServiceAccessor;
import com.mirabex.tunekast3.utils.HandlerWrapper;
import com.mirabex.tunekast3.utils.StationLoaderHelper;
import com.mirabex.tunekast3.utils.StorageDAO;
import com.mirabex.tunekast3.utils.ads.AdSyncController;
import com.mirabex.tunekast3.utils.ads.InterstitialController;
import com.mirabex.tunekast3.verticalui.ChangeMultistationHelper;
import com.mirabex.tunekast3.verticalui.VerticalUiController;
import com.google.inject.Inject;
import com.google.inject.Singleton;

import roboguice.RoboGuice;

/**
 * Guice keeps one instance per injector, so callers that obtain the helper from the same injector
 * share one objectManager.
 */
@Singleton
public class ObjectManagerHelper {

    /**
     * Guice fills this by field injection after construction, so the helper must come from the
     * injector; built with new, this stays null and the first get call in any prepare method would
     * throw.
     */
    @Inject
    private ObjectManager objectManager;

    /**
     * Builder.prepareAll uses this to ask whether the audio service controller is already
     * initialized.
     */
    public ObjectManager manager() {
        return objectManager;
    }

    /**
     * The downloads accessor needs no initializer, so register receives null, as it does for the
     * interstitial, episode history and ad sync controllers.
     */
    public void prepareDownloadsManager(Context context, int initializationContext, boolean autoInitialize) {
        ObjectManager.ManagedObject downloadsAccessor =
            objectManager.get(ObjectManager.Names.DOWNLOADS_ACCESSOR);
        // A null from the manager means nothing is stored under this name yet, so an instance
        // comes from the context's injector; if the register step below is skipped, that local
        // instance is simply dropped.
        if (downloadsAccessor == null) {
            downloadsAccessor = RoboGuice.getInjector(context).getInstance(DownloadServiceAccessor.class);
        }

        // Reconfigures and reinitializes when autoInitialize is true or the accessor is not yet
        // initialized. Like the other prepare methods, this one calls objectManager.register,
        // which stores the accessor under slot 3.
        if (autoInitialize || !downloadsAccessor.isInitialized()) {
            objectManager.register(context, downloadsAccessor, initializationContext, null);
        }
    }

    /**
     * Follows the same fetch-or-create flow, but registration needs station stream data. It reuses
     * AudioServiceController.ControllerInitializer, built from the profile's stream, preroll,
     * breaking news and stream alert URLs.
     */
    public void prepareAudioUiController(Context context, int initializationContext, boolean autoInitialize,
                                         StorageDAO storageDAO, StationProfile stationProfile) {

        ObjectManager.ManagedObject audioUiController =
            objectManager.get(ObjectManager.Names.AUDIO_UI_CONTROLLER);
        if (audioUiController == null) {
            audioUiController = RoboGuice.getInjector(context).getInstance(AudioUiController.class);
        }

        if (autoInitialize || !audioUiController.isInitialized()) {
            // With no profile passed in, the last used profile is restored from temporary storage
            // by its saved key, so storageDAO must be non-null in this case.
            if (stationProfile == null) {
                String lastStationProfileKey = StationLoaderHelper.getLastStationProfileKey(context);
                stationProfile = (StationProfile) storageDAO
                    .restoreDataFromTempWithParam(StationProfile.class, lastStationProfileKey, false);
            }

            // If neither the argument nor storage yields a profile, nothing is registered and the
            // method returns quietly.
            if (stationProfile != null) {
                AudioServiceController.ControllerInitializer initializer = new AudioServiceController.ControllerInitializer(
                    stationProfile.getStreamUrls(), stationProfile.getPrerollAudioUrl(), stationProfile.getBreakingNewsUrl(),
                    stationProfile.getStreamAlertUrl());

                objectManager.register(context, audioUiController, initializationContext, initializer);
            }
        }
    }

    /**
     * Mirrors prepareAudioUiController step for step, with the audio service controller as the
     * managed object; both build the same initializer type from the same profile fields.
     */
    public void prepareAudioServiceController(Context context, int initializationContext, boolean autoInitialize,
                                              StorageDAO storageDAO, StationProfile stationProfile) {
        ObjectManager.ManagedObject audioServiceController =
            objectManager.get(ObjectManager.Names.AUDIO_SERVICE_CONTROLLER);
        if (audioServiceController == null) {
            audioServiceController = RoboGuice.getInjector(context).getInstance(AudioServiceController.class);
        }

        if (autoInitialize || !audioServiceController.isInitialized()) {
            if (stationProfile == null) {
                String lastStationProfileKey = StationLoaderHelper.getLastStationProfileKey(context);
                stationProfile = (StationProfile) storageDAO
                    .restoreDataFromTempWithParam(StationProfile.class, lastStationProfileKey, false);
            }

            if (stationProfile != null) {
                AudioServiceController.ControllerInitializer initializer = new AudioServiceController.ControllerInitializer(
                    stationProfile.getStreamUrls(), stationProfile.getPrerollAudioUrl(), stationProfile.getBreakingNewsUrl(),
                    stationProfile.getStreamAlertUrl());

                objectManager.register(context, audioServiceController, initializationContext, initializer);
            }
        }
    }

    /**
     * This is a plain fetch-or-create followed by registration with a null initializer.
     */
    public void prepareInterstitialController(Context context, int initializationContext, boolean autoInitialize) {
        ObjectManager.ManagedObject interstitialController =
            objectManager.get(ObjectManager.Names.INTERSTITIAL_CONTROLLER);
        if (interstitialController == null) {
            interstitialController = RoboGuice.getInjector(context).getInstance(InterstitialController.class);
        }

        if (autoInitialize || !interstitialController.isInitialized()) {
            objectManager.register(context, interstitialController, initializationContext, null);
        }
    }

    public void prepareEpisodeHistoryController(Context context, int initializationContext, boolean autoInitialize) {
        ObjectManager.ManagedObject historyController =
            objectManager.get(ObjectManager.Names.EPISODE_HISTORY_CONTROLLER);
        if (historyController == null) {
            historyController = RoboGuice.getInjector(context).getInstance(EpisodeHistoryController.class);
        }

        if (autoInitialize || !historyController.isInitialized()) {
            objectManager.register(context, historyController, initializationContext, null);
        }
    }

    public void prepareAdSyncController(Context context, int initializationContext, boolean autoInitialize) {
        ObjectManager.ManagedObject managedObject =
            objectManager.get(ObjectManager.Names.AD_SYNC_CONTROLLER);
        if (managedObject == null) {
            managedObject = RoboGuice.getInjector(context).getInstance(AdSyncController.class);
        }

        if (autoInitialize || !managedObject.isInitialized()) {
            objectManager.register(context, managedObject, initializationContext, null);
        }
    }

    /**
     * Registers only for the main activity context. For any other initializationContext the
     * controller is fetched or created but never registered, even when autoInitialize is true. The
     * list view, page, handler, helper and headline count go into the initializer without checks.
     */
    public void prepareVerticalUiController(Context context, int initializationContext, boolean autoInitialize,
                                            ListView listView, PageMaster masterPage,
                                            HandlerWrapper handlerWrapper,
                                            ChangeMultistationHelper changeMultistationHelper, int rssHeadlinesCount) {

        ObjectManager.ManagedObject controller =
            objectManager.get(ObjectManager.Names.VERTICAL_UI_CONTROLLER);
        if (controller == null) {
            controller = RoboGuice.getInjector(context).getInstance(VerticalUiController.class);
        }

        if (autoInitialize || !controller.isInitialized()) {
            if (initializationContext == ObjectManager.Initializer.MAIN_ACTIVITY) {
                VerticalUiController.ControllerInitializer initializer =
                    new VerticalUiController.ControllerInitializer(listView, masterPage,
                        handlerWrapper, changeMultistationHelper, rssHeadlinesCount);
                objectManager.register(context, controller, initializationContext, initializer);
            }
        }
    }

    /**
     * Collects the context, helper, initialization context and optional arguments once, then runs
     * prepare calls against them; each setter returns the builder for chaining. Unset object
     * fields stay null and rssHeadlines stays 0, and those values reach the prepare methods
     * unchanged.
     */
    public static class Builder {
        private ObjectManagerHelper helper;
        private Context context;
        private int initContext;

        private StorageDAO storageDAO;
        private ChangeMultistationHelper changeMultistationHelper;
        private int rssHeadlines;
        private HandlerWrapper handlerWrapper;
        private PageMaster pageMaster;
        private ListView listView;
        
        private StationProfile stationProfile;

        /**
         * A static shortcut for the constructor, used to start a setter chain.
         */
        public static Builder create(Context context, ObjectManagerHelper helper, int initContext) {
            return new Builder(context, helper, initContext);
        }

        public Builder(Context context, ObjectManagerHelper helper, int initContext) {
            this.helper = helper;
            this.context = context;
            this.initContext = initContext;
        }

        public Builder setStorageDAO(StorageDAO storageDAO) {
            this.storageDAO = storageDAO;
            return this;
        }

        public Builder setChangeMultistationHelper(ChangeMultistationHelper changeMultistationHelper) {
            this.changeMultistationHelper = changeMultistationHelper;
            return this;
        }

        public Builder setStationProfile(StationProfile stationProfile) {
            this.stationProfile = stationProfile;
            return this;
        }

        public Builder setRssHeadlines(int rssHeadlines) {
            this.rssHeadlines = rssHeadlines;
            return this;
        }

        public Builder setHandlerWrapper(HandlerWrapper handlerWrapper) {
            this.handlerWrapper = handlerWrapper;
            return this;
        }

        public Builder setPageMaster(PageMaster pageMaster) {
            this.pageMaster = pageMaster;
            return this;
        }

        public Builder setListView(ListView listView) {
            this.listView = listView;
            return this;
        }

        /**
         * Dispatches by name constant and always passes autoInitialize false, so an object that
         * already reports itself initialized is not registered again. A name that matches no case
         * does nothing, and the builder is returned either way.
         */
        public Builder prepare(int name) {
            switch (name) {
                case ObjectManager.Names.DOWNLOADS_ACCESSOR: {
                    helper.prepareDownloadsManager(context, initContext, false);
                    break;
                }
                case ObjectManager.Names.AUDIO_SERVICE_CONTROLLER: {
                    helper.prepareAudioServiceController(context, initContext, false, storageDAO, stationProfile);
                    break;
                }
                case ObjectManager.Names.VERTICAL_UI_CONTROLLER: {
                    // This takes effect only when initContext equals
                    // ObjectManager.Initializer.MAIN_ACTIVITY.
                    helper.prepareVerticalUiController(context, initContext, false,
                        listView, pageMaster, handlerWrapper, changeMultistationHelper, rssHeadlines);
                    break;
                }
                case ObjectManager.Names.AUDIO_UI_CONTROLLER: {
                    helper.prepareAudioUiController(context, initContext, false, storageDAO, stationProfile);
                    break;
                }
                case ObjectManager.Names.INTERSTITIAL_CONTROLLER: {
                    helper.prepareInterstitialController(context, initContext, false);
                    break;
                }
                case ObjectManager.Names.EPISODE_HISTORY_CONTROLLER: {
                    helper.prepareEpisodeHistoryController(context, initContext, false);
                    break;
                }
                case ObjectManager.Names.AD_SYNC_CONTROLLER: {
                    helper.prepareAdSyncController(context, initContext, false);
                    break;
                }
            }
            return this;
        }

        /**
         * Runs all seven prepare steps and returns void, so it must end a builder chain. The audio
         * UI and audio service steps read the same stationProfile and storageDAO, so when no
         * profile is set, each restores the last profile from storage separately.
         */
        public void prepareAll() {
            prepare(ObjectManager.Names.DOWNLOADS_ACCESSOR);
            prepare(ObjectManager.Names.EPISODE_HISTORY_CONTROLLER);
            prepare(ObjectManager.Names.INTERSTITIAL_CONTROLLER);
            prepare(ObjectManager.Names.AD_SYNC_CONTROLLER);
            prepare(ObjectManager.Names.AUDIO_UI_CONTROLLER);

            // The audio service step is skipped when the manager already reports that name as
            // initialized. This check goes through the manager rather than the controller object;
            // otherwise prepare still applies its own isInitialized check.
            if (!helper.manager().isInitialized(ObjectManager.Names.AUDIO_SERVICE_CONTROLLER)) {
                prepare(ObjectManager.Names.AUDIO_SERVICE_CONTROLLER);
            }
            prepare(ObjectManager.Names.VERTICAL_UI_CONTROLLER);
        }
    }
}
