/*
 * Pairs a view with the animation to run on it and an optional listener. createAnimationListener
 * links this item to another one: when this animation ends, the stored listener is told first, and
 * then the next item's animation starts on its own view.
 */
package com.mirabex.tunekast3.utils.animation;

import android.view.View;
import android.view.animation.Animation;
import android.view.animation.Animation.AnimationListener;

public class AnimationItem {

	private View view;
	private Animation animation;
	private AnimationListener prevListener;

	/**
	 * Inner rather than static, so each instance also keeps a reference to the enclosing item.
	 */
	public final class StartNextAnimationListener extends AnimationEndAdapter {
		private AnimationItem nextItem;
		private AnimationListener prevListener;

		public StartNextAnimationListener(AnimationItem next){
			this(next, null);
		}

		public StartNextAnimationListener(AnimationItem next,
				AnimationListener prevListener) {
			this.prevListener = prevListener;
			this.nextItem = next;
		}

		/**
		 * Only the end event reaches the wrapped listener; its start and repeat callbacks are
		 * never forwarded, because this class inherits the no-op versions.
		 */
		public void onAnimationEnd(Animation animation) {
			if (prevListener != null)
				prevListener.onAnimationEnd(animation);
			nextItem.startAnimation();
		}
	}

	public AnimationItem(View view, Animation animation, AnimationListener prevListener) {
		this.view = view;
		this.animation = animation;
		this.prevListener = prevListener;
	}

	public AnimationItem(View view, Animation animation) {
		this(view, animation, null);
	}

	/**
	 * This replaces whatever listener the animation had, including a chaining one; the stored
	 * prevListener is not wrapped here.
	 */
	public void setAnimationListener(AnimationListener listener) {
		animation.setAnimationListener(listener);
	}

	public void startAnimation() {
		view.startAnimation(animation);
	}

	/**
	 * A null next item is accepted here but throws when this animation ends.
	 */
	public void createAnimationListener(AnimationItem next) {
		animation.setAnimationListener(new StartNextAnimationListener(next,
				prevListener));
	}
}
