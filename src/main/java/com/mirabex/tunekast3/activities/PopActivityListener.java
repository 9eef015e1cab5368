/*
 * A single callback that receives the hosted screen its BaseExtendedActivity has just removed.
 */
package com.mirabex.tunekast3.activities;

import android.app.Activity;

/**
 * Told when a BaseExtendedActivity removes one of its hosted screens.
 */
public interface PopActivityListener {
    void activityPopped(Activity activity);
}
