/*
 * Single-method callback that a stream player calls as its buffer fills.
 */
package com.mirabex.media.utils;

/**
 * Told the buffering progress of a stream in percent of the bytes needed to start playing.
 */
public interface StreamBufferingListener {

    void onBuffering(int percent);
}
