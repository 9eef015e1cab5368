/*
 * BroadcastReceiver that remembers the context and filter it was registered with, so it can be
 * unregistered without error and moved to another context with the same filter.
 */
package com.mirabex.tunekast3.utils;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.IntentFilter;

public abstract class ReceiverWithContext extends BroadcastReceiver {

    private boolean registered = false;
    private Context context;
    private IntentFilter filter;

    public boolean isRegistered() {
        return registered;
    }

    public Context getContext() {
        return context;
    }

    /**
     * Reuses the filter from the last registerReceiver call, after unregistering from the old
     * context.
     */
    public void changeContext(Context newContext) {
        unregisterReceiver();
        registerReceiver(newContext, filter);
    }

    /**
     * Changes only the flag, not the actual registration with any context.
     */
    public void setRegistered(boolean registered) {
        this.registered = registered;
    }

    public void registerReceiver(Context context, IntentFilter filter) {
        context.registerReceiver(this, filter);
        this.context = context;
        this.filter = filter;
        this.registered = true;
    }

    public void unregisterReceiver() {
        // Guarding on the flag avoids unregistering twice, which Android rejects with an
        // IllegalArgumentException.
        if (isRegistered() && context != null) {
            context.unregisterReceiver(this);
            this.registered = false;
        }
    }
};
