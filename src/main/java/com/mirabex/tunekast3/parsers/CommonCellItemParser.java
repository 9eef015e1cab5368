/*
 * Fills a CommonCellItem from a JSON cell: image, text, audio and action fields, plus optional
 * podcast details stored as additional key/value entries. parse handles a standalone JSON string.
 * parseJson is shared with CommonCellMasterParser, which calls it for each array element. Empty or
 * malformed input is logged and an empty item is returned.
 */
package com.mirabex.tunekast3.parsers;

import android.text.TextUtils;

import com.mirabex.tunekast3.models.CommonCellItem;
import com.axhive.logging.LogFactory;

import org.json.JSONException;
import org.json.JSONObject;

public class CommonCellItemParser implements Parser<CommonCellItem> {

	@Override
	public CommonCellItem parse(String data) {
		CommonCellItem item =  new CommonCellItem();
		if(!TextUtils.isEmpty(data)){
			try{
				JSONObject json = new JSONObject(data);
				parseJson(item, json);
			}catch (JSONException ex) {
				LogFactory.get().e(CommonCellItemParser.class, "CommonCellItemParser error ", ex);				
			}
		}else{
			LogFactory.get().e(CommonCellItemParser.class, "CommonCellItemParser error: Input data is empty!");
		}		
		System.gc();
		return item;
	}
	
	/**
	 * A null json leaves the item untouched, but item itself is dereferenced without a check.
	 */
	public void parseJson(CommonCellItem item, JSONObject json){
		if(json != null){
			// Absent keys become empty strings for the seven main fields.
			item.setCellId(json.optString("cell_id", ""));
			item.setCellImg(json.optString("cell_img", ""));
			item.setCellImgMd5(json.optString("cell_img_md5", ""));
			item.setCellText(json.optString("cell_text", ""));
			item.setAudioUrl(json.optString("audio_url", ""));
			item.setCellAtnUrl(json.optString("cell_atn_url", ""));
			item.setCellAtnDest(json.optString("cell_atn_dest", ""));
			
			// short podcast info
			String val;
			// A podcast entry is set only when its key is present and non-empty, so an item
			// without podcast data carries none of these entries. The assignment inside each
			// condition reuses val for the next key.
			if (!TextUtils.isEmpty(val = json.optString("podcast_id")))
				item.setAdditional(CommonCellItem.PODCAST_ID, val);
			if (!TextUtils.isEmpty(val = json.optString("podcast_episode_id")))
				item.setAdditional(CommonCellItem.PODCAST_EPISODE_ID, val);
			if (!TextUtils.isEmpty(val = json.optString("podcast_host")))
				item.setAdditional(CommonCellItem.PODCAST_HOST, val);
			if (!TextUtils.isEmpty(val = json.optString("podcast_show")))
				item.setAdditional(CommonCellItem.PODCAST_SHOW, val);
		}
	}

}
