/*
 * Carries one station's listing data: numeric id, two names, genre in two fields, city and state,
 * icon URL with MD5, two text lines and a next-screen URL. Alongside the plain fields it keeps the
 * raw JSON string and a load-complete flag for JsonStorable, both set by the caller. Nothing here
 * parses jsonData into the fields. getAddress is the only derived value.
 */
package com.mirabex.tunekast3.models;

import android.text.TextUtils;

import com.mirabex.tunekast3.utils.JsonStorable;

import java.io.Serializable;

public class MultistationItem implements Serializable, JsonStorable {

	private int stationId;
	private String displayStationName;
	private String stationName;
	private String genreNameSpa;
	private String genreName;
	private String city;
	private String state;
	private String icon;
	private String iconMd5;
	private String text1;
	private String text2;
	private String nxtSrnUrl;
	private String jsonData;
	/**
	 * Starts false and changes only through setLoadComplete.
	 */
	private boolean isLoadComplete = false;

	public int getStationId() {
		return stationId;
	}

	public void setStationId(int stationId) {
		this.stationId = stationId;
	}

	public String getDisplayStationName() {
		return displayStationName;
	}

	public void setDisplayStationName(String displayStationName) {
		this.displayStationName = displayStationName;
	}

	public String getStationName() {
		return stationName;
	}

	/**
	 * TextUtils.isEmpty treats null and "" alike. A non-empty state gives "city, state", so city
	 * Austin and state TX give "Austin, TX". With an empty state, an empty city gives "" and any
	 * other city gives the city alone, e.g. "Austin".
	 */
	public String getAddress() {
		if (!TextUtils.isEmpty(state)) {
			return city + ", " + state;
		} else if (TextUtils.isEmpty(city)) {
			return "";
	
		} else {
			return city;
		}
	}

	public void setStationName(String stationName) {
		this.stationName = stationName;
	}


	public String getGenreNameSpa() {
		return genreNameSpa;
	}

	/**
	 * Writes genreNameSpa.
	 */
	public void setGenreNameSpa(String genreName) {
		this.genreNameSpa = genreName;
	}

	public String getGenreName() {
		return genreName;
	}

	/**
	 * Sets genreName.
	 */
	public void setGenreName(String genre_name_spa) {
		this.genreName = genre_name_spa;
	}

	public String getCity() {
		return city;
	}

	public void setCity(String city) {
		this.city = city;
	}

	public String getState() {
		return state;
	}

	public void setState(String state) {
		this.state = state;
	}

	public String getIcon() {
		return icon;
	}

	public void setIcon(String icon) {
		this.icon = icon;
	}

	public String getIconMd5() {
		return iconMd5;
	}

	public void setIconMd5(String icon_md5) {
		this.iconMd5 = icon_md5;
	}

	public String getText1() {
		return text1;
	}

	public void setText1(String text1) {
		this.text1 = text1;
	}

	public String getText2() {
		return text2;
	}

	public void setText2(String text2) {
		this.text2 = text2;
	}

	public String getNxtSrnUrl() {
		return nxtSrnUrl;
	}

	public void setNxtSrnUrl(String nxt_srn_url) {
		this.nxtSrnUrl = nxt_srn_url;
	}

	@Override
	public String getJsonData() {
		return jsonData;
	}

	@Override
	public void setJsonData(String data) {
		this.jsonData = data;
	}

	@Override
	public boolean getLoadComplete() {
		return isLoadComplete;
	}

	@Override
	public void setLoadComplete(boolean value) {
		this.isLoadComplete = value;
	}

	@Override
	public String toString() {
		return "MultistationItem [stationId=" + stationId + ", displayStationName=" + displayStationName + ", stationName=" + stationName + ", genreNameSpa="
				+ genreNameSpa + ", genreName=" + genreName + ", city=" + city + ", state=" + state + ", icon=" + icon + ", iconMd5=" + iconMd5 + ", text1=" + text1
				+ ", text2=" + text2 + ", nxtSrnUrl=" + nxtSrnUrl + ", jsonData=" + jsonData + ", isLoadComplete=" + isLoadComplete + "]";
	}

}
