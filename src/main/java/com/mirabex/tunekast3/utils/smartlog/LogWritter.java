/*
 * Three priorities, named i, e and w, each offered with and without a Throwable that travels with
 * the message.
 */
package com.mirabex.tunekast3.utils.smartlog;

/**
 * Destination of SmartLog's tagged messages.
 */
public interface LogWritter {

    void i(String tag, String message);

    void i(String tag, String message, Throwable t);

    void e(String tag, String message);

    void e(String tag, String message, Throwable t);

    void w(String tag, String message);

    void w(String tag, String message, Throwable t);
}
