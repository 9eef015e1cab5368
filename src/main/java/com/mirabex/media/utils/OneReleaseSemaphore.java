/*
 * Wraps a Semaphore limited to 0 or 1 permits whose release never raises the count above one.
 * release first takes the permit if one is free, then gives one back, so repeated releases leave
 * exactly one permit.
 */
package com.mirabex.media.utils;

import java.security.InvalidParameterException;
import java.util.concurrent.Semaphore;
import java.util.concurrent.TimeUnit;

public class OneReleaseSemaphore {
	
	Semaphore semaphore;

	public OneReleaseSemaphore(int permits) {
		if (permits > 1 || permits < 0) {
			throw new InvalidParameterException("current implementation supports only 1 or 0 as parameter");
		}
		semaphore = new Semaphore(permits);
	}

	public void acquire() throws InterruptedException {
		semaphore.acquire();
	}

	public boolean tryAcquire() {
		return semaphore.tryAcquire();
	}

	public boolean tryAcquire(long timeout, TimeUnit unit) throws InterruptedException {
		return semaphore.tryAcquire(timeout, unit);
	}

	/**
	 * Synchronized so two concurrent releases can't both find no permit and together leave two.
	 */
	public synchronized void release() {
		semaphore.tryAcquire();
		semaphore.release();
	}

}
