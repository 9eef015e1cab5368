/*
 * Declares the operations on a stored boolean; isIt reads it back and set(boolean) writes either
 * value.
 */
package com.mirabex.tunekast3.utils.preferences;

/**
 * Persisted on/off flag: set() turns it on, clear() stores off, remove() forgets the stored state.
 */
public interface ShowState {

    void set();

    void set(boolean newState);

    boolean isIt();

    void clear();

    void remove();
}
