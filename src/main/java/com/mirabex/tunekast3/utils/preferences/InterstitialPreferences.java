/*
 * Holds interstitial and ad-video settings in the default shared preferences. Boolean flags are
 * ShowState adapters, numeric and one-shot values are StoredValue wrappers, and all of them are
 * built once in the constructor and returned as the same instances. The go-to-background timestamp
 * is written and read directly with preferences. The three AdInterstitialData objects are saved
 * and restored through the injected StorageDAO, each under its own key. Every preference write
 * commits synchronously.
 */
package com.mirabex.tunekast3.utils.preferences;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.mirabex.tunekast3.models.AdInterstitialData;
import com.mirabex.tunekast3.utils.StorageDAO;
import com.google.inject.Inject;

import java.util.Calendar;

public class InterstitialPreferences {

    /**
     * The stored key text differs from the constant's name. Changing either string would orphan
     * values already saved on devices.
     */
    private static final String SHARED_IS_AD_VIDEO_SHOWN = "SHARED_IS_INTERSTITIAL_SHOWN";

    private static final String SHARED_AD_VIDEO_AD_AUDIO_ENABLED = "SHARED_AD_VIDEO_AD_AUDIO_ENABLED";

    private static final String SHARED_SKIP_INTERSTITIAL_AFTER_BACKGROUND = "SHARED_SKIP_INTERSTITIAL_AFTER_BACKGROUND";

    private static final String SHARED_SKIP_INTERSTITIAL_AFTER_VIDEO = "SHARED_SKIP_INTERSTITIAL_AFTER_VIDEO";

    private static final String SHARED_IS_INTERSTITIAL_WAS_SHOWN = "SHARED_IS_INTERSTITIAL_WAS_SHOWN";

    private static final String SHARED_SHOW_INTERSTITIAL_DELAY = "SHARED_SHOW_INTERSTITIAL_DELAY";

    private static final String SHARED_INTERSTITIAL_ONCE_DISPLAYED = "SHARED_INTERSTITIAL_ONCE_DISPLAYED";

    private static final String SHARED_INTERSTITIAL_POOL_TIME = "SHARED_INTERSTITIAL_POOL_TIME";


    private static final String SHARED_GO_BACKGROUND_TIME = "SHARED_GO_BACKGROUND_TIME";

    /**
     * The key text differs from the constant's name. Existing persisted data is found only under
     * this exact string.
     */
    private static final String SHARED_AD_INTERSTITAL_PROPERTIES = "SHARED_CURRENT_MASTER_AD_INTERSTITAL";

    private static final String SHARED_AD_VIDEO_PROPERTIES = "SHARED_AD_VIDEO_PROPERTIES";

    private static final String SHARED_AD_VIDEO_RESTART_DELAYL = "SHARED_AD_VIDEO_RESTART_DELAYL";

    private static final String SHARED_PAGE_MASTER_AD_VIDEO_PROPERTIES = "SHARED_PAGE_MASTER_AD_VIDEO_PROPERTIES";


    /**
     * Guice fills this field only after the constructor has run. It must therefore not be used in
     * the constructor, and it is read only by the load and save methods.
     */
    private @Inject StorageDAO storageDAO;

    private SharedPreferences preferences;


    private ShowState adVideoState;
    private ShowState enabledAdAudioVideoState;
    private ShowState skipInterstitialAfterBackgroundState;
    private ShowState skipInterstitialAfterVideoState;
    private ShowState isInterstitialWasShownState;
    private StoredValue<Long> adInterstitialShowDelayValue;
    private StoredValue<Boolean> adInterstitialOnceDisplayed;
    private StoredValue<Long> adInterstitialPoolValue;
    private StoredValue<Long> adVideoRestartDelayValue;


    @Inject
    private InterstitialPreferences(Context context) {
        preferences = PreferenceManager.getDefaultSharedPreferences(context.getApplicationContext());

        adVideoState = new ShowStateSimpleAdapter(SHARED_IS_AD_VIDEO_SHOWN, preferences);

        // Overrides isIt so that a missing key reads as true. With this override, clear() turns
        // audio off, while remove() turns it back on through the default.
        enabledAdAudioVideoState = new ShowStateSimpleAdapter(SHARED_AD_VIDEO_AD_AUDIO_ENABLED, preferences) {
            @Override
            public boolean isIt() {
                return preferences.getBoolean(sharedPreferencesConstant, true);
            }

        };

        skipInterstitialAfterBackgroundState = new ShowStateSimpleAdapter(SHARED_SKIP_INTERSTITIAL_AFTER_BACKGROUND, preferences);

        skipInterstitialAfterVideoState = new ShowStateSimpleAdapter(SHARED_SKIP_INTERSTITIAL_AFTER_VIDEO, preferences);

        isInterstitialWasShownState = new ShowStateSimpleAdapter(SHARED_IS_INTERSTITIAL_WAS_SHOWN, preferences);

        adInterstitialShowDelayValue = new CommonNumberStoredValue(SHARED_SHOW_INTERSTITIAL_DELAY, preferences);

        // Unlike the other flags, this one is a plain StoredValue rather than a ShowState.
        adInterstitialOnceDisplayed = new BooleanStoredValue(SHARED_INTERSTITIAL_ONCE_DISPLAYED, preferences);

        adInterstitialPoolValue = new CommonNumberStoredValue(SHARED_INTERSTITIAL_POOL_TIME, preferences);

        adVideoRestartDelayValue = new CommonNumberStoredValue(SHARED_AD_VIDEO_RESTART_DELAYL, preferences);
    }

    public ShowState showAdVideo() {
        return adVideoState;
    }

    public ShowState enabledAdAudioVideo() {
        return enabledAdAudioVideoState;
    }

    public ShowState skipInterstitialAfterBackground() {
        return skipInterstitialAfterBackgroundState;
    }

    public ShowState skipInterstitialAfterVideo() {
        return skipInterstitialAfterVideoState;
    }

    public ShowState isInterstitialWasShown() {
        return isInterstitialWasShownState;
    }

    public StoredValue<Long> adInterstitialShowDelay() {
        return adInterstitialShowDelayValue;
    }

    public StoredValue<Boolean> adInterstitialOnceDisplayed() {
        return adInterstitialOnceDisplayed;
    }

    public StoredValue<Long> adInterstitialPool() {
        return adInterstitialPoolValue;
    }

    public StoredValue<Long> adVideoRestartDelay() {
        return adVideoRestartDelayValue;
    }


    /**
     * Records the current wall-clock time in milliseconds. getGoBackgroundTimeAndRemove reads it
     * back once.
     */
    public void saveGoBackgroundTime() {
        long now = Calendar.getInstance().getTimeInMillis();
        preferences.edit().putLong(SHARED_GO_BACKGROUND_TIME, now).commit();
    }

    /**
     * Reads the saved time and then deletes it. If nothing was saved, or on a second call, it
     * returns the current time instead. For example, a time saved at 10,000 is returned once, and
     * the next call returns "now".
     */
    public long getGoBackgroundTimeAndRemove() {
        long time = preferences.getLong(SHARED_GO_BACKGROUND_TIME, Calendar.getInstance().getTimeInMillis());
        preferences.edit().remove(SHARED_GO_BACKGROUND_TIME).commit();
        return time;
    }

    /**
     * The cast assumes the StorageDAO returns an AdInterstitialData for this class and key.
     */
    public AdInterstitialData loadAdInterstitialData() {
        return (AdInterstitialData) storageDAO.restoreDataFromPersistence(AdInterstitialData.class, SHARED_AD_INTERSTITAL_PROPERTIES);
    }

    public void saveAdInterstitialData(AdInterstitialData data) {
        storageDAO.backupDataToPersistence(SHARED_AD_INTERSTITAL_PROPERTIES, data);
    }

    /**
     * The ad-video data uses the same model type but its own key, so it never overwrites the
     * interstitial data.
     */
    public AdInterstitialData loadAdVideoData() {
        return (AdInterstitialData) storageDAO.restoreDataFromPersistence(AdInterstitialData.class, SHARED_AD_VIDEO_PROPERTIES);
    }

    public void saveAdVideoData(AdInterstitialData data) {
        storageDAO.backupDataToPersistence(SHARED_AD_VIDEO_PROPERTIES, data);
    }

    /**
     * This page-master entry is a third independent slot of the same type.
     */
    public AdInterstitialData loadPageMasterAdVideoData() {
        return (AdInterstitialData) storageDAO.restoreDataFromPersistence(AdInterstitialData.class, SHARED_PAGE_MASTER_AD_VIDEO_PROPERTIES);
    }

    public void savePageMasterAdVideoData(AdInterstitialData data) {
        storageDAO.backupDataToPersistence(SHARED_PAGE_MASTER_AD_VIDEO_PROPERTIES, data);
    }

}
