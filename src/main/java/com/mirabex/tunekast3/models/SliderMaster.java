/*
 * Holds one slider's settings and its ordered list of SliderMasterItem cells as a serializable
 * model. It also carries raw JSON and a load flag through the JsonStorable methods. Callers fill
 * it through setters and addSliderMenuItem, read cells by index with getSliderMasterItem, and
 * compare a fresh copy with a held one through equals(SliderMaster), which logs whether the slider
 * needs updating. The item list is compared only through itemsMD5, not element by element.
 */
package com.mirabex.tunekast3.models;

import com.mirabex.tunekast3.utils.JsonStorable;
import com.axhive.logging.LogFactory;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public class SliderMaster implements Serializable,
		JsonStorable {
	/**
	 * Raw JSON text and a load flag kept for the JsonStorable methods; neither is read by equals
	 * or printed by toString.
	 */
	private String jsonData;
	private boolean isLoadComplete;
	/**
	 * Changing this value makes previously serialized instances fail to deserialize with
	 * InvalidClassException.
	 */
	private static final long serialVersionUID = 103984314385715147L;
	private String sliderId;
	private String city;
	private String state;
	private String dateTime;
	private String sliderType;
	private String sContent;
	private String viewType;
	private String pauseDuration;
	private String contOnInteract;
	private String pauseOnInteract;
	/**
	 * The only numeric setting; the other settings, pauseDuration included, are kept as strings
	 * and are never parsed here.
	 */
	private int pollingTime;
	private String pollingUrl;
	/**
	 * Compared in equals in place of the item list, so a change in items is noticed only if this
	 * value differs.
	 */
	private String itemsMD5;
	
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
	public void setJsonData(String data) {
		jsonData = data;
	}

	/**
	 * Starts as an empty list, so addSliderMenuItem works on a new instance; setSliderMasterItems
	 * can replace it with any list, null included.
	 */
	private List<SliderMasterItem> sliderMasterItems = new ArrayList<SliderMasterItem>();

	public String getSliderId() {
		return sliderId;
	}

	public void setSliderId(String sliderId) {
		this.sliderId = sliderId;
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

	public String getDateTime() {
		return dateTime;
	}

	public void setDateTime(String dateTime) {
		this.dateTime = dateTime;
	}

	public String getSliderType() {
		return sliderType;
	}

	public void setSliderType(String sliderType) {
		this.sliderType = sliderType;
	}

	public String getSecondContent() {
		return sContent;
	}

	public void setSecondContent(String sContent) {
		this.sContent = sContent;
	}

	public String getViewType() {
		return viewType;
	}

	public void setViewType(String viewType) {
		this.viewType = viewType;
	}

	public String getPauseDuration() {
		return pauseDuration;
	}

	public void setPauseDuration(String pauseDuration) {
		this.pauseDuration = pauseDuration;
	}

	public String getContOnInteract() {
		return contOnInteract;
	}

	public void setContOnInteract(String contOnInteract) {
		this.contOnInteract = contOnInteract;
	}

	public String getPauseOnInteract() {
		return pauseOnInteract;
	}

	public void setPauseOnInteract(String pauseOnInteract) {
		this.pauseOnInteract = pauseOnInteract;
	}

	public int getPollingTime() {
		return pollingTime;
	}

	public void setPollingTime(int pollingTime) {
		this.pollingTime = pollingTime;
	}

	/**
	 * Returns the live list, not a copy, so changes made through it alter this model.
	 */
	public List<SliderMasterItem> getSliderMasterItems() {
		return sliderMasterItems;
	}

	/**
	 * Stores the given reference as is; passing null makes addSliderMenuItem do nothing and
	 * getSliderMasterItem return null.
	 */
	public void setSliderMasterItems(List<SliderMasterItem> sliderMasterItems) {
		this.sliderMasterItems = sliderMasterItems;
	}

	/**
	 * Appends at the end, so indexes used by getSliderMasterItem follow insertion order; the item
	 * is dropped without notice when the list is null.
	 */
	public void addSliderMenuItem(SliderMasterItem sliderMenuItem) {
		if (sliderMasterItems != null) {
			sliderMasterItems.add(sliderMenuItem);
		}
	}

	/**
	 * Returns null instead of throwing for a null list or an out-of-range index: with three items,
	 * index 2 gives the last one and index 3 or -1 gives null.
	 */
	public SliderMasterItem getSliderMasterItem(int index) {
		SliderMasterItem selectedItem = null;
		if ((sliderMasterItems != null) && (index >= 0)
				&& (index < sliderMasterItems.size())) {
			selectedItem = sliderMasterItems.get(index);
		}
		return selectedItem;
	}

	/**
	 * Leaves out jsonData, isLoadComplete and itemsMD5; the list part prints each item through
	 * SliderMasterItem.toString.
	 */
	@Override
	public String toString() {
		return "SliderMaster [sliderId=" + sliderId + ", city=" + city
				+ ", state=" + state + ", dateTime=" + dateTime
				+ ", sliderType=" + sliderType + ", sContent=" + sContent
				+ ", viewType=" + viewType + ", pauseDuration=" + pauseDuration
				+ ", contOnInteract=" + contOnInteract + ", pauseOnInteract="
				+ pauseOnInteract + ", pollingTime=" + pollingTime
				+ ", pollingUrl=" + pollingUrl
				+ ", sliderMasterItems=" + sliderMasterItems + "]";
	}
	
	public String getPollingUrl() {
		return pollingUrl;
	}

	public void setPollingUrl(String pollingUrl) {
		this.pollingUrl = pollingUrl;
	}
	
	/**
	 * Takes a SliderMaster, so it overloads Object.equals; calls and collections that use an
	 * Object argument still get identity equality.
	 */
	public boolean equals (SliderMaster data){
		// Compares fields in order and stops at the first mismatch; sliderId is not compared, so
		// sliders with different ids but equal settings count as equal. Each compared field on
		// this side and data itself must be non-null, or the call throws NullPointerException.
		boolean res = true;
		if (!(city.equals(data.city))){
			res = false;
		} else if (!(state.equals(data.state))){
			res = false;
		} else if (!(dateTime.equals(data.dateTime))){
			res = false;
		} else if (!(sliderType.equals(data.sliderType))){
			res = false;
		} else if (!(sContent.equals(data.sContent))){
			res = false;
		} else if (!(viewType.equals(data.viewType))){
			res = false;
		} else if(!(pauseDuration.equals(data.pauseDuration))){
			res = false;
		} else if(!(contOnInteract.equals(data.contOnInteract))){
			res = false;
		} else if(!(pauseOnInteract.equals(data.pauseOnInteract))){
			res = false;
		} else if(!(pollingTime == data.pollingTime)){
			res = false;
		} else if(!(pollingUrl.equals(data.pollingUrl))){
			res = false;
		} else if(!(itemsMD5.equals((data.itemsMD5)))){
			res = false;
		}
		// Logs the outcome on every call, so the update decision shows in the log as well as in
		// the return value.
		if (res) {
			LogFactory.get().i(SliderMaster.class, "Slider not updated because models are equal");
		} else {
			LogFactory.get().i(SliderMaster.class, "Models are different. Need to update slider");
		}
		return res;
	}
	
	public String getItemsMD5() {
		return itemsMD5;
	}

	public void setItemsMD5(String itemsMD5) {
		this.itemsMD5 = itemsMD5;
	}
}
