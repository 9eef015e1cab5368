/*
 * Animation listener base that leaves start and repeat as no-ops, so subclasses need to implement
 * only the end callback.
 */
package com.mirabex.tunekast3.utils.animation;

import android.view.animation.Animation;
import android.view.animation.Animation.AnimationListener;

public abstract class AnimationEndAdapter implements AnimationListener {

	public abstract void onAnimationEnd(Animation animation);

	public void onAnimationRepeat(Animation animation) {

	}

	public void onAnimationStart(Animation animation) {

	}
}
