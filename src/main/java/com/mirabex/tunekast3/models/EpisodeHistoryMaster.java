/*
 * Keeps a history of episode entries in an ordered list plus a map from episode id to entry, and
 * turns the list into JSON. addItem and removeItem update both structures together. sortByTime
 * reorders only the list, and the map stays valid because it holds the same item references.
 * getJsonData writes the current list order, so call sortByTime first if the output should run
 * from oldest to newest.
 */
package com.mirabex.tunekast3.models;

import com.mirabex.tunekast3.utils.JsonStorable;
import com.axhive.logging.LogFactory;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class EpisodeHistoryMaster implements JsonStorable {
	private ArrayList<EpisodeHistoryItem> items = new ArrayList<EpisodeHistoryItem>();
	private HashMap<String, EpisodeHistoryItem> itemByEpisode = new HashMap<String, EpisodeHistoryItem>();

	public int size() {
		return items.size();
	}

	/**
	 * Appends to the list and maps the episode id to this item. If an item with the same id is
	 * already present, the map now points at the new item while both stay in the list. Passing
	 * needSort false and calling sortByTime once after a batch of adds avoids one sort per item.
	 */
	public void addItem(EpisodeHistoryItem item, boolean needSort) {
		items.add(item);
		itemByEpisode.put(item.getEpisodeId(), item);

		if (needSort) {
			sortByTime();
		}
	}

	public EpisodeHistoryItem getItem(int index) {
		return items.get(index);
	}

	/**
	 * Throws IndexOutOfBoundsException for an index outside 0..size()-1. The map entry is dropped
	 * by the removed item's episode id.
	 */
	public void removeItem(int idex) {
		EpisodeHistoryItem item = items.remove(idex);

		if (item != null) {
			itemByEpisode.remove(item.getEpisodeId());
		}
	}

	public EpisodeHistoryItem getByEpisode(String episodeId) {
		EpisodeHistoryItem result = itemByEpisode.get(episodeId);

		return result;
	}

	@Override
	public String getJsonData() {
		String result = generateJsonData().toString();

		return result;
	}

	@Override
	public void setJsonData(String data) {
	}

	@Override
	public boolean getLoadComplete() {
		return true;
	}

	@Override
	public void setLoadComplete(boolean value) {
	}

	/**
	 * Sorts by saved time, oldest first: times 30, 10, 20 become 10, 20, 30. The object sort is
	 * stable, so equal times keep their previous order. The list is cleared and refilled in place,
	 * so getItem still returns the same item objects.
	 */
	public void sortByTime() {
		Object[] unsorted = items.toArray();

		Arrays.sort(unsorted, new Comparator<Object>() {
			@Override
			public int compare(Object lhs, Object rhs) {
				EpisodeHistoryItem l = (EpisodeHistoryItem) lhs;
				EpisodeHistoryItem r = (EpisodeHistoryItem) rhs;

				return l.getSavedTime() > r.getSavedTime() ? 1 : (l.getSavedTime() < r.getSavedTime() ? -1 : 0);
			}
		});

		items.clear();

		for (Object object : unsorted) {
			items.add((EpisodeHistoryItem) object);
		}
	}

	/**
	 * Builds {"items":[{"episodeId","position","time"}, ...]} in list order. On a JSONException
	 * the error is logged and the object comes back without the items array.
	 */
	private JSONObject generateJsonData() {
		JSONObject json = new JSONObject();

		try {
			JSONArray itemsJson = new JSONArray();

			for (EpisodeHistoryItem item : items) {
				JSONObject itemJson = new JSONObject();

				itemJson.put("episodeId", item.getEpisodeId());
				itemJson.put("position", item.getPlayPosition());
				itemJson.put("time", item.getSavedTime());

				itemsJson.put(itemJson);
			}

			json.put("items", itemsJson);
		} catch (JSONException ex) {
			LogFactory.get().e(EpisodeHistoryMaster.class, "fail to save items to json", ex);
		}

		return json;
	}
}
