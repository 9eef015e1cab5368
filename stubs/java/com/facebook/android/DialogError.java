// Stand-in for the old Facebook Android SDK's DialogError: a Facebook dialog that could not be
// shown or loaded.
package com.facebook.android;

/**
 * Unlike the SDK's DialogError, this one carries only a message, with no error code or failing
 * url.
 */
public class DialogError extends Throwable {

    public DialogError(String message) {
        super(message);
    }
}
