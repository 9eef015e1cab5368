/*
 * Stores one Boolean under a fixed key in the given SharedPreferences. A missing key reads as
 * false. Every set and remove commits synchronously.
 */
package com.mirabex.tunekast3.utils.preferences;

import android.content.SharedPreferences;

public class BooleanStoredValue implements StoredValue<Boolean> {
    private String sharedPreferencesConstant;
    private SharedPreferences preferences;

    public BooleanStoredValue(String sharedPreferencesConstant, SharedPreferences sharedPreferences) {
        this.preferences = sharedPreferences;
        this.sharedPreferencesConstant = sharedPreferencesConstant;
    }

    /**
     * After remove, this reads the same as after set(false).
     */
    public Boolean get() {
        return preferences.getBoolean(sharedPreferencesConstant, false);
    }

    @Override
    public void set(Boolean value) {
        // A null argument throws NullPointerException when it is unboxed for putBoolean.
        preferences.edit().putBoolean(sharedPreferencesConstant, value).commit();
    }

    @Override
    public void remove() {
        preferences.edit().remove(sharedPreferencesConstant).commit();
    }

    ;
}
