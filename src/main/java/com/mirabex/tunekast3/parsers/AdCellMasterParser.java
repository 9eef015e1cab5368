/*
 * Builds an AdCellMaster from JSON: a layout title, the "more" destination and URL, and a list of
 * AdCellItems, each filled through AdCellItemParser.parseJson. parse also keeps the raw text on
 * the master. Empty or malformed input is logged and an empty master is returned.
 */
package com.mirabex.tunekast3.parsers;

import android.text.TextUtils;

import com.mirabex.tunekast3.models.AdCellItem;
import com.mirabex.tunekast3.models.AdCellMaster;
import com.axhive.logging.LogFactory;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class AdCellMasterParser implements Parser<AdCellMaster> {

	@Override
	public AdCellMaster parse(String data) {
		AdCellMaster master = new AdCellMaster();
		if(!TextUtils.isEmpty(data)){
			try{
				JSONObject json = new JSONObject(data);
				// The raw text is stored only after the JSONObject constructor succeeds, so
				// malformed input leaves jsonData unset.
				master.setJsonData(data);
				parseJson(master, json);
			}catch (JSONException ex) {
				LogFactory.get().e(AdCellMasterParser.class, "AdCellMasterParser Parser error ", ex);				
			}
		}else{
			LogFactory.get().e(AdCellMasterParser.class, "AdCellMasterParser Parser error: Input data is empty!");
		}		
		System.gc();				
		return master;
	}
	
	public void parseJson(AdCellMaster master, JSONObject obj){
		if(obj != null){
			master.setTitleLayout(obj.optString("layout_title", ""));
			master.setLayoutMoreDest(obj.optString("layout_more_dest", ""));
			master.setLayoutMoreUrl(obj.optString("layout_more_url", ""));
			JSONArray ptems = obj.optJSONArray("items");
			AdCellItemParser parser = new AdCellItemParser();
			if(ptems != null){
				for(int i=0; i<ptems.length(); i++){
					AdCellItem item = new AdCellItem();
					// optJSONObject returns null for a non-object entry, and parseJson then skips
					// it, so an empty AdCellItem is still added and the list length matches the
					// array.
					parser.parseJson(item, ptems.optJSONObject(i));					
					master.addItem(item);
				}			
			}
			// Set whenever a JSON object was given, even if it has no items array.
			master.setLoadComplete(true);
		}
	}
	

}
