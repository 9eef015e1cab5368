/*
 * Wraps a list of WebViewCellItem together with the raw JSON string it was stored as. It also
 * carries the load-complete and need-refresh flags that JsonStorable and MetadataDrivenModel ask
 * for. Equality looks only at the item lists. However, a set need-refresh flag on either side
 * makes equals return false, so a refresh request makes the model look changed even when its items
 * are identical.
 */
package com.mirabex.tunekast3.models;

import com.mirabex.tunekast3.polling.MetadataDrivenModel;
import com.mirabex.tunekast3.utils.JsonStorable;

import java.io.Serializable;
import java.util.ArrayList;

public class WebViewCellMaster implements Serializable, JsonStorable, MetadataDrivenModel {
    private static final long serialVersionUID = -6472051976952944433L;
    /**
     * Starts as an empty list, but setItems can replace it with null. size and getItem both check
     * for null.
     */
    private ArrayList<WebViewCellItem> items = new ArrayList<WebViewCellItem>();
    private String jsonData;
    private boolean isLoadComplete;
    private boolean needRefresh = false;

    @Override
    public String getJsonData() {
        return jsonData;
    }

    @Override
    public void setJsonData(String jsonData) {
        this.jsonData = jsonData;
    }

    public ArrayList<WebViewCellItem> getItems() {
        return items;
    }

    public void setItems(ArrayList<WebViewCellItem> items) {
        this.items = items;
    }

    public int size() {
        int result = 0;
        if (items != null) {
            result = items.size();
        }
        return result;
    }

    /**
     * Returns null instead of throwing when the list is null or the index falls outside 0 to
     * size-1. For example, getItem(3) on a two-item list returns null.
     */
    public WebViewCellItem getItem(int index) {
        WebViewCellItem result = null;
        if (items != null) {
            if (index >= 0 && index < items.size()) {
                result = items.get(index);
            }
        }
        return result;
    }

    public void addItem(WebViewCellItem item) {
        items.add(item);
    }

    @Override
    public boolean getLoadComplete() {
        return isLoadComplete;
    }

    @Override
    public void setLoadComplete(boolean value) {
        isLoadComplete = value;
    }

    @Override
    public void setNeedRefresh(boolean isNeed) {
        this.needRefresh = isNeed;
    }

    private boolean isNeedRefresh() {
        return this.needRefresh;
    }

    @Override
    public int hashCode() {
        final int prime = 31;
        int result = 1;
        // Only the item list feeds the hash. jsonData and both flags are ignored, which matches
        // the fields equals compares.
        result = prime * result + ((items == null) ? 0 : items.hashCode());
        return result;
    }

    @Override
    public boolean equals(Object obj) {
        // needRefresh is tested before the identity check. So after setNeedRefresh(true), even
        // a.equals(a) is false. When both flags are clear, the objects must have the same class
        // and either both lists null or equal lists.
        return !needRefresh && (this == obj || (obj != null && getClass() == obj.getClass() && !((WebViewCellMaster) obj).isNeedRefresh() && (items == null ? ((WebViewCellMaster) obj).items == null : items
                .equals(((WebViewCellMaster) obj).items))));
    }
}
