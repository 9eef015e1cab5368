/*
 * Groups the four ad-sync settings as StoredValue wrappers over the default shared preferences,
 * each under its own key. The wrappers are built once in the injected constructor, and each
 * accessor returns that same instance. Reads therefore always reflect the latest committed write.
 * Unset string values read as empty and an unset pool value reads as 0.
 */
package com.mirabex.tunekast3.utils.preferences;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.mirabex.tunekast3.utils.StorageDAO;
import com.google.inject.Inject;

public class AdSyncPreferences {

    private @Inject StorageDAO storageDAO;

    private SharedPreferences preferences;

    private static final String SHARED_AD_SYNC_URL = "SHARED_AD_SYNC_URL";

    private static final String SHARED_AD_SYNC_STATUS = "SHARED_AD_SYNC_STATUS";

    private static final String SHARED_AD_SYNC_POOL = "SHARED_AD_SYNC_POOL";

    private static final String SHARED_AD_SYNC_ID = "SHARED_AD_SYNC_ID";


    private StoredValue<String> adSyncUrlValue;
    private StoredValue<String> adSyncValue;
    private StoredValue<Long> adSyncPoolValue;
    private StoredValue<String> adSyncId;


    @Inject
    private AdSyncPreferences(Context context) {
        preferences = PreferenceManager.getDefaultSharedPreferences(context.getApplicationContext());

        adSyncUrlValue = new CommonStringStoredValue(SHARED_AD_SYNC_URL, preferences);
        adSyncValue = new CommonStringStoredValue(SHARED_AD_SYNC_STATUS, preferences);
        adSyncPoolValue = new CommonNumberStoredValue(SHARED_AD_SYNC_POOL, preferences);
        adSyncId = new CommonStringStoredValue(SHARED_AD_SYNC_ID, preferences);
    }

    public StoredValue<String> adSyncUrl() {
        return adSyncUrlValue;
    }

    ;

    public StoredValue<String> adSync() {
        return adSyncValue;
    }

    ;

    public StoredValue<Long> adSyncPool() {
        return adSyncPoolValue;
    }

    ;

    public StoredValue<String> adSyncId() {
        return adSyncId;
    }

    ;
}
