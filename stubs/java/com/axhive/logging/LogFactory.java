// Stand-in for the axhive logging library's LogFactory: get() hands out one logger that writes
// through android.util.Log, tagged with the simple name of the class passed in.
package com.axhive.logging;

import android.util.Log;

public final class LogFactory {

    private static final Logger LOGGER = new Logger();

    private LogFactory() {
    }

    public static Logger get() {
        return LOGGER;
    }

    public static final class Logger {

        private Logger() {
        }

        public void i(Class<?> source, String message) {
            Log.i(source.getSimpleName(), String.valueOf(message));
        }

        public void w(Class<?> source, String message) {
            Log.w(source.getSimpleName(), String.valueOf(message));
        }

        public void w(Class<?> source, String message, Throwable throwable) {
            Log.w(source.getSimpleName(), String.valueOf(message), throwable);
        }

        public void e(Class<?> source, String message) {
            Log.e(source.getSimpleName(), String.valueOf(message));
        }

        public void e(Class<?> source, String message, Throwable throwable) {
            Log.e(source.getSimpleName(), String.valueOf(message), throwable);
        }
    }
}
