package com.mirabex.tunekast3.host;

import android.widget.ViewAnimator;

import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowViewGroup;

/**
 * A ViewAnimator (ViewSwitcher, ViewFlipper) switches its children as on a device, with its in and
 * out animations; Robolectric's own shadow switches them without animating, so nothing that waits
 * for the animation's end would ever hear of it.
 */
@Implements(ViewAnimator.class)
public class ShadowAnimatedViewAnimator extends ShadowViewGroup {
}
