/*
 * Throttles reads from the network stream to imitate a poor connection. Each read call delivers at
 * most MAX_BYTES_PER_SECONDS bytes, and in about a fifth of calls it uses a random lower rate
 * between 256 and 512. Bytes fetched but not yet handed out stay in internalBuffer, with used
 * marking the next byte to give. Later calls drain that buffer before the superclass is read
 * again. After copying, the thread sleeps for the time the delivered bytes would take at the
 * chosen rate.
 */
package com.mirabex.media.utils;

import android.util.Log;

import java.io.IOException;
import java.util.Arrays;

public class BadInternetSimulatorStreamProvider extends NetworkStreamProvider {

	private static int MAX_BYTES_PER_SECONDS = 5000;

	private static int SLOWDOWN_PROBABILITY = 20;
	private static int SLOWDOWN_MAX_BYTES_PER_SECONDS = 512;
	private static int SLOWDOWN_MIN_BYTES_PER_SECONDS = 256;

	private byte[] internalBuffer;
	private int used;

	public BadInternetSimulatorStreamProvider(String url, final int maxErrors) {
		super(url, maxErrors);

		internalBuffer = null;
		used = 0;
	}

	@Override
	public synchronized int read(final byte[] buf, final int offset, final int len) throws IOException {

		int delay = 0;
		int result = 0;

		// A fresh rate is drawn on every call, so slowdowns last a single call.
		int maxBytesPerSeconds = MAX_BYTES_PER_SECONDS;

		// SLOWDOWN_PROBABILITY percent chance of slowdown
		if (Math.random() * 100 < SLOWDOWN_PROBABILITY)
			maxBytesPerSeconds = (int) (SLOWDOWN_MIN_BYTES_PER_SECONDS + Math.random() * (SLOWDOWN_MAX_BYTES_PER_SECONDS - SLOWDOWN_MIN_BYTES_PER_SECONDS));

		// if buffer not used
		if (internalBuffer == null) {
			// Sized to the caller's len, so the superclass never returns more than the caller
			// could have asked for in one call.
			internalBuffer = new byte[len];

			long beforeRead = System.currentTimeMillis();

			final int read = super.read(internalBuffer, 0, len);

			long afterRead = System.currentTimeMillis();

			if (read < 0) {
				internalBuffer = null;
				return read;
			}

			int willGive = Math.min(read, maxBytesPerSeconds);

			// Example: 2500 bytes at 5000 bytes/s give 500 ms; if the read itself took 120 ms, the
			// next line leaves a 380 ms sleep.
			delay = (int) ((((float) willGive) / maxBytesPerSeconds) * 1000F);
			// Subtracting the time spent blocked in the real read keeps the whole call near the
			// target rate; the result can be negative, hence the delay > 0 check below.
			delay = (int) (delay - (afterRead - beforeRead));

			System.arraycopy(internalBuffer, 0, buf, offset, willGive);

			result = willGive;

			if (willGive < read) {
				// The buffer is trimmed to the bytes actually read, so internalBuffer.length marks
				// the end of valid data for the drain branch. Example: len 8192, read 6000, give
				// 5000; the next call gives the remaining 1000 and clears the buffer.
				internalBuffer = Arrays.copyOf(internalBuffer, read);
				used = willGive;
			} else {
				internalBuffer = null;
			}

			if (delay > 0)
				try {
					Thread.sleep(delay);
				} catch (InterruptedException e) {
					e.printStackTrace();
					// Restores the interrupt status that catching the exception cleared.
					Thread.currentThread().interrupt();
					result = 0;
				}

			Log.i(BadInternetSimulatorStreamProvider.class.getSimpleName(), "(n) Speed = " + 1000 * result / Math.max(1L, Math.max(delay, 0) + (afterRead - beforeRead)) + " delay = " + delay);

		} else {
			// The drain branch never touches the network, so the full rate delay is slept with
			// nothing subtracted.
			int left = internalBuffer.length - used;
			int need = Math.min(left, len);
			int willGive = Math.min(need, maxBytesPerSeconds);

			delay = (int) ((((float) willGive) / maxBytesPerSeconds) * 1000F);

			System.arraycopy(internalBuffer, used, buf, offset, willGive);

			used += willGive;

			result = willGive;

			if (used == internalBuffer.length)
				internalBuffer = null;

			try {
				Thread.sleep(delay);
			} catch (InterruptedException e) {
				e.printStackTrace();
				Thread.currentThread().interrupt();
				result = 0;
			}

			Log.i(BadInternetSimulatorStreamProvider.class.getSimpleName(), "(i) Speed = " + 1000 * result / Math.max(delay, 1) + " delay = " + delay);
		}

		return result;
	}

}
