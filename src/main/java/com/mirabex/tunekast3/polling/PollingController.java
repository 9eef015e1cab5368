/*
 * Runs a generic poll loop. A fixed-rate timer ticks every 2 s and drives a small state machine:
 * WAITING counts the interval down, then a load goes through the ModelAdapter. The adapter decides
 * whether the response is new, and a new response gets its additional content and is handed to the
 * UIAdapter before the state returns to WAITING. A version counter, bumped by every load, setModel
 * and finish, lets callbacks discard results of superseded requests. State and countdown are plain
 * fields written from the timer thread and from the callbacks.
 */
package com.mirabex.tunekast3.polling;

import com.mirabex.tunekast3.utils.DataCallback;
import com.axhive.logging.LogFactory;

import java.net.SocketTimeoutException;
import java.util.Timer;
import java.util.TimerTask;

public class PollingController<T> {

	// state
	private static final int WAITING							= 10001;
	private static final int LOADING							= 10002;
	/**
	 * UPDATING marks a load in flight. The switch has no case for it, so ticks do nothing and
	 * timed loads cannot overlap.
	 */
	private static final int UPDATING							= 10003;
	private static final int LOADING_BY_TIME					= 10004;
	/**
	 * Intervals below this, including 0 and negatives, become Integer.MAX_VALUE, which in effect
	 * turns off timed loads.
	 */
	private static final int MIN_POLLING_TIME					= 1000;
	
	public static final int REASON_TIMEOUT						= 1;
	public static final int REASON_FORCE						= 2;
	
	/**
	 * Call setModel method instead of change this field direct.
	 */
	private T model;
	
	private ModelAdapter<T> modelAdapter;
	
	private UIAdapter<T> uiAdapter;
	
	/**
	 * Both the tick period and the amount subtracted from the countdown on each tick.
	 */
	private static final int TIMER_STEP							= 2000;
	
	/**
	 * While set, every tick forces LOADING whatever the current state. The flag is cleared once
	 * the forced load is issued.
	 */
	protected boolean forceRefreshOnStart;
	
	private int timer;
	
	private int state;
	
	private Timer mainTimer;

	private boolean isStarted = false;
	
	private int modelVersionCounter = 0;
	
	public void start(ModelAdapter<T> modelAdapter, UIAdapter<T> uiAdapter, boolean forceRefreshOnStart) {
		LogFactory.get().i(PollingController.class, "Start polling");
		// A second start while running is ignored and the adapters stay unchanged.
		if (!isStarted) {
    		LogFactory.get().i(PollingController.class, "Start polling yes, started");
    		this.forceRefreshOnStart = forceRefreshOnStart;
    		this.modelAdapter = modelAdapter;
    		this.uiAdapter = uiAdapter;
    		this.mainTimer = new Timer("PollingTimer");
    		// The interval is read from the current model only here. Later resets read
    		// getPollingTime again. The first tick comes after 2000 ms.
    		this.mainTimer.scheduleAtFixedRate(createTimerTask(modelAdapter.getPollingTime(model)), TIMER_STEP, TIMER_STEP);
    		this.isStarted = true;
		}
	}	
	
	public void finish() {
		LogFactory.get().i(PollingController.class, "Finish poolong");
		if (mainTimer != null){
			mainTimer.cancel();
			mainTimer = null;
		}
		// Bumping the version makes any response still in flight count as stale.
		increaseModelVersion();
		this.isStarted = false;
	}
	
	private TimerTask createTimerTask(int polling) {
		this.state = PollingController.WAITING;
		// Example: 5000 ms counts down to 3000, 1000 and then -1000 at the third tick (6 s), which
		// sets LOADING_BY_TIME. The load then runs on the fourth tick (8 s).
		this.timer = polling < MIN_POLLING_TIME ? Integer.MAX_VALUE : polling; 
		
		return new TimerTask() {
			@Override
			public void run() {
				if (PollingController.this.forceRefreshOnStart) {
					LogFactory.get().i(PollingController.class, "timer task: fource frerash");
					state = PollingController.LOADING;
				}
				
				switch (state) {
				case PollingController.LOADING:
					// UPDATING is set before the load, so ticks stay idle until a callback sets
					// WAITING again.
					PollingController.this.state = PollingController.UPDATING;
					loadContentAndUpdateUI(REASON_FORCE);
					if (PollingController.this.forceRefreshOnStart) {
						PollingController.this.forceRefreshOnStart = false;
					}
					break;
					
				case PollingController.LOADING_BY_TIME:
					PollingController.this.state = PollingController.UPDATING;
					loadContentAndUpdateUI(REASON_TIMEOUT);
					if (PollingController.this.forceRefreshOnStart) {
						PollingController.this.forceRefreshOnStart = false;
					}
					break;
					
				case PollingController.WAITING:
					PollingController.this.timer -= TIMER_STEP;
					if (PollingController.this.timer <= 0) {
						PollingController.this.state = PollingController.LOADING_BY_TIME;
					}
					break;
				}
			}
		};
	}
	
	protected void loadContentAndUpdateUI(final int caseOfLoading) {
		LogFactory.get().i(PollingController.class, "loadNavigation");
		// Any later load, setModel or finish raises the counter and makes this request's result
		// stale.
		final int modelVersion = PollingController.this.increaseModelVersion();
		this.modelAdapter.load(this.modelAdapter.getPollingUrl(model), caseOfLoading, new DataCallback<T>() {
			
			@Override
			public void onTimeout(SocketTimeoutException exception) {
				LogFactory.get().i(PollingController.class, "loadNavigation: onTimeout " + exception);
				PollingController.this.state = PollingController.WAITING;
				// On a timeout the model is kept and the countdown restarts.
				PollingController.this.timer = PollingController.this.modelAdapter.getPollingTime(PollingController.this.model) < MIN_POLLING_TIME ? Integer.MAX_VALUE : PollingController.this.modelAdapter.getPollingTime(PollingController.this.model);
			}
			
			@Override
			public void onReady(final T response) {
				LogFactory.get().i(PollingController.class, "loadNavigation: onReady");
				
				// A stale response is dropped and the state returns to WAITING, so the timer
				// keeps polling.
				if (modelVersion == PollingController.this.getModelVersionCounter()) {
					// An unchanged response leaves the old model in place.
					if (PollingController.this.modelAdapter.isUpdated(PollingController.this.model, response)) {
						PollingController.this.model = response;
						PollingController.this.modelAdapter.loadAdditionalContent(response, caseOfLoading, new Runnable() {
							
							@Override
							public void run() {
								LogFactory.get().i(PollingController.class, "loadNavigation: additional loaded.");
								// Checked again because additional loading may finish after
								// another load or setModel.
								if (modelVersion == PollingController.this.getModelVersionCounter()) {
									// The state returns to WAITING only when the UI adapter calls
									// back. Without that call, it stays UPDATING and timed loads
									// stop until a forced refresh.
									PollingController.this.uiAdapter.updateUI(PollingController.this.model, new Runnable() {
										
										@Override
										public void run() {
											PollingController.this.state = PollingController.WAITING;
											PollingController.this.timer = PollingController.this.modelAdapter.getPollingTime(PollingController.this.model) < MIN_POLLING_TIME ? Integer.MAX_VALUE : PollingController.this.modelAdapter.getPollingTime(PollingController.this.model);
										}
									});
								} else {
									PollingController.this.state = PollingController.WAITING;
									PollingController.this.timer = PollingController.this.modelAdapter.getPollingTime(PollingController.this.model) < MIN_POLLING_TIME ? Integer.MAX_VALUE : PollingController.this.modelAdapter.getPollingTime(PollingController.this.model);
								}
							}
						});
					} else {
						PollingController.this.state = PollingController.WAITING;
						PollingController.this.timer = PollingController.this.modelAdapter.getPollingTime(PollingController.this.model) < MIN_POLLING_TIME ? Integer.MAX_VALUE : PollingController.this.modelAdapter.getPollingTime(PollingController.this.model);
					}
				} else {
					PollingController.this.state = PollingController.WAITING;
					PollingController.this.timer = PollingController.this.modelAdapter.getPollingTime(PollingController.this.model) < MIN_POLLING_TIME ? Integer.MAX_VALUE : PollingController.this.modelAdapter.getPollingTime(PollingController.this.model);
				}
			}
			
			@Override
			public void onError(Exception exception) {
				LogFactory.get().i(PollingController.class, "loadNavigation: onError = " + exception);
				PollingController.this.state = PollingController.WAITING;
				PollingController.this.timer = PollingController.this.modelAdapter.getPollingTime(PollingController.this.model) < MIN_POLLING_TIME ? Integer.MAX_VALUE : PollingController.this.modelAdapter.getPollingTime(PollingController.this.model);
			}
		});
	}
	
	/**
	 * Synchronized because the timer thread and the callback threads both read and bump the
	 * counter.
	 */
	public synchronized int getModelVersionCounter() {
		return modelVersionCounter;
	}

	private synchronized int increaseModelVersion() {
		modelVersionCounter++;
		return modelVersionCounter;
	}

	public T getModel() {
		return model;
	}

	public void setModel(T model) {
		increaseModelVersion();
		this.model = model;
	}
}
