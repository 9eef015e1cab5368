/*
 * Gives every Facebook request listener the same failure handling. Each of the four error
 * callbacks logs the exception's message and the exception under this class, and ignores the
 * request's state object.
 */
package com.mirabex.tunekast3.facebook;

import com.axhive.logging.LogFactory;
import com.facebook.android.AsyncFacebookRunner;
import com.facebook.android.FacebookError;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.net.MalformedURLException;

/**
 * Logs every failure of a Facebook request; subclasses handle only onComplete.
 */
public abstract class BaseRequestListener implements AsyncFacebookRunner.RequestListener {

    @Override
    public void onFacebookError(FacebookError e, final Object state) {
        // Nothing is rethrown or passed on, so a failed request leaves only a log entry and no
        // callback to the subclass.
        LogFactory.get().e(BaseRequestListener.class, e.getMessage(), e);
    }

    @Override
    public void onFileNotFoundException(FileNotFoundException e, final Object state) {
        LogFactory.get().e(BaseRequestListener.class, e.getMessage(), e);
    }

    @Override
    public void onIOException(IOException e, final Object state) {
        LogFactory.get().e(BaseRequestListener.class, e.getMessage(), e);
    }

    @Override
    public void onMalformedURLException(MalformedURLException e, final Object state) {
        LogFactory.get().e(BaseRequestListener.class, e.getMessage(), e);
    }
}
