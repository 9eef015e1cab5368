// Stand-in for the AdMarvel SDK's AdMarvelAdapterListener: how an ad network adapter tells the
// SDK that its network has an ad.
package com.admarvel.android.ads;

public interface AdMarvelAdapterListener {
    void onReceiveAd();
}
