/*
 * Reads the parameters, partner id and site id strings of an interstitial ad from JSON into a new
 * AdInterstitialData. Empty input returns the unset object silently, and malformed input is
 * logged.
 */
package com.mirabex.tunekast3.parsers;

import android.text.TextUtils;

import com.mirabex.tunekast3.models.AdInterstitialData;
import com.axhive.logging.LogFactory;

import org.json.JSONException;
import org.json.JSONObject;

public class AdInterstitialDataParser implements Parser<AdInterstitialData> {

	@Override
	public AdInterstitialData parse(String data) {
		AdInterstitialData adData = new AdInterstitialData();
		if (!TextUtils.isEmpty(data)) {
			try {
				JSONObject json = new JSONObject(data);

				// optString with no fallback yields an empty string for a missing key.
				adData.setParameters(json.optString("parameters"));
				// The key is read as "parthnerId" and must match the incoming JSON exactly.
				adData.setPartnerId(json.optString("parthnerId"));
				adData.setSiteId(json.optString("siteId"));
			} catch (JSONException ex) {
				LogFactory.get().e(AdInterstitialData.class, "Parser error ",
						ex);
			}
		}
		System.gc();
		return adData;
	}

}
