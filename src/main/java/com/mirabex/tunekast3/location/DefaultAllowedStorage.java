/*
 * Implements AllowedStorage with one field guarded by the instance lock, so a value set on one
 * thread is seen by the next read on any other thread.
 */
package com.mirabex.tunekast3.location;

/**
 * Keeps the answer in memory only; it starts undecided (null).
 */
public class DefaultAllowedStorage implements AllowedStorage {

    private Boolean allowed = null;

    @Override
    public synchronized Boolean getAllowed() {
        return allowed;
    }

    @Override
    public synchronized void setAllowed(Boolean allowed) {
        this.allowed = allowed;
    }
}
