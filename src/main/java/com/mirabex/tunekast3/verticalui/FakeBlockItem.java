/*
 * A filler block of the fake type that renders a plain white, full-width view whose height is
 * taken from setHeight.
 */
package com.mirabex.tunekast3.verticalui;

import android.graphics.Color;
import android.widget.AbsListView;

public class FakeBlockItem extends BlockItem {
	
	/**
	 * Used as the view's layout height; 0 until setHeight is called.
	 */
	private int height;

	public FakeBlockItem() {
	}

	@Override
	public int getType() {
		return BlockTypes.TYPE_FAKE;
	}

	@Override
	public VerticalItemView createView(VerticalViewFactory viewFactory, BlockLine position) {
		VerticalItemView view = new VerticalItemView(context);
		view.setBackgroundColor(Color.WHITE);
		// Height is read when the view is created, so a later setHeight does not resize an
		// existing view.
		AbsListView.LayoutParams params = new AbsListView.LayoutParams(AbsListView.LayoutParams.MATCH_PARENT, getHeight());
		view.setLayoutParams(params);
		view.initialize();
		return view;
	}

	public int getHeight() {
		return height;
	}

	public void setHeight(int height) {
		this.height = height;
	}
}
