/*
 * Methods a page source offers its switcher: building a page by number, stepping through pages,
 * page count, a repeat flag, parent size and tap handling.
 */
package com.mirabex.tunekast3.controllers;

import android.view.MotionEvent;
import android.view.View;

/**
 * Page source for ViewSwitchController: builds pages by number and keeps the page cursor.
 */
public interface ViewSwitcherFactoryInterface {

	View createPage(int pageNo);

	View getFirstPage();

	View getLastPage();

	View getNextPage();

	View getPreviousPage();

	int getCurrentPageNumber();

	int getPageQuantity();

	void setPageQuantity(int pageQuantity);

	boolean isRepeat();

	void setRepeat(boolean repeat);

	void setParentHeight(int height);

	void setParentWidth(int width);

	/**
	 * Gets the raw touch event; MainMenuFactory turns its coordinates into a grid cell.
	 */
	void checkClick(MotionEvent event);
}
