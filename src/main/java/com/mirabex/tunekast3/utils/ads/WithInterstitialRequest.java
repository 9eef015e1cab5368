/*
 * Contract for asking an implementer to request an interstitial ad for an ad key and a URL.
 */
package com.mirabex.tunekast3.utils.ads;

public interface WithInterstitialRequest {
	void requestAdInterstitial(String adKey, String requestedUrl);
}
