/*
 * Holds no state of its own; each method receives the model it works on. load reports through a
 * DataCallback rather than a return value.
 */
package com.mirabex.tunekast3.polling;

import com.mirabex.tunekast3.utils.DataCallback;

/**
 * What PollingController needs to know about a polled model: where and how often to load it, how
 * to load it, whether a new value differs from the old one and what must be loaded before it is
 * shown.
 */
public interface ModelAdapter<T> {

	/**
	 * Polling interval in ms for the current model (which may be null before the first load).
	 */
	public int getPollingTime(T model);

	public String getPollingUrl(T model);

	/**
	 * Asynchronous: the result or the failure arrives later through exactly one of the callback's
	 * methods.
	 */
	public void load(String url, int caseOfLoading, DataCallback<T> callback);

	public boolean isUpdated(T oldValue, T newValue);

	/**
	 * Runs onLoad when everything the new model needs (images and the like) is loaded.
	 */
	public void loadAdditionalContent(T model, int caseOfLoading, Runnable onLoad);

}
