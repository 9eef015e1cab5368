// Stand-in for the old Facebook Android SDK's FacebookError: an error reported by Facebook.
package com.facebook.android;

/**
 * Unlike the SDK's FacebookError, this stub has no message, error type or error code.
 */
public class FacebookError extends RuntimeException {
}
