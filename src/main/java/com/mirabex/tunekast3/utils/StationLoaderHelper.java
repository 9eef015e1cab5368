/*
 * Drives app start as a chain of asynchronous steps. loadStationProfile fetches the build's
 * profile, and the continueStartMultistation or continueStartMaster hook lets the caller move on.
 * loadMultiStations and useSelectedMultiStation pick one station and fetch its profile.
 * continueLoadSelectedStationProfile then stores the profile and waits for two parallel requests
 * before running openMainActivity. The loaded models and the pendingLoads and failed fields carry
 * state between steps. Every dependency and hook, context included, arrives by setter and must be
 * set before the step that uses it; any failure goes through showError, which stops the chain for
 * good.
 */
package com.mirabex.tunekast3.utils;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.os.Handler;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.text.TextUtils;

import com.mirabex.tunekast3.models.AdInterstitialData;
import com.mirabex.tunekast3.models.AdRequestProperties;
import com.mirabex.tunekast3.models.MultistationItem;
import com.mirabex.tunekast3.models.MultistationMaster;
import com.mirabex.tunekast3.models.NavigationControl;
import com.mirabex.tunekast3.models.PageMaster;
import com.mirabex.tunekast3.models.StationProfile;
import com.mirabex.tunekast3.modules.AdIdProviderHelper;
import com.mirabex.tunekast3.modules.OmnitureHelper;
import com.mirabex.tunekast3.utils.ads.AdSyncController;
import com.mirabex.tunekast3.utils.ads.InterstitialController;
import com.axhive.cache.atlas.ImageDecoder;
import com.axhive.cache.atlas.ImageLoader;
import com.axhive.logging.LogFactory;

import java.io.File;
import java.io.FileOutputStream;
import java.net.SocketTimeoutException;
import java.util.concurrent.ExecutorService;

/**
 * Loads a station for the app: its profile, for a multistation build the station list and the
 * chosen station's profile, then the navigation control and the page master. Everything later
 * screens read is stored on the way; the caller's hooks decide what happens between the steps.
 */
public class StationLoaderHelper {

    /**
     * Keys in the default shared preferences. The static getters below read them with "" as the
     * default, except for the profile key.
     */
    private static final String SHARED_LAST_STATION_PROFILE_KEY = "SHARED_LAST_STATION_PROFILE_KEY";
    private static final String SHARED_START_COUNT = "SHARED_START_COUNT";
    private static final String SHARED_CALL_SIGN = "SHARED_CALL_SIGN";
    private static final String SHARED_MULTISTATION_CALL_SIGN = "SHARED_MULTISTATION_CALL_SIGN";
    private static final String SHARED_ALARM_INTRO_URL = "SHARED_ALARM_INTRO_URL";
    private static final String SHARED_PAGE_MASTER_AD_PROPERTIES = "SHARED_PAGE_MASTER_AD_PROPERTIES";
    /**
     * A file name inside getFilesDir; each load that has a no-cover image overwrites the same
     * file.
     */
    private static final String NO_COVER_FILE_NAME = "no_cover_image";

    /**
     * Receives data loaded after the start, such as a newer ticker.
     */
    public interface LoadCompleteListener {
        void onComplete(Object data);
    }

    /**
     * Receives the station's splash image as a Bitmap.
     */
    public interface LoadImageComplete {
        void onComplete(Object data, String lastLoadedImageUrl);
    }

    /**
     * Set only through setContext. The constructor's appContext goes to handlerWrapper alone, so
     * every preference and file access needs setContext called first.
     */
    private Context context;
    private HandlerWrapper handlerWrapper;

    private StationProfile stationProfile;
    private MultistationMaster multistationMaster;
    private MultistationItem selectedStation;
    private NavigationControl navigationControl;
    private PageMaster pageMaster;
    /**
     * Counts the answers still awaited from the navigation control and page master requests;
     * continueLoadSelectedStationProfile sets it to 2.
     */
    private int pendingLoads;
    /**
     * Nothing here sets this back to false, so after one failure this instance reports no further
     * errors and never reaches openMainActivity.
     */
    private boolean failed = false;

    private MirabexHttpUtils mirabexHttpUtils;
    private ImageLoader imageLoader;
    private ImageDecoder imageDecoder;
    private Config config;
    private InterstitialController interstitialController;
    private AdSyncController adSyncController;
    private AdIdProviderHelper adIdProviderHelper;
    private StorageDAO storageDAO;
    private OmnitureHelper omnitureHelper;
    private ExecutorService executor;

    /**
     * Caller-supplied next steps, run on the thread that delivered the answer; each must be set
     * before its step runs.
     */
    private Runnable continueStartMultistation;
    private Runnable continueStartMaster;
    private Runnable openMainActivity;
    private Runnable onShowErrorMessage;
    private Runnable onSelectStation;
    private LoadImageComplete stationProfileImageLoaded;

    /**
     * Answers are delivered on the main thread and dropped once closableEntity reports closed.
     */
    public StationLoaderHelper(Context appContext, ClosableEntity closableEntity) {
        // Bound to the main looper, so the splash image post from loadImages also lands on the
        // main thread.
        this.handlerWrapper = new HandlerWrapper(appContext, new Handler(Looper.getMainLooper()), closableEntity);
    }

    private static SharedPreferences prefs(Context context) {
        return PreferenceManager.getDefaultSharedPreferences(context);
    }

    /**
     * True during the first run of the app, counted by countStart.
     */
    public static boolean isFirstStart(Context context) {
        // Example: before any countStart the count is 0, and after the first it is 1, both giving
        // true; from the second start on it gives false.
        return prefs(context).getInt(SHARED_START_COUNT, 0) <= 1;
    }

    /**
     * The temp-storage key of the station profile loaded last.
     */
    public static String getLastStationProfileKey(Context context) {
        // The default matches the key continueLoadSelectedStationProfile uses when no station was
        // selected.
        return prefs(context).getString(SHARED_LAST_STATION_PROFILE_KEY, StationProfile.class.getSimpleName());
    }

    /**
     * One start of the app; a retried profile load is no new start.
     */
    public static void countStart(Context context) {
        SharedPreferences preferences = prefs(context);
        // commit writes synchronously, so isFirstStart sees the new count as soon as this returns.
        preferences.edit().putInt(SHARED_START_COUNT, preferences.getInt(SHARED_START_COUNT, 0) + 1).commit();
    }

    public static String getAlarmIntroUrl(Context context) {
        return prefs(context).getString(SHARED_ALARM_INTRO_URL, "");
    }

    public static String getCallSign(Context context) {
        return prefs(context).getString(SHARED_CALL_SIGN, "");
    }

    public static String getMultistationCallSign(Context context) {
        return prefs(context).getString(SHARED_MULTISTATION_CALL_SIGN, "");
    }

    /**
     * Starts with the station profile of the build (config's customStationProfileUrl when set).
     * A multistation build goes on through continueStartMultistation, any other through
     * continueStartMaster.
     */
    public void loadStationProfile() {
        // The whole step runs on the executor, so findAdId and the start of the request stay off
        // the calling thread.
        executor.execute(new Runnable() {
            @Override
            public void run() {
                // The ad id goes into every request, so it is looked up before the first one.
                adIdProviderHelper.findAdId(context);
                mirabexHttpUtils.getStationProfile(handlerWrapper, new StepCallback<StationProfile>("station profile") {
                    @Override
                    public void onReady(StationProfile data) {
                        // A null answer, or one whose load was not complete, ends the start with
                        // the error hook.
                        if (data == null || !data.getLoadComplete()) {
                            showError("station profile is incomplete");
                        } else {
                            stationProfile = data;
                            // Any other value, including a missing property, takes the
                            // single-station path; "1".equals also copes with null.
                            if ("1".equals(config.getProperty("multistation"))) {
                                // The multistation call sign is stored before the hook runs, so
                                // getMultistationCallSign already returns it in the next step.
                                prefs(context).edit().putString(SHARED_MULTISTATION_CALL_SIGN,
                                        data.getMultistationCallSign()).commit();
                                continueStartMultistation.run();
                            } else {
                                continueStartMaster.run();
                            }
                        }
                    }
                });
            }
        });
    }

    /**
     * Loads the station list of the multistation profile. The station played last is taken
     * again; without one onSelectStation asks the caller to pick (useSelectedMultiStation).
     */
    public void loadMultiStations() {
        // The last played id is read from storage before the request, because the fresh list that
        // arrives replaces the stored one.
        final int lastPlayedStationId = ((MultistationMaster) storageDAO.restoreData(MultistationMaster.class))
                .getLastPlayedStationId();
        // Uses stationProfile, so loadStationProfile or setStationProfile must have set it.
        mirabexHttpUtils.getMultistations(stationProfile.getStationListUrl(), handlerWrapper,
                new StepCallback<MultistationMaster>("station list") {
                    @Override
                    public void onReady(MultistationMaster data) {
                        if (data == null || data.getSize() == 0) {
                            showError("station list is empty");
                            return;
                        }
                        multistationMaster = data;
                        // Null when the stored id is not in the freshly loaded list.
                        MultistationItem lastPlayed = data.getStationByStationId(lastPlayedStationId);
                        if (lastPlayed != null) {
                            useSelectedMultiStation(lastPlayed);
                        } else {
                            // The new list is stored before the caller is asked to choose;
                            // useSelectedMultiStation stores it again with the chosen id.
                            storageDAO.backupData(MultistationMaster.class, data);
                            onSelectStation.run();
                        }
                    }
                });
    }

    /**
     * Remembers the station as the one played last and loads its profile; continueStartMaster
     * follows.
     */
    public void useSelectedMultiStation(MultistationItem station) {
        // Needs multistationMaster, set by loadMultiStations or setMultistationMaster.
        // selectedStation later gives the profile its per-station storage key.
        selectedStation = station;
        multistationMaster.setLastPlayedStationId(station.getStationId());
        storageDAO.backupData(MultistationMaster.class, multistationMaster);
        final String url = station.getNxtSrnUrl();
        // The station's profile url is kept under a key of its own, separate from the constants
        // above.
        prefs(context).edit().putString("SHARED_GET_STATION_PROFILE_URL", url).commit();
        mirabexHttpUtils.getStationProfileNoInitMaster(url, handlerWrapper, new StepCallback<StationProfile>("selected station profile") {
            @Override
            public void onReady(StationProfile data) {
                if (data == null || !data.getLoadComplete()) {
                    showError("selected station profile is incomplete");
                } else {
                    stationProfile = data;
                    continueStartMaster.run();
                }
            }
        });
    }

    /**
     * Stores the profile and what follows from it, then loads the navigation control and the
     * page master; openMainActivity runs when both are stored.
     */
    public void continueLoadSelectedStationProfile(StationProfile profile) {
        stationProfile = profile;
        // Example: a selected station with id 42 gives the key "StationProfile_42"; without a
        // selected station it is "StationProfile". The profile is stored under that temp key and
        // under its class, and the key is remembered for getLastStationProfileKey.
        String key = StationProfile.class.getSimpleName();
        if (selectedStation != null) {
            key = key + "_" + selectedStation.getStationId();
        }
        storageDAO.backupDataToTemp(key, profile);
        storageDAO.backupData(StationProfile.class, profile);
        prefs(context).edit().putString(SHARED_LAST_STATION_PROFILE_KEY, key)
                .putString(SHARED_CALL_SIGN, profile.getCallSign())
                .putString(SHARED_ALARM_INTRO_URL, profile.getAlarmIntro()).commit();
        // Reported with the station's call sign on each start that gets this far.
        omnitureHelper.onAppStart(context, profile.getCallSign());

        // Ad video and ad sync settings from the profile go into the controllers' preferences
        // before the main screen opens.
        interstitialController.prefs().saveAdVideoData(AdInterstitialData.createFromProfile(profile));
        interstitialController.prefs().adVideoRestartDelay().set(profile.getAdPrerollVideoRestartInBackground());

        adSyncController.prefs().adSync().set(profile.getAdSync());
        adSyncController.prefs().adSyncUrl().set(profile.getAdSyncUrl());
        adSyncController.prefs().adSyncPool().set(profile.getAdSyncPoll());

        // Runs in parallel on the executor and is not counted in pendingLoads, so openMainActivity
        // can run before the splash image arrives.
        loadImages(profile);

        // Set before either request is sent, so the first answer leaves 1 and only the second
        // reaches 0, whichever order they arrive in.
        pendingLoads = 2;
        mirabexHttpUtils.getNavigationControlUrl(profile.getNavigationControlUrl(), handlerWrapper,
                new StepCallback<NavigationControl>("navigation control") {
                    @Override
                    public void onReady(NavigationControl data) {
                        navigationControl = data;
                        onMasterLoaded();
                    }
                });
        mirabexHttpUtils.getPageMaster(profile.getPageMasterUrl(), handlerWrapper,
                new StepCallback<PageMaster>("page master") {
                    @Override
                    public void onReady(PageMaster data) {
                        pageMaster = data;
                        onMasterLoaded();
                    }
                });
    }

    private void onMasterLoaded() {
        // A failed request never calls this, so the count then stays above zero; the failed check
        // also stops a late success after another step has failed.
        pendingLoads--;
        if (pendingLoads > 0 || failed) {
            return;
        }
        // Both answers can come back null without an error callback; a null model or an incomplete
        // page master ends the start here.
        if (navigationControl == null || pageMaster == null || !pageMaster.getLoadComplete()) {
            showError("navigation control or page master is incomplete");
            return;
        }
        storageDAO.backupData(NavigationControl.class, navigationControl);
        storageDAO.backupData(PageMaster.class, pageMaster);

        // The page master's banner settings are saved as JSON in the default preferences under the
        // SHARED_PAGE_MASTER_AD_PROPERTIES tag.
        AdRequestProperties adProperties = new AdRequestProperties();
        adProperties.setTagName(SHARED_PAGE_MASTER_AD_PROPERTIES);
        adProperties.setWidthFromString(pageMaster.getAdWidth());
        adProperties.setHeightFromString(pageMaster.getAdHeight());
        adProperties.setAdParameters(pageMaster.getAdParamaters());
        adProperties.setPartnerId(pageMaster.getAdPartnerId());
        adProperties.setSiteId(pageMaster.getAdSiteId());
        adProperties.setPollTime(pageMaster.getAdPoll());
        JSONSharedPreferencesStorage.save(adProperties, prefs(context));

        // The page master's own video ad settings, kept apart from the profile's video ad data
        // saved earlier.
        AdInterstitialData pageMasterVideo = new AdInterstitialData();
        pageMasterVideo.setParameters(pageMaster.getAdVideoParameters());
        pageMasterVideo.setPartnerId(pageMaster.getAdVideoPartnerId());
        pageMasterVideo.setSiteId(pageMaster.getAdVideoSiteId());
        interstitialController.prefs().savePageMasterAdVideoData(pageMasterVideo);

        // Runs only after everything above has been handed to storage.
        openMainActivity.run();
    }

    /**
     * The splash image goes to stationProfileImageLoaded; the no-cover image is saved as the
     * file the atlas caches draw while a picture loads.
     */
    private void loadImages(final StationProfile profile) {
        // Downloads run on the executor; only the splash callback comes back to the main thread,
        // and handlerWrapper drops it once the owner is closed.
        executor.execute(new Runnable() {
            @Override
            public void run() {
                final String splashUrl = profile.getSplashScreenUlr();
                byte[] splash = loadImage(splashUrl, profile.getSplashScreenMd5());
                // An empty url or a failed load gives null, and then stationProfileImageLoaded is
                // never called.
                if (splash != null) {
                    final Bitmap bitmap = imageDecoder.decode(splash, false, false, Bitmap.Config.ARGB_8888);
                    handlerWrapper.post(new Runnable() {
                        @Override
                        public void run() {
                            stationProfileImageLoaded.onComplete(bitmap, splashUrl);
                        }
                    });
                }

                byte[] noCover = loadImage(profile.getNoCoverUrl(), profile.getNoCoverMd5());
                if (noCover != null) {
                    // The preferences are updated only after the whole image was written, so a
                    // failed write leaves the earlier path and md5 in place.
                    File file = new File(context.getFilesDir(), NO_COVER_FILE_NAME);
                    try {
                        FileOutputStream out = new FileOutputStream(file);
                        try {
                            out.write(noCover);
                        } finally {
                            // close runs even when write throws, and that exception then skips the
                            // preference update.
                            out.close();
                        }
                        prefs(context).edit().putString("SHARED_NO_COVER_FILE_NAME", file.getAbsolutePath())
                                .putString("SHARED_NO_COVER_FILE_MD5", profile.getNoCoverMd5()).commit();
                    } catch (Exception e) {
                        LogFactory.get().e(StationLoaderHelper.class, "Can't save no-cover image", e);
                    }
                }
            }
        });
    }

    private byte[] loadImage(String url, String md5) {
        if (TextUtils.isEmpty(url)) {
            return null;
        }
        ImageLoader.ImageLoaderResult result = imageLoader.loadImage(url, MirabexAppUtils.encodeParameter(url), md5, true);
        return result != null ? result.getRawImage() : null;
    }

    /**
     * Only the first failure is reported; the loading stops there.
     */
    private void showError(String reason) {
        // Later calls only return, so the hook sees one onShowErrorMessage even when both parallel
        // requests fail.
        if (!failed) {
            failed = true;
            LogFactory.get().e(StationLoaderHelper.class, "Station loading failed: " + reason);
            onShowErrorMessage.run();
        }
    }

    /**
     * A failed or timed-out request ends the loading with the error hook.
     */
    private abstract class StepCallback<T> implements DataCallback<T> {
        private String step;

        StepCallback(String step) {
            this.step = step;
        }

        @Override
        public void onTimeout(SocketTimeoutException e) {
            showError("timeout loading " + step + ": " + e);
        }

        @Override
        public void onError(Exception e) {
            showError("error loading " + step + ": " + e);
        }
    }

    public StationProfile getStationProfile() {
        return stationProfile;
    }

    public MultistationMaster getMultistationMaster() {
        return multistationMaster;
    }

    /**
     * loadMultiStations reads the station list url from this profile.
     */
    public void setStationProfile(StationProfile stationProfile) {
        this.stationProfile = stationProfile;
    }

    /**
     * useSelectedMultiStation needs this when loadMultiStations did not run on this instance.
     */
    public void setMultistationMaster(MultistationMaster multistationMaster) {
        this.multistationMaster = multistationMaster;
    }

    public void setMirabexHttpUtils(MirabexHttpUtils mirabexHttpUtils) {
        this.mirabexHttpUtils = mirabexHttpUtils;
    }

    public void setImageLoader(ImageLoader imageLoader) {
        this.imageLoader = imageLoader;
    }

    public void setImageDecoder(ImageDecoder imageDecoder) {
        this.imageDecoder = imageDecoder;
    }

    public void setConfig(Config config) {
        this.config = config;
    }

    public void setContext(Context context) {
        this.context = context;
    }

    public void setInterstitialController(InterstitialController interstitialController) {
        this.interstitialController = interstitialController;
    }

    public void setAdSyncController(AdSyncController adSyncController) {
        this.adSyncController = adSyncController;
    }

    public void setAdIdProviderHelper(AdIdProviderHelper adIdProviderHelper) {
        this.adIdProviderHelper = adIdProviderHelper;
    }

    public void setStorageDAO(StorageDAO storageDAO) {
        this.storageDAO = storageDAO;
    }

    public void setOmnitureHelper(OmnitureHelper omnitureHelper) {
        this.omnitureHelper = omnitureHelper;
    }

    /**
     * Used by loadStationProfile and loadImages, so it must be set before either runs.
     */
    public void setExecutor(ExecutorService executor) {
        this.executor = executor;
    }

    public void setContinueStartMultistation(Runnable continueStartMultistation) {
        this.continueStartMultistation = continueStartMultistation;
    }

    public void setContinueStartMaster(Runnable continueStartMaster) {
        this.continueStartMaster = continueStartMaster;
    }

    public void setOpenMainActivity(Runnable openMainActivity) {
        this.openMainActivity = openMainActivity;
    }

    public void setOnShowErrorMessage(Runnable onShowErrorMessage) {
        this.onShowErrorMessage = onShowErrorMessage;
    }

    public void setOnSelectStation(Runnable onSelectStation) {
        this.onSelectStation = onSelectStation;
    }

    /**
     * Called on the main thread with the decoded splash bitmap and its url.
     */
    public void setStationProfileImageLoaded(LoadImageComplete stationProfileImageLoaded) {
        this.stationProfileImageLoaded = stationProfileImageLoaded;
    }
}
