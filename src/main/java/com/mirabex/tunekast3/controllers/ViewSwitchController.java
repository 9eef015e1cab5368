/*
 * Shows pages produced by a BaseViewSwitcherFactory inside a ViewSwitcher and turns horizontal
 * flings into moves to the next or previous page, wrapping past either end only when the factory's
 * repeat flag is set. Each swap adds the new page to the switcher, attaches the same touch handler
 * to it and animates it in. When the in-animation ends, the old page is removed and the progress
 * bar moves to the current page. One of the initilize methods must run before any gesture can be
 * handled, because the first page and its touch listener are created there. clean removes all
 * pages.
 */
package com.mirabex.tunekast3.controllers;

import android.content.Context;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ViewSwitcher;

import com.mirabex.tunekast3.R;
import com.mirabex.tunekast3.utils.FramedProgressBar;
import com.mirabex.tunekast3.utils.HandlerWrapper;
import com.axhive.logging.LogFactory;

public class ViewSwitchController {
	private Context context;
	private FramedProgressBar framedProgressBar;
	private BaseViewSwitcherFactory pageCreater;
	private ViewSwitcher mainView;
	private Animation leftOutAnimation;
	private Animation leftInAnimation;
	private Animation rightInAnimation;
	private Animation rightOutAnimation;
	private GestureDetector gestureScaner;
	private View pageWithButtons;
	/**
	 * Set to true when a swap starts and cleared only in onEndInAnimation; while it is true,
	 * touches skip the gesture detector, so a second fling cannot start a swap mid-animation.
	 */
	private boolean lockSlider = false;
	/**
	 * The page that was visible when the last swap began; it is removed after the in-animation, so
	 * the switcher does not gain one child per swipe.
	 */
	private View viewForRemove;

	public BaseViewSwitcherFactory getPageCreater() {
		return pageCreater;
	}

	/**
	 * The out-animations have empty listeners; all end-of-swap cleanup hangs on the in-animations.
	 */
	private Animation getLeftOutAnimation() {
		if (leftOutAnimation == null) {
			leftOutAnimation = AnimationUtils.loadAnimation(context, R.anim.slide_left_out);
			leftOutAnimation.setAnimationListener(new Animation.AnimationListener() {
				@Override
				public void onAnimationStart(Animation animation) {}

				@Override
				public void onAnimationRepeat(Animation animation) {}

				@Override
				public void onAnimationEnd(Animation animation) {
				}
			});
		}
		return leftOutAnimation;
	}

	private Animation getLeftInAnimation() {
		if (leftInAnimation == null) {
			leftInAnimation = AnimationUtils.loadAnimation(context, R.anim.slide_left_in);
			leftInAnimation.setAnimationListener(new Animation.AnimationListener() {
				@Override
				public void onAnimationStart(Animation animation) {}

				@Override
				public void onAnimationRepeat(Animation animation) {}

				@Override
				public void onAnimationEnd(Animation animation) {
					onEndInAnimation();
				}
			});
		}
		return leftInAnimation;
	}

	/**
	 * Runs at the end of either in-animation. Both animations are cleared and the next swap sets
	 * them again; the progress bar takes the factory's page number after getNextPage,
	 * getPreviousPage, getFirstPage or getLastPage has moved it.
	 */
	private void onEndInAnimation() {
		lockSlider = false;
		mainView.setInAnimation(null);
		mainView.setOutAnimation(null);
		mainView.removeView(viewForRemove);
		if (framedProgressBar != null) {
			framedProgressBar.setCurrent(pageCreater.getCurrentPageNumber());
		}
	}

	private Animation getRightInAnimation() {
		if (rightInAnimation == null) {
			rightInAnimation = AnimationUtils.loadAnimation(context, R.anim.slide_right_in);
			rightInAnimation.setAnimationListener(new Animation.AnimationListener() {
				@Override
				public void onAnimationStart(Animation animation) {}

				@Override
				public void onAnimationRepeat(Animation animation) {}

				@Override
				public void onAnimationEnd(Animation animation) {
					onEndInAnimation();
				}
			});
		}
		return rightInAnimation;
	}

	private Animation getRightOutAnimation() {
		if (rightOutAnimation == null) {
			rightOutAnimation = AnimationUtils.loadAnimation(context, R.anim.slide_right_out);
			rightOutAnimation.setAnimationListener(new Animation.AnimationListener() {
				@Override
				public void onAnimationStart(Animation animation) {}

				@Override
				public void onAnimationRepeat(Animation animation) {}

				@Override
				public void onAnimationEnd(Animation animation) {
				}
			});
		}
		return rightOutAnimation;
	}

	/**
	 * @param context - контекст
	 * @param factory - фабрика
	 * @param repeat - зацикленый контрол или нет
	 */
	public ViewSwitchController(Context context, ViewSwitcher viewSwitcher, HandlerWrapper handlerWrapper,
								FramedProgressBar framedProgressBar, BaseViewSwitcherFactory factory,
								boolean repeat) {
		this.context = context;
		LogFactory.get().i(ViewSwitchController.class, "CurrentMasterController constructor. Context setted.");
		this.framedProgressBar = framedProgressBar;
		LogFactory.get().i(ViewSwitchController.class, "CurrentMasterController constructor. Progress bar setted.");
		pageCreater = factory;
		LogFactory.get().i(ViewSwitchController.class, "CurrentMasterController constructor. Factory setted.");
		mainView = viewSwitcher;
		LogFactory.get().i(ViewSwitchController.class, "CurrentMasterController constructor. ViewSwitcher setted.");
		initializeGestureScaner();
		LogFactory.get().i(ViewSwitchController.class, "CurrentMasterController constructor. Gesture scanner initialized.");
		pageCreater.setRepeat(repeat);
		LogFactory.get().i(ViewSwitchController.class, "CurrentMasterController constructor. Repeater setted.");
	}

	/**
	 * Creates page 0, adds it and wires its touch handler; the progress bar gets one slot more
	 * than the factory's page quantity.
	 */
	public void initilize() {
		pageWithButtons = pageCreater.createPage(0);
		mainView.addView(pageWithButtons);
		initControlLayout(pageWithButtons);
		if (framedProgressBar != null) {
			framedProgressBar.setCount(pageCreater.getPageQuantity() + 1);
		}
	}

	/**
	 * Same setup as initilize(), then fades the switcher in over 1000 ms and runs runnable when
	 * the fade ends, so runnable must not be null.
	 */
	public void initilize(final Runnable runnable) {
		pageWithButtons = pageCreater.createPage(0);
		mainView.addView(pageWithButtons);
		initControlLayout(pageWithButtons);
		if (framedProgressBar != null) {
			framedProgressBar.setCount(pageCreater.getPageQuantity() + 1);
		}
		Animation animation = new AlphaAnimation(0.0f, 1.0f);
		animation.setDuration(1000);
		animation.setAnimationListener(new Animation.AnimationListener() {
			@Override
			public void onAnimationStart(Animation animation) {}

			@Override
			public void onAnimationRepeat(Animation animation) {}

			@Override
			public void onAnimationEnd(Animation animation) {
				runnable.run();
			}
		});
		mainView.startAnimation(animation);
	}

	/**
	 * Each page gets its own listener; while the slider is locked it returns true, so touches are
	 * consumed but ignored.
	 */
	private void initControlLayout(View view){
		view.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				boolean rez = true;
				if (!lockSlider) {
					// The factory gets the page size on every touch, before the detector can call
					// checkClick or a swap.
					pageCreater.setParentHeight(v.getHeight());
					pageCreater.setParentWidth(v.getWidth());
					rez = gestureScaner.onTouchEvent(event);
				}
				return rez;
			}
		});
	}

	private void initializeGestureScaner() {
		gestureScaner = new GestureDetector(context, new GestureDetector.OnGestureListener() {
			public boolean onSingleTapUp(MotionEvent e) {
				// одиночный тап передаётся фабрике страниц для проверки нажатия
				pageCreater.checkClick(e);
				return true;
			}

			public void onShowPress(MotionEvent e) {
			}

			// Scrolls are not consumed; only the final fling moves pages.
			public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
				return false;
			}

			public void onLongPress(MotionEvent e) {
			}

			// Only the sign of velocityX matters: any fling with positive velocity (finger moving
			// right) goes back, and zero or negative goes forward, however slow.
			public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
				if (velocityX > 0) {
					swapLeft();
				} else {
					swapRight();
				}
				return true;
			}

			// Returning true from onDown lets the detector keep tracking the gesture so onFling
			// and onSingleTapUp can fire.
			public boolean onDown(MotionEvent e) {
				return true;
			}
		});
	}

	/**
	 * With 3 pages, numbers 0 and 1 advance to the next page; at 2 the first page is shown only if
	 * repeat is set, otherwise nothing happens and lockSlider stays false.
	 */
	private void swapRight() {
		// Recorded before the branch, so a swap that does not happen leaves a stale value that the
		// next swap overwrites.
		viewForRemove = mainView.getCurrentView();
		if (pageCreater.getCurrentPageNumber() < pageCreater.getPageQuantity() - 1) {
			// если в группе есть ещё страницы, показываем следующую
			lockSlider = true;
			mainView.setInAnimation(getRightInAnimation());
			mainView.setOutAnimation(getRightOutAnimation());
			View page = pageCreater.getNextPage();
			mainView.addView(page);
			initControlLayout(page);
			mainView.showNext();
		} else {
			if (pageCreater.isRepeat()) { // если репитер не зациклен не показываем
				lockSlider = true;
				mainView.setInAnimation(getRightInAnimation());
				mainView.setOutAnimation(getRightOutAnimation());
				View page = pageCreater.getFirstPage();
				mainView.addView(page);
				initControlLayout(page);
				mainView.showNext();
			}
		}
	}

	/**
	 * Mirror of swapRight: from page 0 the last page is shown only when repeat is set.
	 */
	private void swapLeft() {
		viewForRemove = mainView.getCurrentView();
		if (pageCreater.getCurrentPageNumber() > 0) {
			// если в группе есть предыдущие страницы, показываем предыдущую
			lockSlider = true;
			mainView.setInAnimation(getLeftInAnimation());
			mainView.setOutAnimation(getLeftOutAnimation());
			View page = pageCreater.getPreviousPage();
			mainView.addView(page);
			initControlLayout(page);
			mainView.showPrevious();
		} else {
			if (pageCreater.isRepeat()) { // если репитер не зациклен не показываем
				lockSlider = true;
				mainView.setInAnimation(getLeftInAnimation());
				mainView.setOutAnimation(getLeftOutAnimation());
				View page = pageCreater.getLastPage();
				mainView.addView(page);
				initControlLayout(page);
				mainView.showPrevious();
			}
		}
	}

	/**
	 * Fades the switcher out over 1000 ms, then removes every page and runs runnable; when
	 * mainView is null nothing happens and runnable is never run.
	 */
	public void clean(final Runnable runnable) {
		if (mainView != null) {
			Animation animation = new AlphaAnimation(1.0f, 0.0f);
			animation.setDuration(1000);
			animation.setAnimationListener(new Animation.AnimationListener() {
				@Override
				public void onAnimationStart(Animation animation) {}

				@Override
				public void onAnimationRepeat(Animation animation) {}

				@Override
				public void onAnimationEnd(Animation animation) {
					mainView.removeAllViews();
					runnable.run();
				}
			});
			mainView.startAnimation(animation);
		}
	}

	/**
	 * Removes all pages at once, with no animation and no callback.
	 */
	public void clean() {
		if (mainView != null) {
			mainView.removeAllViews();
		}
	}
}
