/*
 * Declares a final class that has no members.
 */
package com.admarvel.android.admarveladcolonyadapter;

public final class EmptyHolder {
}
