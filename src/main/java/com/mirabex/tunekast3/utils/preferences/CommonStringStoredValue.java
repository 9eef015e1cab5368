/*
 * Stores one String under a fixed key in the given SharedPreferences. A missing key reads as an
 * empty string. Every set and remove commits synchronously, blocking until the write is done.
 */
package com.mirabex.tunekast3.utils.preferences;

import android.content.SharedPreferences;

public class CommonStringStoredValue implements StoredValue<String> {
    private String sharedPreferencesConstant;
    private SharedPreferences preferences;

    public CommonStringStoredValue(String sharedPreferencesConstant, SharedPreferences sharedPreferences) {
        this.preferences = sharedPreferences;
        this.sharedPreferencesConstant = sharedPreferencesConstant;
    }

    /**
     * Callers cannot tell a removed value from one stored as an empty string.
     */
    public String get() {
        return preferences.getString(sharedPreferencesConstant, "");
    }

    @Override
    public void set(String value) {
        preferences.edit().putString(sharedPreferencesConstant, value).commit();
    }

    @Override
    public void remove() {
        preferences.edit().remove(sharedPreferencesConstant).commit();
    }

    ;
}
