/*
 * Every path through updateUI, including a failure to show, must still run onUpdated.
 */
package com.mirabex.tunekast3.polling;

/**
 * Shows a newly loaded model. The callback must run once the UI is updated, since the polling
 * controller waits for it before it counts down to the next load.
 */
public interface UIAdapter<T> {

	public void updateUI(T model, Runnable onUpdated);

}
