/*
 * A serializable model for a block of ad cells: a list of AdCellItem plus layout strings, the raw
 * JSON it came from and a load-complete flag. size and getItem tolerate a null list and
 * out-of-range indexes. equals compares only the item lists. It reports a difference whenever
 * either side has needRefresh set, so callers that compare an old and a new model treat the pair
 * as changed.
 */
package com.mirabex.tunekast3.models;

import com.mirabex.tunekast3.polling.MetadataDrivenModel;
import com.mirabex.tunekast3.utils.JsonStorable;

import java.io.Serializable;
import java.util.ArrayList;

public class AdCellMaster implements Serializable, JsonStorable, MetadataDrivenModel{

    private static final long serialVersionUID = 6459188614514132984L;

	/**
	 * Starts as an empty list, so addItem works before any setItems call.
	 */
	private ArrayList<AdCellItem> items = new ArrayList<AdCellItem>();
    private String layoutMoreDest;
    private String layoutMoreUrl;
    private String titleLayout;
    
    private String jsonData;
    private boolean isLoadComplete;
    // when set, equals() always reports a difference so the model gets refreshed
    private boolean needRefresh = false;
    
    
	@Override
	public String getJsonData() {
		return jsonData;
	}

	@Override
	public void setJsonData(String jsonData) {
		this.jsonData = jsonData;
	}

	public ArrayList<AdCellItem> getItems() {
		return items;
	}

	public void setItems(ArrayList<AdCellItem> items) {
		this.items = items;
	}
	
	/**
	 * Returns 0 rather than throwing when items was replaced with null.
	 */
	public int size(){
		int result = 0;
		
		if (items != null) {
			result = items.size();
		}
		
		return result;
	}
	
	public AdCellItem getItem(int location){
		AdCellItem result = null;
		
		// Any index below 0 or at or past the list size returns null instead of throwing; for
		// example, getItem(3) on a two-item list gives null.
		if (items != null && location >= 0 && location < items.size()) {
			result = items.get(location);
		}
		
		return result;
	}
	
	public void addItem(AdCellItem item){
		items.add(item);
	}

	@Override
	public boolean getLoadComplete() {
		return isLoadComplete;
	}

	@Override
	public void setLoadComplete(boolean loadComplete) {
		this.isLoadComplete = loadComplete;
	}

	public String getLayoutMoreDest() {
		return layoutMoreDest;
	}

	public void setLayoutMoreDest(String layoutMoreDest) {
		this.layoutMoreDest = layoutMoreDest;
	}

	public String getLayoutMoreUrl() {
		return layoutMoreUrl;
	}

	public void setLayoutMoreUrl(String layoutMoreUrl) {
		this.layoutMoreUrl = layoutMoreUrl;
	}

	public String getTitleLayout() {
		return titleLayout;
	}

	public void setTitleLayout(String titleLayout) {
		this.titleLayout = titleLayout;
	}

	@Override
	public void setNeedRefresh(boolean isNeed) {
		this.needRefresh = isNeed;
	}

	public boolean isNeedRefresh() {
		return needRefresh;
	}

	@Override
	public int hashCode() {
		// Uses only items, matching the one field equals compares, so models with equal item lists
		// share a hash code.
		final int prime = 31;
		int result = 1;
		result = prime * result + ((items == null) ? 0 : items.hashCode());
		return result;
	}

	@Override
	public boolean equals(Object obj) {
        // This runs before the identity check, so while the flag is set even a.equals(a) is false.
        if(needRefresh){
            return false;
        }

		if (this == obj)
			return true;
		if (obj == null)
			return false;
		if (getClass() != obj.getClass())
			return false;
		AdCellMaster other = (AdCellMaster) obj;

		// A flagged model on the other side also forces a mismatch, so the result is the same
		// whichever side is flagged.
		if (other.isNeedRefresh())
		{
			return false;
		}

		// Equality falls through to ArrayList.equals, which compares AdCellItem elements in order
		// by their own equals. Layout strings, JSON and flags are ignored.
		if (items == null) {
			if (other.items != null)
				return false;
		} else if (!items.equals(other.items))
			return false;

		return true;
	}

	
}
