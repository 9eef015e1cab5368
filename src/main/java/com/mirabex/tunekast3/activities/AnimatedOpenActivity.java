/*
 * Builds single-step slide animations that show or hide a view, loading the open and close
 * translate animations from resources. The open chain makes the slider visible when its animation
 * starts, and the close chain sets it to GONE when its animation ends. Both chains pass start and
 * end events on to an optional AnimationEndAdapter. The visibility changes are posted through the
 * inherited handlerWrapper instead of being set inside the listener.
 */
package com.mirabex.tunekast3.activities;

import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;

import com.mirabex.tunekast3.R;
import com.mirabex.tunekast3.utils.animation.AnimationEndAdapter;
import com.mirabex.tunekast3.utils.animation.AnimationItem;
import com.mirabex.tunekast3.utils.animation.AnimationsChain;

import java.util.ArrayList;
import java.util.List;

/**
 * Open/close animation.
 */
public class AnimatedOpenActivity extends BaseAdActivity {

	/**
	 * AnimationUtils.loadAnimation builds a new Animation on each call, so each chain gets its own
	 * instance.
	 */
	protected Animation getOpenTranslateAnimation() {
		return AnimationUtils.loadAnimation(this, R.anim.slidingshow);
	}

	protected Animation getCloseTranslateAnimation() {
		return AnimationUtils.loadAnimation(this, R.anim.slidingclose);
	}

	protected AnimationsChain getSlidingOpenAnimationChain(
			final View slider, final AnimationEndAdapter adapter) {
		// Capacity 1 because the chain only ever holds the slider's own animation.
		List<AnimationItem> animationItems = new ArrayList<AnimationItem>(1);

		animationItems.add(new AnimationItem(slider,
				getOpenTranslateAnimation()));

		AnimationsChain animationChain = new AnimationsChain(animationItems,
				new Animation.AnimationListener() {

					@Override
					public void onAnimationStart(Animation animation) {
						// Makes the slider visible as the slide-in begins, so it is not hidden
						// while it moves into place.
						handlerWrapper.post(new Runnable() {
							@Override
							public void run() {
								slider.setVisibility(View.VISIBLE);
							}
						});
						// The adapter is optional; with null only the visibility change happens.
						if (adapter != null) {
							adapter.onAnimationStart(animation);
						}
					}

					@Override
					public void onAnimationRepeat(Animation animation) {

					}

					@Override
					public void onAnimationEnd(Animation animation) {
						if (adapter != null) {
							adapter.onAnimationEnd(animation);
						}
					}
				});

		return animationChain;
	}

	/**
	 * Mirror of the open chain, except that visibility is handled at the end of the animation
	 * instead of the start.
	 */
	protected AnimationsChain getSlidingCloseAnimationChain(
			final View slider, final AnimationEndAdapter adapter) {
		List<AnimationItem> animationItems = new ArrayList<AnimationItem>(1);

		animationItems.add(new AnimationItem(slider,
				getCloseTranslateAnimation()));

		AnimationsChain animationChain = new AnimationsChain(animationItems,
				new Animation.AnimationListener() {

					@Override
					public void onAnimationStart(Animation animation) {
						if (adapter != null) {
							adapter.onAnimationStart(animation);
						}
					}

					@Override
					public void onAnimationRepeat(Animation animation) {

					}

					@Override
					public void onAnimationEnd(Animation animation) {
						// The slider is set to GONE only after the slide-out ends, so it stays
						// visible for the whole animation and then frees its layout space.
						handlerWrapper.post(new Runnable() {
							@Override
							public void run() {
								slider.setVisibility(View.GONE);
							}
						});
						if (adapter != null) {
							adapter.onAnimationEnd(animation);
						}
					}
				});

		return animationChain;
	}

}
