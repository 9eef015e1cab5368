/*
 * Holds a single compile-time boolean constant, DEBUG, set to false.
 */
package com.admarvel.android.admarveladcolonyadapter;

public final class AdapterConfig {
    public static final boolean DEBUG = false;
}
