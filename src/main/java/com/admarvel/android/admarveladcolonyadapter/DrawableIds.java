/*
 * Holds one public static int field, ic_launcher, which callers can reassign.
 */
package com.admarvel.android.admarveladcolonyadapter;

public final class DrawableIds {
    public static int ic_launcher = 0x7f020000;
}
