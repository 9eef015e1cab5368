/*
 * Forwards each LogWritter call unchanged to the android.util.Log method of the same priority.
 * When a throwable is given, it is passed along so its stack trace is logged with the message.
 * Being a Guice @Singleton, every injection point shares this one instance.
 */
package com.mirabex.tunekast3.utils.smartlog;

import android.util.Log;

import com.google.inject.Singleton;

/**
 * Writes to logcat, which is what LogCollector saves into its reports.
 */
@Singleton
public class LogWriterImpl implements LogWritter {

    @Override
    public void i(String tag, String message) {
        Log.i(tag, message);
    }

    @Override
    public void i(String tag, String message, Throwable t) {
        Log.i(tag, message, t);
    }

    @Override
    public void e(String tag, String message) {
        Log.e(tag, message);
    }

    @Override
    public void e(String tag, String message, Throwable t) {
        Log.e(tag, message, t);
    }

    @Override
    public void w(String tag, String message) {
        Log.w(tag, message);
    }

    @Override
    public void w(String tag, String message, Throwable t) {
        Log.w(tag, message, t);
    }
}
