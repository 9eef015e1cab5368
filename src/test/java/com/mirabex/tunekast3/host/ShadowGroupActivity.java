/*
 * Makes Activity.getParent also see the parent that the real Activity keeps in its own mParent
 * field.
 */
package com.mirabex.tunekast3.host;

import android.app.Activity;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.util.ReflectionHelpers;

/**
 * An activity started inside an activity group (LocalActivityManager) has that group as its
 * parent, as on a device; Robolectric's own shadow only knows a parent given through setParent.
 */
@Implements(Activity.class)
public class ShadowGroupActivity extends ShadowActivity {
    @RealObject
    private Activity activity;

    @Implementation
    @Override
    protected Activity getParent() {
        Activity parent = super.getParent();
        // The shadow's own parent comes first, so a setParent call still wins over the field; the
        // field is read by reflection only when the shadow has none.
        return parent != null ? parent : ReflectionHelpers.getField(activity, "mParent");
    }
}
