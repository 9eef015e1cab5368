/*
 * Holds one static, non-final VERSION string field.
 */
package com.admarvel.android.admarveladcolonyadapter;

class AdapterVersion {
    static String VERSION = "2.4.8";
}
