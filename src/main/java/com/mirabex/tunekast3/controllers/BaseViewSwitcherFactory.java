/*
 * Tracks which page a view switcher shows and builds each page by delegating to createPage, which
 * a subclass supplies through the implemented interface. Next and previous both wrap, whatever the
 * repeat flag holds. For example, with pageQuantity 3, getNextPage from page 2 returns page 0, and
 * getPreviousPage from page 0 returns page 2.
 */
package com.mirabex.tunekast3.controllers;

import android.content.Context;
import android.view.View;

public abstract class BaseViewSwitcherFactory implements ViewSwitcherFactoryInterface {
	
	protected Context context;
	protected int parentHeight;
	protected int parentWidth;
	protected int pageNumber;
	protected int currentPageNumber;
	protected boolean repeat;
	protected int pageQuantity;
	
	@Override
	public View getFirstPage() {
		currentPageNumber = 0;
		return createPage(0);
	}

	@Override
	public View getLastPage() {
		currentPageNumber = pageQuantity - 1;
		return createPage( pageQuantity - 1);
	}

	@Override
	public int getCurrentPageNumber() {
		return currentPageNumber;
	}

	@Override
	public int getPageQuantity() {
		return pageQuantity;
	}

	@Override
	public boolean isRepeat() {
		return repeat;
	}

	@Override
	public void setRepeat(boolean repeat) {
		this.repeat = repeat;
	}

	@Override
	public void setParentHeight(int height) {
		this.parentHeight = height;
	}

	@Override
	public void setParentWidth(int width) {
		this.parentWidth = width;
	}

	/**
	 * Increments currentPageNumber before createPage runs, so the subclass can read
	 * getCurrentPageNumber and get the page being built; when pageQuantity is 0 this branch still
	 * builds page 0.
	 */
	@Override
	public View getNextPage() {
		View result = new View(context);
		if (currentPageNumber < pageQuantity - 1) {
			result = createPage(++currentPageNumber);
		} else {
			// wrap around to the first page
			currentPageNumber = 0;
			result = createPage(0);
		}

		return result;
	}

	@Override
	public View getPreviousPage() {
		View result = null;
		
		if (currentPageNumber > 0) {
			result = createPage(--currentPageNumber);
		} else {
			// wrap around to the last page
			currentPageNumber = pageQuantity - 1;
			result = createPage(pageQuantity - 1);
		}

		return result;
	}
	
}
