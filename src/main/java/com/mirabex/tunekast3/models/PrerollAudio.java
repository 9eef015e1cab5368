/*
 * Holds one pre-roll audio entry (id, URL, MD5, interval and a list of tracking URLs) and turns it
 * into a JSON string for storage through the JsonStorable methods. getJsonData returns a string
 * set through setJsonData when there is one, and otherwise builds it once from getJsonObject and
 * keeps it. After that, setter calls change the fields but not the kept string. The tracking list
 * is shared by reference through its getter and setter.
 */
package com.mirabex.tunekast3.models;

import android.text.TextUtils;

import com.mirabex.tunekast3.utils.JsonStorable;
import com.axhive.logging.LogFactory;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class PrerollAudio implements Serializable, JsonStorable{

	private static final long serialVersionUID = -2934115384522013463L;
	private String audioId;
	private String audioUrl;
	private String audioMd5;
	/**
	 * Starts as an empty list; addTrackingUrl and getTrackingUrl both treat a null list, left by
	 * setAudioTrackingUrls(null), as empty instead of failing.
	 */
	private List<String> audioTrackingUrls = new ArrayList<String>();
	private long audioInterval;

	private boolean isLoadComplete;
	private String jsonData;
	
	/**
	 * @return the audioId
	 */
	public String getAudioId() {
		return audioId;
	}

	/**
	 * @param audioId the audioId to set
	 */
	public void setAudioId(String audioId) {
		this.audioId = audioId;
	}

	/**
	 * @return the audioUrl
	 */
	public String getAudioUrl() {
		return audioUrl;
	}

	/**
	 * @param audioUrl the audioUrl to set
	 */
	public void setAudioUrl(String audioUrl) {
		this.audioUrl = audioUrl;
	}

	/**
	 * @return the audioMd5
	 */
	public String getAudioMd5() {
		return audioMd5;
	}

	/**
	 * @param audioMd5 the audioMd5 to set
	 */
	public void setAudioMd5(String audioMd5) {
		this.audioMd5 = audioMd5;
	}

	/**
	 * @return the audioTrackingUrls
	 */
	public List<String> getAudioTrackingUrls() {
		return audioTrackingUrls;
	}

	/**
	 * @param audioTrackingUrls the audioTrackingUrls to set
	 */
	public void setAudioTrackingUrls(List<String> audioTrackingUrls) {
		// Stores the caller's list itself, so later changes the caller makes to that list show up
		// here and in the built JSON.
		this.audioTrackingUrls = audioTrackingUrls;
	}
	
	public void addTrackingUrl(String trackingUrl) {
		if (audioTrackingUrls != null) {
			audioTrackingUrls.add(trackingUrl);
		}
	}
	
	public String getTrackingUrl(int position) {
		// Out-of-range positions, such as -1 or 2 on a two-entry list, give the empty string
		// rather than null or an exception.
		String trackingUrl = "";
		if (audioTrackingUrls != null) {
			if (position >= 0 && position < audioTrackingUrls.size()) {
				trackingUrl = audioTrackingUrls.get(position);
			}
		}
		return trackingUrl;
	}

	/**
	 * @return the audioInterval
	 */
	public long getAudioInterval() {
		return audioInterval;
	}

	/**
	 * @param audioInterval the audioInterval to set
	 */
	public void setAudioInterval(long audioInterval) {
		this.audioInterval = audioInterval;
	}

	/* (non-Javadoc)
	 * @see com.mirabex.tunekast3.utils.JsonStorable#getJsonData()
	 */
	@Override
	public String getJsonData() {
		// TextUtils.isEmpty is true for both null and "", so either value triggers a build from
		// the current fields; the result is then kept, and calling setJsonData(null) is the way to
		// force a fresh build.
		if (TextUtils.isEmpty(jsonData)) {
			jsonData = getJsonObject().toString();
		}
		return jsonData;
	}

	/* (non-Javadoc)
	 * @see com.mirabex.tunekast3.utils.JsonStorable#setJsonData(java.lang.String)
	 */
	@Override
	public void setJsonData(String jsonData) {
		this.jsonData = jsonData;
	}
	
	

	/* (non-Javadoc)
	 * @see com.mirabex.tunekast3.utils.JsonStorable#getLoadComplete()
	 */
	@Override
	public boolean getLoadComplete() {
		return isLoadComplete;
	}

	/* (non-Javadoc)
	 * @see com.mirabex.tunekast3.utils.JsonStorable#setLoadComplete(boolean)
	 */
	@Override
	public void setLoadComplete(boolean isLoadComplete) {
		this.isLoadComplete = isLoadComplete;
	}

	
	
	/* (non-Javadoc)
	 * @see java.lang.Object#toString()
	 */
	@Override
	public String toString() {
		StringBuilder builder = new StringBuilder();
		builder.append("PrerollAudio [audioId=");
		builder.append(audioId);
		builder.append(", audioUrl=");
		builder.append(audioUrl);
		builder.append(", audioMd5=");
		builder.append(audioMd5);
		builder.append(", audioTrackingUrls=");
		builder.append(audioTrackingUrls);
		builder.append(", audioInterval=");
		builder.append(audioInterval);
		builder.append("]");
		return builder.toString();
	}
	
	/**
	 * Builds the object with keys pre_roll_audio_id, pre_roll_audio_url, pre_roll_audio_md5,
	 * pre_roll_audio_interval (stored as a number) and pre_roll_audio_tracking (an array in list
	 * order); a JSONException is logged and the object filled so far is returned.
	 */
	public JSONObject getJsonObject() {
		JSONObject json = new JSONObject();
		try {
			json.put("pre_roll_audio_id", getAudioId());
			json.put("pre_roll_audio_url", getAudioUrl());
			json.put("pre_roll_audio_md5", getAudioMd5());
			json.put("pre_roll_audio_interval", getAudioInterval());
			JSONArray jsonPrerollTrackings = new JSONArray(); 
			for(String audioTrackingUrl : audioTrackingUrls) {
				jsonPrerollTrackings.put(audioTrackingUrl);
			}
			json.put("pre_roll_audio_tracking", jsonPrerollTrackings);
		} catch (JSONException e) {
			LogFactory.get().e(PrerollAudio.class, "Fail to generate json data", e);
		}			
		return json;
	}

}
