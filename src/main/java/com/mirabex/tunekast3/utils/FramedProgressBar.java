/*
 * Draws count copies of one drawable in a horizontal row, and the item at index current uses a
 * separate drawable that may differ in size. Setters only store values, and only setCurrent calls
 * invalidate, so other changes show on the next redraw. Placement follows the horizontal and
 * vertical parts of drawGravity and defaults to top-left.
 */
package com.mirabex.tunekast3.utils;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;

public class FramedProgressBar extends View {
	private Drawable progressDrawable;
	private Drawable currDrawable;
	private int count;
	private int current;
	private int drawGravity;
	private int drawXPadding;

	public FramedProgressBar(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}
	public FramedProgressBar(Context context, AttributeSet attrs) { super(context, attrs); }
	public FramedProgressBar(Context context) { super(context); }

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		
		if (progressDrawable == null) {
			return;
		}
		if (this.count == 0) {
			return;
		}
		// With no current drawable set, the plain one is reused and kept in the field.
		if (this.currDrawable == null) {
			this.currDrawable = this.progressDrawable;
		}
		Drawable currD = currDrawable;
		int pDW = progressDrawable.getIntrinsicWidth();
		int pDH = progressDrawable.getIntrinsicHeight();
		int cDW = currD.getIntrinsicWidth();
		int cDH = currD.getIntrinsicHeight();
		
		int startX = 0,startY = 0;
		if ((drawGravity & Gravity.HORIZONTAL_GRAVITY_MASK) == Gravity.RIGHT) {
			// Row width is count-1 ordinary items each with its padding, plus the current item and
			// padding at both ends. With count 3, pDW 10, cDW 20 and padding 4 this is 2*14+8+20 =
			// 56, so right gravity in a 100-pixel view starts at 44.
			int allSize = (count-1)*(drawXPadding+pDW) + drawXPadding * 2 + cDW;
			startX = getWidth() - allSize;
		} else if ((drawGravity & Gravity.HORIZONTAL_GRAVITY_MASK) == Gravity.CENTER_HORIZONTAL) {
			int allSize = (count-1)*(drawXPadding+pDW) + drawXPadding * 2 + cDW;
			startX = (getWidth() - allSize) / 2;
		}

		if ((drawGravity & Gravity.VERTICAL_GRAVITY_MASK) == Gravity.BOTTOM) {
			// Uses the taller of the two drawables; every item shares startY, so items are
			// top-aligned.
			int h = Math.max(cDH, pDH);
			startY = (getHeight() - h);
		} else if ((drawGravity & Gravity.VERTICAL_GRAVITY_MASK) == Gravity.CENTER_VERTICAL) {
			int h = Math.max(cDH, pDH);
			startY = (getHeight() - h) / 2;
		}

		for(int i = 0;i < count;i++) {
			int x;
			if (i == current) {
				x = startX + drawXPadding + (drawXPadding+pDW) * i;
				currD.setBounds(x, startY, x+cDW, startY+cDH);
				currD.draw(canvas);
			} else {
				// Items before current keep the plain stride; items after it are shifted by cDW
				// instead of pDW. With the numbers above and current 0, item 1 sits at
				// startX+4+(4+20) = startX+28.
				if (i < current) {
					x = startX + drawXPadding + (drawXPadding+pDW) * i;
				} else {
					// frames after the current one are shifted by the current frame's width
					x = startX + drawXPadding;
					int offset;
					if (i==0) {
						offset = (i) *(drawXPadding+pDW) + (drawXPadding + cDW);
					} else {
						offset = (i-1)*(drawXPadding+pDW) + (drawXPadding + cDW);
					} 
					x += offset;
				}
				
				progressDrawable.setBounds(x, startY, x+pDW, startY+pDH);
				progressDrawable.draw(canvas);
			}
		}
	}
	public Drawable getProgressDrawable() {
		return progressDrawable;
	}
	public void setProgressDrawable(Drawable progressDrawable) {
		this.progressDrawable = progressDrawable;
	}
	public Drawable getCurrDrawable() {
		return currDrawable;
	}
	public void setCurrDrawable(Drawable currDrawable) {
		this.currDrawable = currDrawable;
	}
	public int getCount() {
		return count;
	}
	public void setCount(int count) {
		this.count = count;
	}
	public int getCurrent() {
		return current;
	}
	public void setCurrent(int current) {
		this.current = current;
		invalidate();
	}
	public int getDrawGravity() {
		return drawGravity;
	}
	public void setDrawGravity(int drawGravity) {
		this.drawGravity = drawGravity;
	}
	public int getDrawXPadding() {
		return drawXPadding;
	}
	public void setDrawXPadding(int drawXPadding) {
		this.drawXPadding = drawXPadding;
	}
	
}
