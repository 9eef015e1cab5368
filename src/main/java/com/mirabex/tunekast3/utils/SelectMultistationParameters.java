/*
 * Wraps the station list so it can travel as one Serializable extra. The constructor copies the
 * caller's list into a new ArrayList, so later changes to that list don't reach the extra, and a
 * null list throws.
 */
package com.mirabex.tunekast3.utils;

import com.mirabex.tunekast3.models.MultistationItem;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * The stations SelectStationActivity lists; passed in the intent extras under this class's simple
 * name.
 */
public class SelectMultistationParameters implements Serializable {

    private static final long serialVersionUID = 1L;

    private ArrayList<MultistationItem> items;

    public SelectMultistationParameters(List<MultistationItem> items) {
        this.items = new ArrayList<MultistationItem>(items);
    }

    public ArrayList<MultistationItem> getItems() {
        return items;
    }
}
