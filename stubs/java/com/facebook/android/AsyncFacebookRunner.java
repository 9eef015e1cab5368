// Stand-in for the old Facebook Android SDK's AsyncFacebookRunner: only its RequestListener, the
// callbacks of a background Graph API request, is used here.
package com.facebook.android;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.net.MalformedURLException;

/**
 * Unlike the SDK's AsyncFacebookRunner, this stub has no request methods; only the listener
 * interface is here.
 */
public class AsyncFacebookRunner {

    public interface RequestListener {
        void onComplete(String response, Object state);

        void onIOException(IOException e, Object state);

        void onFileNotFoundException(FileNotFoundException e, Object state);

        void onMalformedURLException(MalformedURLException e, Object state);

        void onFacebookError(FacebookError e, Object state);
    }
}
