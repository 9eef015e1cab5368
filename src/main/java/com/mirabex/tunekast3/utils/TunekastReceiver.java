package com.mirabex.tunekast3.utils;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.IntentFilter;
import android.os.Build;

/**
 * BroadcastReceiver that remembers where it is registered, so registering again moves it instead
 * of adding a second registration, and unregistering twice or before registering does nothing.
 */
public abstract class TunekastReceiver extends BroadcastReceiver {

    private Context registeredContext;

    public synchronized void registerReceiver(Context context, IntentFilter filter) {
        if (registeredContext != null) {
            registeredContext.unregisterReceiver(this);
        }
        // The broadcasts come from this app only; from Android 14 a context receiver must say so.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            context.registerReceiver(this, filter, Context.RECEIVER_NOT_EXPORTED);
        } else {
            context.registerReceiver(this, filter);
        }
        registeredContext = context;
    }

    public synchronized void unregisterReceiver(Context context) {
        if (registeredContext != null) {
            registeredContext.unregisterReceiver(this);
            registeredContext = null;
        }
    }
}
