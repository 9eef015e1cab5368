/*
 * Opens a stream for a URL or a local file path, keeps it for later reads, and retries failed
 * opens. tryCreateStream loops until it connects, the error count passes maxErrors, or the retry
 * sleep is interrupted. Attempts are spaced at least RECONNECTION_TIMEOUT apart, counted from the
 * start of each attempt. For URLs it asks for Icy metadata and records the icy-metaint value as
 * the metadata offset. read, closeStream, clearStream and isStreamClear all act on the one stream
 * field.
 */
package com.mirabex.media.utils;

import com.axhive.logging.LogFactory;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.net.URLConnection;
import java.util.Calendar;
import java.util.List;
import java.util.Map;

public class NetworkStreamProvider implements ReconnectingStreamProvider {

	private final static int CONNECTION_TIMEOUT = 10 * 1000;
	private final static int RECONNECTION_TIMEOUT = 2000;

	private static final boolean DEBUG = false;
	private static final boolean SET_EMPTY_USER_AGENT = false;
	private static final boolean SET_TK5_USER_AGENT = false;

	private InputStream stream;

	private String url;
	private int maxErrors;

	private int metaDataOffset;

	/**
	 * Never reset, so maxErrors bounds failed opens over the provider's whole life, not per
	 * tryCreateStream call.
	 */
	private int nowErrors;
	private int reconnections;

	public NetworkStreamProvider(final String url, final int maxErrors) {
		this.stream = null;
		this.url = url;
		this.maxErrors = maxErrors;

		this.metaDataOffset = 0;

		this.nowErrors = 0;
		this.reconnections = 0;
	}

	@Override
	public boolean tryCreateStream() {
		boolean result = false;

		boolean complete = false;
		while (!complete) {
			final long timeout = Calendar.getInstance().getTimeInMillis();
			try {

				// A colon after the first character marks a URL with a scheme; anything else, such
				// as /music/a.mp3, opens as a local file.
				if (url.indexOf(':') > 0) {
					LogFactory.get().i(NetworkStreamProvider.class, "before opening stream");

					final URLConnection cn = new URL(url).openConnection();
					// Icy-MetaData: 1 asks the server to interleave metadata blocks into the
					// audio; the server then states the interval in bytes in icy-metaint.
					cn.addRequestProperty("Icy-MetaData", "1");

					cn.setConnectTimeout(CONNECTION_TIMEOUT);
					cn.setReadTimeout(CONNECTION_TIMEOUT);
					cn.connect();

					final Map<String, List<String>> headers = cn.getHeaderFields();
					if (headers != null && headers.containsKey("icy-metaint")) {
						setMetaDataOffset(Integer.parseInt(headers.get("icy-metaint").get(0)));
					} else {
						setMetaDataOffset(0);
					}

					stream = cn.getInputStream();
				} else {
					stream = new FileInputStream(url);
				}

				result = true;
				complete = true;

				// Counts every successful open, including the first, so it is 1 after the initial
				// connection.
				reconnections++;

			} catch (IOException ioEx) {

				LogFactory.get().e(NetworkReconectingStream.class, "Can`t connect to url=" + url, ioEx);

				stream = null;

				nowErrors++;

				if (nowErrors > maxErrors) {
					complete = true;
					result = false;

				} else {

					final long now = Calendar.getInstance().getTimeInMillis();

					final long delta = now - timeout;

					long timeToSleep = RECONNECTION_TIMEOUT;

					// wait out the rest of the reconnection timeout before retrying
					if (delta < RECONNECTION_TIMEOUT) {
						// Example: an attempt that failed after 500 ms sleeps 1500 ms, while one
						// that hit the 10 s connect timeout retries at once.
						timeToSleep = RECONNECTION_TIMEOUT - delta;
						try {
							Thread.sleep(timeToSleep);
						} catch (InterruptedException iex) {
							LogFactory.get().e(NetworkReconectingStream.class, "Interrupred while reconnecting", iex);

							result = false;
							// An interrupt ends the retries with result false and the stream still
							// null.
							break;
						}
					}
				}
			}
		}

		return result;
	}

	@Override
	public int read(final byte[] buf, final int offset, final int len) throws IOException {

		// Throws NullPointerException when no stream is open; NetworkReconectingStream checks
		// isStreamClear first.
		return stream.read(buf, offset, len);
	}

	@Override
	public void closeStream() throws IOException {
		if (stream != null) {
			stream.close();
		}
	}

	@Override
	public void clearStream() {
		stream = null;
	}

	@Override
	public boolean isStreamClear() {
		return stream == null;
	}

	@Override
	public int getMetaDataOffset() {
		return metaDataOffset;
	}

	private void setMetaDataOffset(final int metaDataOffset) {
		this.metaDataOffset = metaDataOffset;
	}

	@Override
	public int getReconnectionsCount() {
		return reconnections;
	}

}
