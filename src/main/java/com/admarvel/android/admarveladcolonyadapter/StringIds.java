/*
 * Holds two public static int fields, hello and app_name, both reassignable.
 */
package com.admarvel.android.admarveladcolonyadapter;

public final class StringIds {
    public static int hello = 0x7f040000;
    public static int app_name = 0x7f040001;
}
