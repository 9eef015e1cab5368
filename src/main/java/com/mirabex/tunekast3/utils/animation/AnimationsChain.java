/*
 * Wires a list of animation items so that each one starts the next when it ends, with the last one
 * reporting to the given listener; startAnimation runs only the first item.
 */
package com.mirabex.tunekast3.utils.animation;

import android.view.animation.Animation.AnimationListener;

import java.util.List;

public class AnimationsChain {

	private List<AnimationItem> items;

	public AnimationsChain(List<AnimationItem> items, AnimationListener lastAnimationListener) {
		this.items = items;

		// An empty list makes TAIL -1: the loop is skipped and items.get(-1) throws. A single item
		// gets only the final listener.
		final int TAIL = items.size() - 1;

		for(int i = 0;i < TAIL;i++){
			items.get(i).createAnimationListener(items.get(i+1));
		}

		// The last item gets the final listener directly, so any prevListener stored on that item
		// is not called.
		items.get(TAIL).setAnimationListener(lastAnimationListener);
	}

	public void startAnimation() {
		items.get(0).startAnimation();
	}
}
