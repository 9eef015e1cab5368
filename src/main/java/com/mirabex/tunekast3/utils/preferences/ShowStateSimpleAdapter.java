/*
 * Exposes a single boolean flag stored under one key in SharedPreferences, where a missing key
 * reads as false. set() writes true, clear() writes false and remove() deletes the key. Every
 * write commits synchronously. The fields are protected so that a subclass can change the default,
 * as the audio flag does.
 */
package com.mirabex.tunekast3.utils.preferences;

import android.content.SharedPreferences;

public class ShowStateSimpleAdapter implements ShowState {

    protected SharedPreferences preferences;
    protected String sharedPreferencesConstant;

    public ShowStateSimpleAdapter(String sharedPreferencesConstant, SharedPreferences sharedPreferences) {
        this.preferences = sharedPreferences;
        this.sharedPreferencesConstant = sharedPreferencesConstant;
    }

    public void set() {
        preferences.edit().putBoolean(sharedPreferencesConstant, true).commit();
    }

    public void set(boolean newState) {
        preferences.edit().putBoolean(sharedPreferencesConstant, newState).commit();
    }

    public boolean isIt() {
        return preferences.getBoolean(sharedPreferencesConstant, false);
    }

    /**
     * Differs from remove() only when a subclass's isIt uses a default other than false.
     */
    public void clear() {
        preferences.edit().putBoolean(sharedPreferencesConstant, false).commit();
    }

    public void remove() {
        preferences.edit().remove(sharedPreferencesConstant).commit();
    }
}
