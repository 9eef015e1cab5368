/*
 * Builds a CommonCellMaster holding the raw JSON text and one CommonCellItem per element of its
 * items array, each filled by CommonCellItemParser.parseJson. Empty or malformed input is logged
 * and an empty master is returned.
 */
package com.mirabex.tunekast3.parsers;

import android.text.TextUtils;

import com.mirabex.tunekast3.models.CommonCellItem;
import com.mirabex.tunekast3.models.CommonCellMaster;
import com.axhive.logging.LogFactory;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class CommonCellMasterParser implements Parser<CommonCellMaster> {

	@Override
	public CommonCellMaster parse(String data) {
		CommonCellMaster master = new CommonCellMaster();
		if(!TextUtils.isEmpty(data)){
			try{
				JSONObject json = new JSONObject(data);
				master.setJsonData(data);
				parseJson(master, json);
			}catch (JSONException ex) {
				// Errors are logged under PageMasterParser's class and message text.
				LogFactory.get().e(PageMasterParser.class, "PageMasterItem Parser error ", ex);				
			}
		}else{
			LogFactory.get().e(PageMasterParser.class, "PageMasterItem Parser error: Input data is empty!");
		}		
		System.gc();				
		return master;
	}
	
	public void parseJson(CommonCellMaster obj, JSONObject json){
		if(json != null){
			JSONArray ptems = json.optJSONArray("items");
			CommonCellItemParser parser = new CommonCellItemParser();
			if(ptems != null){
				for(int i=0; i<ptems.length(); i++){
					CommonCellItem item = new CommonCellItem();
					// A non-object entry yields null here, so an empty item is still added at that
					// position.
					parser.parseJson(item, ptems.optJSONObject(i));
					obj.addItem(item);
				}			
			}
			// Marked complete whenever a JSON object was given, even with no items array.
			obj.setLoadComplete(true);
		}
	}
	

}
