/*
 * Logging facade over an injected LogWritter that tags each message with the caller's simple class
 * name. It also prefixes each message with the caller's file:line and class.method, each on its
 * own line. Both helpers read a fixed stack frame independently.
 */
package com.mirabex.tunekast3.utils.smartlog;

import com.google.inject.Inject;
import com.google.inject.Singleton;

import java.util.Locale;

/**
 * An improved version of {@link android.util.Log}. Useful for debug
 */
@Singleton
public class SmartLog {

    @Inject
    private LogWritter logWritter;

    public void i(String message) {
        logWritter.i(getTag(), formatMessage(message));
    }

    public void i(String message, Throwable t) {
        logWritter.i(getTag(), formatMessage(message), t);
    }

    public void e(String message) {
        logWritter.e(getTag(), formatMessage(message));
    }

    public void e(String message, Throwable t) {
        logWritter.e(getTag(), formatMessage(message), t);
    }

    public void w(String message) {
        logWritter.w(getTag(), formatMessage(message));
    }

    public void w(String message, Throwable t) {
        logWritter.w(getTag(), formatMessage(message), t);
    }

    private String formatMessage(String message) {
        StackTraceElement[] stackTrace = Thread.currentThread().getStackTrace();
        // Index 4 assumes the path caller, public i/e/w method, then this helper; adding or
        // removing a call layer reads the wrong frame, and getTag relies on the same depth.
        StackTraceElement stackTraceElement = stackTrace[4]; // ugly hack

        return String.format(Locale.US, "%s:%d\n%s.%s\n%s",
                stackTraceElement.getFileName(),
                stackTraceElement.getLineNumber(),
                stackTraceElement.getClassName(),
                stackTraceElement.getMethodName(),
                message);
    }

    private String getTag() {
        StackTraceElement stackTraceElement = Thread.currentThread().getStackTrace()[4]; // ugly hack
        String className = stackTraceElement.getClassName();
        int lastDotIndex = className.lastIndexOf('.');

        // 'a.b.Outer$Inner' gives lastDotIndex 3 and '$' at 9, so the tag is substring(4, 9) =
        // 'Outer'; with no dot the start is 0.
        int nextDollarInd = className.indexOf('$',lastDotIndex+1);
        if(nextDollarInd == -1) {
            nextDollarInd = className.length();
        }

        return className.substring(lastDotIndex+1,nextDollarInd);
    }
}
