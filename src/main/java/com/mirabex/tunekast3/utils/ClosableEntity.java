/*
 * Posted work should return early when isClosed gives true.
 */
package com.mirabex.tunekast3.utils;

/**
 * Something with a lifetime (an activity, a controller) that posted work checks before it runs.
 */
public interface ClosableEntity {

    public boolean isClosed();

}
