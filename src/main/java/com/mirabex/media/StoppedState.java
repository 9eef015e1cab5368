/*
 * Read loops poll this so they can end early when playback stops.
 */
package com.mirabex.media;

/**
 * Lets a long read loop see that the player has stopped or is stopping.
 */
public interface StoppedState {

    boolean getStopped();

    boolean getStopping();
}
