/*
 * Request listener whose completion callback ignores the response and state.
 */
package com.mirabex.tunekast3.facebook;

public class WallPostRequestListener extends BaseRequestListener {

    public void onComplete(final String response, final Object state) {
    }
}
