/*
 * Callback through which a stream reader hands over the exception that stopped it.
 */
package com.mirabex.media.listeners;

/**
 * Told when reading a stream fails.
 */
public interface ProgressiveErrorListener {

    void error(Exception ex);
}
