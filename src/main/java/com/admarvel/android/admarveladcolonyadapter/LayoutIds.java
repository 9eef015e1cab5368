/*
 * Holds one public static int field, main, which callers can reassign.
 */
package com.admarvel.android.admarveladcolonyadapter;

public final class LayoutIds {
    public static int main = 0x7f030000;
}
