/*
 * Socket timeouts go to onTimeout separately, so callers can tell a slow network from other
 * failures, which go to onError.
 */
package com.mirabex.tunekast3.utils;

import java.net.SocketTimeoutException;

/**
 * Answer of an asynchronous load: exactly one of the three methods is called, on the handler's
 * thread when a HandlerWrapper was given, otherwise on the loading thread.
 */
public interface DataCallback<T> {

    public void onReady(T data);

    public void onTimeout(SocketTimeoutException exception);

    public void onError(Exception exception);

}
