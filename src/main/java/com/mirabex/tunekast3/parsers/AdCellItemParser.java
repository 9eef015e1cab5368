/*
 * Turns a JSON text into an AdCellItem holding five ad-display strings. parse builds the
 * JSONObject and hands it to parseJson, which AdCellMasterParser also calls directly with objects
 * taken from a larger document. Empty or malformed input still yields an empty item, with the
 * error logged.
 */
package com.mirabex.tunekast3.parsers;

import android.text.TextUtils;

import com.mirabex.tunekast3.models.AdCellItem;
import com.axhive.logging.LogFactory;

import org.json.JSONException;
import org.json.JSONObject;

public class AdCellItemParser implements Parser<AdCellItem> {

	@Override
	public AdCellItem parse(String data) {
		AdCellItem item = new AdCellItem();
		if(!TextUtils.isEmpty(data)){
			try{
				JSONObject json = new JSONObject(data);
				parseJson(item, json);
			}catch (JSONException ex) {
				LogFactory.get().e(AdCellItemParser.class, "AddCellItemParser error ", ex);				
			}
		}else{
			LogFactory.get().e(AdCellItemParser.class, "AddCellItemParser error: Input data is empty!");
		}		
		System.gc();				
		return item;
	}
	
	/**
	 * Does nothing when either argument is null. Each absent key becomes an empty string rather
	 * than null.
	 */
	public void parseJson(AdCellItem item, JSONObject obj){
		if(item != null && obj != null){
			item.setAdDisplayParameters(
					obj.optString("ad_display_parameters", ""));
			item.setAdDisplayPartnerId(
					obj.optString("ad_display_partner_id", ""));
			item.setAdDisplayPoll(
					obj.optString("ad_display_poll", ""));
			item.setAdDisplaySiteId(
					obj.optString("ad_display_site_id", ""));
			item.setAdType(
					obj.optString("ad_type", ""));		
		}
	}

}
