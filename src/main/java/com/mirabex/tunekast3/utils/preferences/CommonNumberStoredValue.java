/*
 * Stores one Long under a fixed key in the given SharedPreferences. A missing key reads as 0.
 * Every set and remove commits synchronously.
 */
package com.mirabex.tunekast3.utils.preferences;

import android.content.SharedPreferences;

public class CommonNumberStoredValue implements StoredValue<Long> {
    private String sharedPreferencesConstant;
    private SharedPreferences preferences;

    public CommonNumberStoredValue(String sharedPreferencesConstant, SharedPreferences sharedPreferences) {
        this.preferences = sharedPreferences;
        this.sharedPreferencesConstant = sharedPreferencesConstant;
    }

    /**
     * After remove, this reads the same as after set(0L).
     */
    public Long get() {
        return preferences.getLong(sharedPreferencesConstant, 0);
    }

    @Override
    public void set(Long value) {
        // A null argument throws NullPointerException when it is unboxed for putLong.
        preferences.edit().putLong(sharedPreferencesConstant, value).commit();
    }

    @Override
    public void remove() {
        preferences.edit().remove(sharedPreferencesConstant).commit();
    }

    ;
}
