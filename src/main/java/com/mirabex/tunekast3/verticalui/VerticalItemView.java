/*
 * A RelativeLayout used as the base for vertical list item views, holding the BlockLine it shows
 * along with a style and a requested size. The injected controller stays null until initialize is
 * called.
 */
package com.mirabex.tunekast3.verticalui;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;

import com.google.inject.Inject;

import roboguice.RoboGuice;

public class VerticalItemView extends RelativeLayout {
		
	@Inject
	protected VerticalUiController controller;
	
	protected BlockLine data;
	private int viewStyle;
	private int viewWidth;
	private int viewHeight;
	
	public VerticalItemView(Context context) {
		super(context);
	}

	public VerticalItemView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	public VerticalItemView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	/**
	 * Changes the view's existing layout params in place, so layout params must already be set or
	 * this throws.
	 */
	public void setSize(int viewWidth, int viewHeight) {
		this.viewWidth = viewWidth;
		this.viewHeight = viewHeight;
		
		ViewGroup.LayoutParams lp = getLayoutParams();
		lp.width = viewWidth;
		lp.height = viewHeight;
	}
	
	public int getViewStyle() {
		return viewStyle;
	}

	public void setViewStyle(int viewStyle) {
		this.viewStyle = viewStyle;
	}

	public int getViewWidth() {
		return viewWidth;
	}
	
	public int getViewHeight() {
		return viewHeight;
	}
	
	public void setData(BlockLine element) {
		this.data = element;
	}

	public void initialize() {
		RoboGuice.injectMembers(getContext(), this);
	}

	/**
	 * Recursive dump of a view tree, for example "LinearLayout = [TextView, ImageView,  ]", with
	 * nested groups expanded inline.
	 */
	public static String logViewTypes(ViewGroup view) {
		StringBuilder result = new StringBuilder();

		if (view == null) {
			result.append("view is null");
		} else {
			result.append(view.getClass().getSimpleName() + " = [");
			for (int i = 0; i < view.getChildCount(); i++) {
				View v = view.getChildAt(i);

				if (v instanceof ViewGroup) {
					result.append(logViewTypes((ViewGroup) v));
					result.append(", ");
				} else {
					result.append(v.getClass().getSimpleName() + ", ");
				}
			}
			result.append(" ]");
		}

		return result.toString();
	}
	
	public void clearBlockData() {
		data = null;
	}
	
}
