/*
 * Keeps the parsed headlines in insertion order next to the raw JSON snapshot and the load flag
 * that JsonStorable requires. Storage can save the snapshot, and a parser can rebuild the list
 * from it. Items are only appended; nothing here removes or reorders them.
 */
package com.mirabex.tunekast3.models;

import com.mirabex.tunekast3.utils.JsonStorable;

import java.util.ArrayList;
import java.util.List;

/**
 * The headlines scrolled by TickerController, in feed order. The JSON data is the snapshot
 * TickerParser made (the URLs and each feed's raw text), from which the ticker is rebuilt.
 */
public class Ticker implements JsonStorable {

    private String jsonData;
    private boolean isLoadComplete;

    /**
     * Starts empty, so before any item is added getSize is 0 and getRssItem returns null.
     */
    private List<RssItem> rssItems = new ArrayList<RssItem>();

    @Override
    public boolean getLoadComplete() {
        return isLoadComplete;
    }

    @Override
    public void setLoadComplete(boolean isLoadComplete) {
        this.isLoadComplete = isLoadComplete;
    }

    @Override
    public String getJsonData() {
        return jsonData;
    }

    @Override
    public void setJsonData(String jsonData) {
        this.jsonData = jsonData;
    }

    public void addRssItem(RssItem rssItem) {
        rssItems.add(rssItem);
    }

    /**
     * Returns null for an index outside the list; the ticker's drawing loop reads one past the end.
     */
    public RssItem getRssItem(int index) {
        // With 3 items, for example, index 3 or -1 gives null rather than an
        // IndexOutOfBoundsException.
        if (index >= 0 && index < rssItems.size()) {
            return rssItems.get(index);
        }
        return null;
    }

    public int getSize() {
        return rssItems.size();
    }

}
