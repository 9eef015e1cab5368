/*
 * Process-wide mutable static fields for a context, status codes, a shared buffer, two strings, a
 * counter and a flag.
 */
package com.tordara.runtime;

import android.content.Context;

import java.lang.ref.WeakReference;

public class SdkGlobals {
    public static WeakReference<Context> contextRef;
    public static Context appContext = null;
    public static int statusReady = 1;
    public static int statusActive = 2;
    /**
     * Starts equal to statusActive, which is 2.
     */
    public static int defaultStatus = SdkGlobals.statusActive;
    public static StringBuffer buffer = new StringBuffer();
    public static String textOne = "";
    public static String textTwo = "";
    public static int counter = 0;
    public static int flagOn = 1;
}
