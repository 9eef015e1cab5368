/*
 * Reads the currently shown master cell from JSON: a slider id; the cell, bar and action images
 * with their hashes and sizes; four styled text lines; merchant and lyrics links; and a cell hash.
 * Most keys are required, while the four line groups are optional and default to empty strings.
 * When a required key is missing, the error is only printed and the partly filled item is returned
 * without the load-complete flag.
 */
package com.mirabex.tunekast3.parsers;

import android.text.TextUtils;

import com.mirabex.tunekast3.models.CurrentMasterItem;

import org.json.JSONException;
import org.json.JSONObject;

public class CurrentMasterItemParser implements Parser<CurrentMasterItem> {

	@Override
	public CurrentMasterItem parse(String data){
		 CurrentMasterItem currentMasterItem =  new  CurrentMasterItem();
		if(!TextUtils.isEmpty(data)){
			try{
				JSONObject jsonObject =  new JSONObject(data);
				// The raw text is kept before any field is read, so it stays set even if a later
				// required key is missing.
				currentMasterItem.setJsonData(data);
				// getString throws JSONException when a key is absent, which skips every later
				// field; for example, a missing cell_img leaves only jsonData and the slider id
				// set.
				currentMasterItem.setSliderCellId(jsonObject.getString("slider_cell_id"));
				currentMasterItem.setCellImageUrl(jsonObject.getString("cell_img"));
				currentMasterItem.setCellImageMd5(jsonObject.getString("cell_img_md5"));
				// Widths and heights are kept as strings; getString coerces a numeric JSON value
				// to its text.
				currentMasterItem.setCellImageWidth(jsonObject.getString("cell_img_width"));
				currentMasterItem.setCellImageHeight(jsonObject.getString("cell_img_height"));
				
				// Each line's text, color and alpha are optional, so absent lines do not stop
				// parsing.
				currentMasterItem.setLine1(jsonObject.optString("line1",""));
				currentMasterItem.setLine1Color(jsonObject.optString("line1_color",""));
				currentMasterItem.setLine1Alpha(jsonObject.optString("line1_alpha",""));
				
				currentMasterItem.setLine2(jsonObject.optString("line2",""));
				currentMasterItem.setLine2Color(jsonObject.optString("line2_color",""));
				currentMasterItem.setLine2Alpha(jsonObject.optString("line2_alpha",""));
				
				currentMasterItem.setLine3(jsonObject.optString("line3",""));
				currentMasterItem.setLine3Color(jsonObject.optString("line3_color",""));
				currentMasterItem.setLine3Alpha(jsonObject.optString("line3_alpha",""));
				
				currentMasterItem.setLine4(jsonObject.optString("line4",""));
				currentMasterItem.setLine4Color(jsonObject.optString("line4_color",""));
				currentMasterItem.setLine4Alpha(jsonObject.optString("line4_alpha",""));
				
				
				
				currentMasterItem.setCellBarImageUrl(jsonObject.getString("cell_bar_img"));
				currentMasterItem.setCellBarImageMd5(jsonObject.getString("cell_bar_img_md5"));
				currentMasterItem.setCellBarImageWidth(jsonObject.getString("cell_bar_img_width"));
				currentMasterItem.setCellBarImageHeight(jsonObject.getString("cell_bar_img_height"));
				
				// The action-image fields come from the cell_atn_* keys.
				currentMasterItem.setCellAtmImageUrl(jsonObject.getString("cell_atn_img"));
				currentMasterItem.setCellAtmImageMd5(jsonObject.getString("cell_atn_img_md5"));
				currentMasterItem.setCellAtmImageWidth(jsonObject.getString("cell_atn_img_width"));
				currentMasterItem.setCellAtmImageHeight(jsonObject.getString("cell_atn_img_height"));
				currentMasterItem.setCellAtmType(jsonObject.getString("cell_atn_type"));
				currentMasterItem.setCellAtmUrl(jsonObject.getString("cell_atn_url"));
				currentMasterItem.setCellType(jsonObject.getString("cell_type"));
				currentMasterItem.setMerchantSourceId(jsonObject.getString("merchant_source_id"));
				currentMasterItem.setMerchantSongUrl(jsonObject.getString("merc_song_url"));
				currentMasterItem.setMerchantAlbumUrl(jsonObject.getString("merc_album_url"));
				currentMasterItem.setMerchantArtistUrl(jsonObject.getString("merc_artist_url"));
				currentMasterItem.setMerchantVideoUrl(jsonObject.getString("merc_video_url"));
				currentMasterItem.setLyricsUrl(jsonObject.getString("lyrics_url"));
				currentMasterItem.setCellMd5(jsonObject.getString("cell_md5"));
				
				// Set only after every required key was read.
				currentMasterItem.setLoadComplete(true);
				
				
			}catch (JSONException ex) {
				// The failure goes to the stack trace output, not to LogFactory as in the other
				// parsers.
				ex.printStackTrace();
			
			}			
			
			
		}
		System.gc();			
		return currentMasterItem;
	}

}
