/*
 * Declares two no-argument callbacks, onGoBackground and onGoForaground, for implementers.
 */
package com.mirabex.tunekast3.utils;

public interface Collapsible
{
	public void onGoBackground();
	public void onGoForaground();
}
