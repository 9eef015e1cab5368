/*
 * Holds five ad setting strings and writes them out as one flat JSON object through JsonStorable.
 */
package com.mirabex.tunekast3.models;

import com.mirabex.tunekast3.utils.JsonStorable;
import com.axhive.logging.LogFactory;

import org.json.JSONException;
import org.json.JSONObject;

public class LyricsHelperData implements JsonStorable{

	private String adSiteId;
	private String adPartnerId;
	private String adParameters;
	private String adWidth;
	private String adHeight;

	/**
	 * Returns true unconditionally; setLoadComplete does not change it.
	 */
	@Override
	public boolean getLoadComplete() {
		return true;
	}

	@Override
	public void setLoadComplete(boolean isLoadComplete) {
	}

	/**
	 * Writes each ad field under its own key. org.json drops a key whose value is null, so unset
	 * fields are left out of the output rather than written as null.
	 */
	@Override
	public String getJsonData() {
		JSONObject json = null;
		try {
			json = new JSONObject();
			json.put("adSiteId", adSiteId); 
			json.put("adPartnerId", adPartnerId); 
			json.put("adParameters", adParameters); 
			json.put("adWidth", adWidth); 
			json.put("adHeight", adHeight); 
		} catch (JSONException e) {
			LogFactory.get().e(Playlist.class,"fail to get json", e);
		}
		return json.toString();
	}

	@Override
	public void setJsonData(String data) {

	}
	public String getAdSiteId() {
		return adSiteId;
	}
	public void setAdSiteId(String adSiteId) {
		this.adSiteId = adSiteId;
	}
	public String getAdPartnerId() {
		return adPartnerId;
	}
	public void setAdPartnerId(String adPartnerId) {
		this.adPartnerId = adPartnerId;
	}
	public String getAdParameters() {
		return adParameters;
	}
	public void setAdParameters(String adParameters) {
		this.adParameters = adParameters;
	}
	public String getAdWidth() {
		return adWidth;
	}
	public void setAdWidth(String adWidth) {
		this.adWidth = adWidth;
	}
	public String getAdHeight() {
		return adHeight;
	}
	public void setAdHeight(String adHeight) {
		this.adHeight = adHeight;
	}

}
