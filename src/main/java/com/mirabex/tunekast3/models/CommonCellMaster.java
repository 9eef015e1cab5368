/*
 * Holds a list of cell items along with its raw JSON, a load-complete flag and a refresh flag.
 * Equality compares the item lists element by element through the items' own equals. A set refresh
 * flag on either side makes the comparison false.
 */
package com.mirabex.tunekast3.models;

import com.mirabex.tunekast3.polling.MetadataDrivenModel;
import com.mirabex.tunekast3.utils.JsonStorable;

import java.io.Serializable;
import java.util.ArrayList;

public class CommonCellMaster implements Serializable, JsonStorable, MetadataDrivenModel {

    private static final long serialVersionUID = -1617066491057449401L;
    private String jsonData;
    private ArrayList<CommonCellItem> items = new ArrayList<>();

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

    public ArrayList<CommonCellItem> getItems() {
        return items;
    }

    public void setItems(ArrayList<CommonCellItem> items) {
        this.items = items;
    }

    /**
     * Returns 0 when the list was set to null through setItems.
     */
    public int size() {
        int result = 0;
        if (this.items != null) {
            result = this.items.size();
        }
        return result;
    }

    /**
     * Returns null for a null list or an out-of-range position.
     */
    public CommonCellItem getItem(int position) {
        CommonCellItem result = null;
        if (this.items != null && position >=0 && position < this.items.size()) {
            result = this.items.get(position);
        }
        return result;
    }

    /**
     * Unlike size and getItem, this needs a non-null list and throws otherwise.
     */
    public void addItem(CommonCellItem item) {
        items.add(item);
    }

    @Override
    public boolean getLoadComplete() {
        return this.isLoadComplete;
    }

    @Override
    public void setLoadComplete(boolean value) {
        this.isLoadComplete = value;
    }

    @Override
    public void setNeedRefresh(boolean isNeed) {
        this.needRefresh = isNeed;
    }

    private boolean isNeedRefresh() {
        return this.needRefresh;
    }

    /**
     * Depends on the list alone, matching the list comparison in equals.
     */
    @Override
    public int hashCode() {
        final int prime = 31;
        int result = 1;
        result = prime * result + ((items == null) ? 0 : items.hashCode());
        return result;
    }

    @Override
    public boolean equals(Object obj) {
        // Checked before the identity test, so an instance with the refresh flag set is unequal
        // even to itself.
        if (this.needRefresh) {
            return false;
        } else if (this == obj)
            return true;
        if (obj == null)
            return false;
        if (getClass() != obj.getClass())
            return false;
        CommonCellMaster other = (CommonCellMaster) obj;
        // isNeedRefresh is private, but it is readable here because other is of the same class.
        if (other.isNeedRefresh()) {
            return false;
        } else if (items == null) {
            if (other.items != null)
                return false;
        } else if (!items.equals(other.items))
            return false;
        return true;
    }
}
