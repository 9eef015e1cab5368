/*
 * Buffering progress callback; sender tells which stream reported, so one listener can serve
 * several streams.
 */
package com.mirabex.media.listeners;

import java.io.InputStream;

/**
 * Told how far a stream has buffered: loadedAmount bytes of the targetAmount needed to start.
 */
public interface ProgressiveStreamListener {

    void bufferStateChanged(InputStream sender, long targetAmount, long loadedAmount);
}
