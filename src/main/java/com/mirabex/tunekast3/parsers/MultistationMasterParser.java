/*
 * Parses the station list document into a MultistationMaster. It reads the cache period, list
 * checksum, cache poll url, timing values and last played station id. Each element of items then
 * goes through MultistationItemParser. The raw text and load-complete flag are set only after all
 * entries have been added.
 */
package com.mirabex.tunekast3.parsers;

import android.text.TextUtils;

import com.mirabex.tunekast3.models.MultistationItem;
import com.mirabex.tunekast3.models.MultistationMaster;
import com.axhive.logging.LogFactory;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MultistationMasterParser implements Parser<MultistationMaster> {
	@Override
	public MultistationMaster parse(String data) {
		MultistationMaster temp = new MultistationMaster();
		if (!TextUtils.isEmpty(data)) {
			try {
				JSONObject jsonObject = new JSONObject(data);

				// Stored as given, with no scaling, and 0 when absent.
				temp.setCachePriod(jsonObject.optInt("cache_period", 0));

				temp.setListMd5(jsonObject.optString("list_md5"));
				temp.setCachePollUrl(jsonObject.optString("cache_poll_url"));

				temp.setTimeTaken(jsonObject.optLong("time_taken"));
				// Missing values become -1 here and for the station id below, while a missing
				// time_taken becomes 0.
				temp.setLastUpdateTime(jsonObject.optLong("last_update_time", -1l));
				temp.setLastPlayedStationId(jsonObject.optInt("last_played_station_id", -1));

				JSONArray itemsJSONObject = jsonObject.optJSONArray("items");

				if (itemsJSONObject != null) {
					for (int i = 0; i < itemsJSONObject.length(); i++) {
						// Each element is turned back into text because the item parser only takes
						// strings; that text becomes the item's stored JSON.
						JSONObject tempItem = (JSONObject) itemsJSONObject.get(i);
						MultistationItemParser itemParser = new MultistationItemParser();
						MultistationItem multistationItem = itemParser.parse(tempItem.toString());
						temp.addCurrentMasterItem(multistationItem);
					}
				}

				// Set last, so a document that throws part-way keeps neither the text nor the
				// flag.
				temp.setJsonData(data);
				temp.setLoadComplete(true);
			} catch (JSONException e) {
				LogFactory.get().e(MultistationMaster.class, "MultistationMaster Parser error ", e);
			}
		}
		System.gc();

		return temp;
	}
}
