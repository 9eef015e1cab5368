/*
 * Rebuilds one BreakingNewsItem from its JSON form: audio and image fields, a time string and a
 * lines array. Every key is read with get methods, so the first missing one throws. That leaves
 * the item partly filled and not marked complete.
 */
package com.mirabex.tunekast3.parsers;

import android.text.TextUtils;

import com.mirabex.tunekast3.models.BreakingNewsItem;
import com.axhive.logging.LogFactory;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class BreakingNewsItemJsonParser implements Parser<BreakingNewsItem> {

	@Override
	public BreakingNewsItem parse(String data) {
		BreakingNewsItem breakingNewsItem = new BreakingNewsItem();
		if(!TextUtils.isEmpty(data)){
			try{
				JSONObject json = new JSONObject(data);
				
				if(json != null){
					// The raw JSON is kept before any field is read, so it stays set even when a
					// later key is missing.
					breakingNewsItem.setJsonData(data);
					breakingNewsItem.setAudioId(json.getString("audio_id"));
					breakingNewsItem.setAudioUrl(json.getString("audio_url"));
					breakingNewsItem.setImageUrl(json.getString("image_url"));
					breakingNewsItem.setImageMd5(json.getString("image_md5"));
					breakingNewsItem.setTime(json.getString("time"));
					JSONArray itemLines = json.getJSONArray("lines");
					for (int j = 0; j < itemLines.length(); j++) {
						String line = itemLines.getString(j);
						// Lines are appended through getLines() in array order; a missing lines
						// key throws before any is added.
						breakingNewsItem.getLines().add(line);
					}
					// Reached only when all six keys were present.
					breakingNewsItem.setLoadComplete(true);
				}
				
			}catch (JSONException ex) {
				LogFactory.get().e(BreakingNewsItem.class, "BreakingNewsItem Json Parser error ", ex);				
			}
		}
		
		System.gc();
		return breakingNewsItem;
	}

}
