/*
 * Holds a list of breaking-news items together with an interval value, a load-complete flag and a
 * raw JSON string. Every list operation here synchronizes on this instance, so adds, clears,
 * counts and indexed reads made from different threads run one at a time.
 */
package com.mirabex.tunekast3.models;

import com.mirabex.tunekast3.utils.JsonStorable;

import java.io.Serializable;
import java.util.ArrayList;

public class BreakingNews implements Serializable, JsonStorable {

    private volatile ArrayList<BreakingNewsItem> items = new ArrayList<>();
    private int Interval;

    private boolean isLoadComplete;
    private String jsonData;

    public boolean getLoadComplete() {
        return isLoadComplete;
    }

    public void setLoadComplete(boolean isLoadComplete) {
        this.isLoadComplete = isLoadComplete;
    }

    public String getJsonData() {
        return jsonData;
    }

    public void setJsonData(String jsonData) {
        this.jsonData = jsonData;
    }

    public int getInterval() {
        return Interval;
    }

    public void setInterval(int interval) {
        Interval = interval;
    }

    /**
     * Returns the stored list itself, not a copy, so later addItem or clearItems calls show
     * through it.
     */
    public synchronized ArrayList<BreakingNewsItem> getItems() {
        return items;
    }

    public synchronized void addItem(BreakingNewsItem item) {
        items.add(item);
    }

    public synchronized void clearItems() {
        items.clear();
    }

    public synchronized int itemsCount() {
        return items.size();
    }

    /**
     * Out-of-range positions give null instead of throwing: with three items, positions -1 and 3
     * both return null.
     */
    public synchronized BreakingNewsItem itemAt(int position) {
        if (position >=0 && position < items.size()) {
            return items.get(position);
        }
        return null;
    }

    @Override
    public String toString() {
        return "BreakingNews [items=" + items + ", Interval=" + Interval + "]";
    }


}
