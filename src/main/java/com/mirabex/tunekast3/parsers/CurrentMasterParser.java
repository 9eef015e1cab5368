/*
 * Turns a JSON document into a CurrentMaster. The top-level ad, pre-roll and polling settings are
 * copied onto the model. Then each element of the items array is handed to a fresh
 * CurrentMasterItemParser and appended. Most top-level keys are read with getString, so one
 * missing key throws JSONException; the exception is logged and the partly filled model is
 * returned with load-complete unset. Null or empty input returns a bare model without any logging.
 */
package com.mirabex.tunekast3.parsers;

import android.text.TextUtils;

import com.mirabex.tunekast3.models.CurrentMaster;
import com.mirabex.tunekast3.models.CurrentMasterItem;
import com.axhive.logging.LogFactory;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class CurrentMasterParser implements Parser<CurrentMaster> {
	@Override
	public CurrentMaster parse(String input) {
		CurrentMaster temp = new CurrentMaster();
		// TextUtils.isEmpty is true for both null and "", so either skips parsing entirely.
		if (!TextUtils.isEmpty(input)) {
			try {
				JSONObject tempJSONObject = new JSONObject(input);
				// The raw text is stored right after it proves to be valid JSON, before any field
				// is read, so a model that fails part-way still keeps it.
				temp.setJsonData(input);
				temp.setAdHeight(tempJSONObject.getString("ad_height"));
				temp.setAdWidth(tempJSONObject.getString("ad_width"));
				temp.setPreRollAudioUrl(tempJSONObject.getString("pre_roll_audio_url"));
				temp.setPreRollAudioInterval(tempJSONObject.getString("pre_roll_audio_interval"));
				temp.setAdSiteId(tempJSONObject.getString("ad_site_id"));
				temp.setAdPartherId(tempJSONObject.getString("ad_partner_id"));
				temp.setAdParameters(tempJSONObject.getString("ad_parameters"));
				temp.setAdPoll(tempJSONObject.getString("ad_poll"));
				temp.setAdInterstitialImageSiteId(tempJSONObject.getString("ad_interstitial_image_site_id"));
				// A missing key gives 0; a present value is multiplied by 1000, so 30 becomes
				// 30000.
				temp.setAdInterstitialPoll(tempJSONObject.optLong("ad_interstitial_poll", 0) * 1000);
				temp.setAdInterstitialImagePartnerId(tempJSONObject.getString("ad_interstitial_image_partner_id"));
				temp.setAdInterstitialImageParameters(tempJSONObject.getString("ad_interstitial_image_parameters"));
				temp.setAdInterstitialImageWidth(tempJSONObject.getString("ad_interstitial_image_width"));
				temp.setAdInterstitialImageHeight(tempJSONObject.getString("ad_interstitial_image_height"));
				temp.setItemsMd5(tempJSONObject.getString("items_md5"));

				// Same scaling as the interstitial poll: get_curr_poll of 15 becomes 15000, and an
				// absent key gives 0.
				temp.setPollingTime(tempJSONObject.optInt("get_curr_poll", 0) * 1000);

				temp.setPollingURL(tempJSONObject.getString("get_curr_url"));

				JSONArray itemsJSONObject = tempJSONObject.getJSONArray("items");

				for (int i = 0; i < itemsJSONObject.length(); i++) {
					// The cast assumes every element is an object; a non-object element raises
					// ClassCastException, which this catch block does not handle.
					JSONObject tempItem = (JSONObject) itemsJSONObject.get(i);
					CurrentMasterItemParser itemParser = new CurrentMasterItemParser();
					// The element is serialised back to text because the item parser only accepts
					// strings.
					CurrentMasterItem currentMasterItem = itemParser.parse(tempItem.toString());
					temp.addCurrentMasterItem(currentMasterItem);
				}
				// Reached only after every required key and every item was read, so callers can
				// tell a full parse from a failed or empty one.
				temp.setLoadComplete(true);
			} catch (JSONException e) {
				LogFactory.get().e(CurrentMaster.class, "CurrentMaster Parser error ", e);
			}
		}
		System.gc();

		return temp;
	}
}
