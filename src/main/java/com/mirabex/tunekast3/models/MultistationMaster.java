/*
 * Holds the station list together with its cache metadata (last update time, list MD5, time taken,
 * poll URL and period) and the raw JSON it was loaded from. Lookups scan the list linearly, by
 * position, station id, or exact genre or city name. getGenres and getCites collect the distinct
 * values in sorted order. getJsonData merges the last update time and the last played station id
 * into the stored JSON so both are saved with it.
 */
package com.mirabex.tunekast3.models;

import com.mirabex.tunekast3.utils.JsonStorable;
import com.axhive.logging.LogFactory;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class MultistationMaster implements JsonStorable, Serializable {

	public static final String SHARED_MULTISTATION_FIRST = "SHARED_MULTISTATION_FIRST";

	/**
	 * Starts at -1 until setLastUpdateTime is called; getJsonData writes the value as it is.
	 */
	private long lastUpdateTime = -1;

	private String listMd5;

	private long timeTaken;

	private String cachePollUrl;

	private int cachePriod;

	private String jsonData;

	private List<MultistationItem> stations = new ArrayList<MultistationItem>();
	
	/**
	 * Starts at -1 until set, and is written into the JSON by getJsonData.
	 */
	private int lastPlayedStationId = -1;

	public int getLastPlayedStationId() {
		return lastPlayedStationId;
	}

	public void setLastPlayedStationId(int stationId) {
		this.lastPlayedStationId = stationId;
	}

	public long getLastUpdateTime() {
		return lastUpdateTime;
	}

	public void setLastUpdateTime(long lastUpdateTime) {
		this.lastUpdateTime = lastUpdateTime;
	}

	public int getCachePriod() {
		return cachePriod;
	}

	public void setCachePriod(int cachePriod) {
		this.cachePriod = cachePriod;
	}

	public String getCachePollUrl() {
		return cachePollUrl;
	}

	public void setCachePollUrl(String cachePollUrl) {
		this.cachePollUrl = cachePollUrl;
	}

	public long getTimeTaken() {
		return timeTaken;
	}

	public void setTimeTaken(long timeTaken) {
		this.timeTaken = timeTaken;
	}

	public String getListMd5() {
		return listMd5;
	}

	public void setListMd5(String listMd5) {
		this.listMd5 = listMd5;
	}

	/**
	 * Returns the live list, so changes made by the caller alter this object's stations.
	 */
	public List<MultistationItem> getStations() {
		return stations;
	}

	/**
	 * Stores the given list by reference. After passing null, getSize returns 0 and
	 * addCurrentMasterItem does nothing.
	 */
	public void setCurrentMasterItems(List<MultistationItem> stations) {
		this.stations = stations;
	}

	public void addCurrentMasterItem(MultistationItem multistationItem) {
		if (stations != null) {
			stations.add(multistationItem);
		}
	}

	public int getSize() {

		int size = 0;

		if (stations != null) {

			size = stations.size();
		}

		return size;
	}

	/**
	 * Returns null instead of throwing for a negative or too-large position or a null list.
	 */
	public MultistationItem getMultistationItem(int position) {

		if (stations != null && position >= 0 && position < stations.size()) {
			return stations.get(position);
		} else {
			return null;
		}
	}

	/**
	 * Adds last_update_time and last_played_station_id to the stored raw JSON; a null or malformed
	 * jsonData is logged and returned as it is.
	 */
	@Override
	public String getJsonData() {
		JSONObject json = null;
		try {
			// The stored JSON is parsed again on each call, and the two keys overwrite any values
			// it already holds.
			json = new JSONObject(jsonData);
			json.put("last_update_time", lastUpdateTime);
			json.put("last_played_station_id", lastPlayedStationId);
		} catch (JSONException e) {
			LogFactory.get().e(MultistationMaster.class, "fail to get json", e);
		}
		return json != null ? json.toString() : jsonData;
	}

	@Override
	public void setJsonData(String data) {
		this.jsonData = data;
	}

	@Override
	public boolean getLoadComplete() {
		return true;
	}

	@Override
	public void setLoadComplete(boolean value) {

	}

	/**
	 * The HashSet removes duplicates and the sort uses natural String order, so genres Rock, Jazz,
	 * Rock give [Jazz, Rock].
	 */
	public List<String> getGenres() {
		HashSet<String> items = new HashSet<String>();
		for (MultistationItem station : stations) {
			items.add(station.getGenreName());
		}

		ArrayList<String> result = new ArrayList<String>(items);
		Collections.sort(result);

		return result;
	}

	/**
	 * Returns a shallow copy: the caller can change the list without touching stations, but the
	 * items themselves are shared.
	 */
	public ArrayList<MultistationItem> getForNoFull() {
		ArrayList<MultistationItem> result = new ArrayList<MultistationItem>();
		result.addAll(stations);
		return result;
	}

	public List<String> getCites() {
		HashSet<String> items = new HashSet<String>();
		for (MultistationItem station : stations) {
			items.add(station.getCity());
		}

		ArrayList<String> result = new ArrayList<String>(items);
		Collections.sort(result);

		return result;
	}

	/**
	 * Matching uses String.equals, so it is exact and case-sensitive. An empty list comes back
	 * when nothing matches.
	 */
	public ArrayList<MultistationItem> getStationsByGenre(String genre) {
		ArrayList<MultistationItem> result = new ArrayList<MultistationItem>();
		for (MultistationItem station : stations) {
			if (station.getGenreName().equals(genre)) {
				result.add(station);
			}
		}

		return result;
	}

	public ArrayList<MultistationItem> getStationsByCity(String city) {
		ArrayList<MultistationItem> result = new ArrayList<MultistationItem>();
		for (MultistationItem station : stations) {
			if (station.getCity().equals(city)) {
				result.add(station);
			}
		}

		return result;
	}

	/**
	 * Returns the first station with this id, or null when none matches.
	 */
	public MultistationItem getStationByStationId(int stationId) {
		MultistationItem result = null;
		for (MultistationItem item : stations) {
			if (item.getStationId() == stationId) {
				result = item;
				break;
			}
		}

		return result;
	}
}
