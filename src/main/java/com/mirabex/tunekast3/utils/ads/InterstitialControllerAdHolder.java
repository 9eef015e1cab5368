/*
 * Mutable record of one interstitial ad request. It pairs the caller's key and its completion and
 * close callbacks with the request's outcome flags and the ad SDK objects that are filled in as
 * the request runs. Every field is public and is read and written directly, with no
 * synchronization.
 */
package com.mirabex.tunekast3.utils.ads;

import com.admarvel.android.ads.AdMarvelActivity;
import com.admarvel.android.ads.AdMarvelAd;
import com.admarvel.android.ads.AdMarvelInterstitialAds;
import com.admarvel.android.ads.AdMarvelUtils;
import com.admarvel.android.ads.AdMarvelVideoActivity;

public class InterstitialControllerAdHolder {
	public String key;
	public InterstitialController.OperationComplete onRequestComplete;
	public Runnable onClosed;
	public boolean isRequestComplete;
	public boolean isRequestSuccess;
	public AdMarvelUtils.SDKAdNetwork adNetwork;
	public String adKey;
	public AdMarvelAd ad;
	public AdMarvelInterstitialAds interstitial;
	public AdMarvelActivity adActivity;
	public AdMarvelVideoActivity adVideo;

	@Override
	public String toString() {
		// The text includes only the key, the flags, the network, the ad key, the ad and the
		// interstitial; the callbacks and both activity fields never appear in logs.
		return "AdHolder [key=" + key + ", isRequestComplete="
				+ isRequestComplete + ", isRequestSuccess=" + isRequestSuccess
				+ ", adNetwork=" + adNetwork + ", adKey=" + adKey 
				+ ", ad=" + ad 
				+ ", interstitial=" + interstitial + "]";
	}
}
