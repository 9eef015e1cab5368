/*
 * Keeps the ordered list of download items and turns it into JSON of the form {"items": [...]},
 * one entry per item from DownloadItem.getJson. Lookups and removal go by episode id and scan the
 * list from the start, so the first matching item wins.
 */
package com.mirabex.tunekast3.models;

import com.mirabex.tunekast3.utils.JsonStorable;

import java.io.Serializable;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class DownloadMaster implements Serializable, JsonStorable {

  private ArrayList<DownloadItem> items = new ArrayList<DownloadItem>();

  private String jsonData;

  /**
   * Rebuilds the text from the current items on each call and stores it in jsonData, overwriting
   * anything set through setJsonData; a JSONException yields "" rather than null.
   */
  @Override
  public String getJsonData() {

    try {
      JSONObject obj = new JSONObject();
      JSONArray itemsArray = new JSONArray();
      for (DownloadItem downloadItem : items) {
        JSONObject item = downloadItem.getJson();
        itemsArray.put(item);
      }
      obj.put("items", itemsArray);
      jsonData = obj.toString();
    } catch (JSONException e) {
      jsonData = "";
    }

    return jsonData;
  }

  @Override
  public void setJsonData(String jsonData) {
    this.jsonData = jsonData;
  }

  @Override
  public boolean getLoadComplete() {
    return true;
  }

  @Override
  public void setLoadComplete(boolean isLoadComplete) {
  }

  /**
   * Returns the live list, so callers can add or remove items directly and the next getJsonData
   * reflects those changes.
   */
  public ArrayList<DownloadItem> getItems() {
    return items;
  }

  /**
   * Returns null for a null id or when no item matches.
   */
  public DownloadItem getItemById(String episodeId) {
    if (episodeId != null) {
      for (DownloadItem item : this.items) {
        if (episodeId.equals(item.getId())) {
          return item;
        }
      }
    }
    return null;
  }

  /**
   * Returns -1 for a null id or no match; an item whose getId is null never matches, since a
   * non-null id never equals null.
   */
  public int getItemIndexById(String episodeId) {
    int index = -1;
    if (episodeId != null) {
      for (int i = 0; i < this.items.size(); i++) {
        if (episodeId.equals(this.items.get(i).getId())) {
          index = i;
          break;
        }
      }
    }
    return index;
  }

  /**
   * Removes only the first item with that id, leaving any duplicates in the list, and returns null
   * when nothing was removed.
   */
  public DownloadItem removeItemWithId(String id) {
    DownloadItem removedItem = null;
    int index = getItemIndexById(id);
    if (index >= 0) {
      removedItem = items.remove(index);
    }
    return removedItem;
  }
}
