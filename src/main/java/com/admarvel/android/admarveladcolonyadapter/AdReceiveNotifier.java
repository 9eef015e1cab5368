/*
 * Runnable that, when run, calls onReceiveAd on the listener given at construction, and does
 * nothing if that listener is null.
 */
package com.admarvel.android.admarveladcolonyadapter;

import com.admarvel.android.ads.AdMarvelAdapterListener;

class AdReceiveNotifier implements Runnable {
    final AdMarvelAdapterListener listener;
    final AdMarvelAdColonyAdapter adapter;

    AdReceiveNotifier(AdMarvelAdColonyAdapter adapter, AdMarvelAdapterListener listener) {
        this.adapter = adapter;
        this.listener = listener;
    }

    @Override
    public void run() {
        if(this.listener != null) {
            this.listener.onReceiveAd();
        }
    }
}
