/*
 * Makes receiver registration repeatable: each register first drops any earlier registration, and
 * the Context-taking unregister ignores its argument. Both methods are synchronized on the
 * receiver.
 */
package com.mirabex.tunekast3.utils;

import android.content.Context;
import android.content.IntentFilter;

/**
 * ReceiverWithContext that registering again moves instead of adding a second registration;
 * unregistering twice or before registering does nothing.
 */
public abstract class TunekastReceiver extends ReceiverWithContext {

    @Override
    public synchronized void registerReceiver(Context context, IntentFilter filter) {
        unregisterReceiver();
        super.registerReceiver(context, filter);
    }

    public synchronized void unregisterReceiver(Context context) {
        unregisterReceiver();
    }
}
