/*
 * Holds one navigation screen's settings: element count, display and polling times, a polling URL,
 * four background images each stored as a URL plus an MD5, and the menu item list. It also keeps
 * the raw JSON and load flag for JsonStorable. The count helpers and equals work on menuItems and
 * treat the item names "ad" and "empty" as special. equals compares several scalar fields, then
 * the item counts, then each item's toSimpleString by position, and logs an error whenever the two
 * controls differ.
 */
package com.mirabex.tunekast3.models;

import android.text.TextUtils;

import com.mirabex.tunekast3.utils.JsonStorable;
import com.axhive.logging.LogFactory;

import java.io.Serializable;
import java.util.ArrayList;

public class NavigationControl implements Serializable,JsonStorable{


	public static final String  BACKGROUND_NAME = "background_name";
	public static final String  CONTROL_BACKGROUND_NAME = "control_background_name";
	public static final String  SEMI_BACKGROUND_NAME = "semi_background_name";
	public static final String  CLOSE_BACKGROUND_NAME = "close_background_name";

	private static final long serialVersionUID = -7622854972358377623L;
	
	/**
	 * Raw JSON and load flag for JsonStorable; they are only stored and returned here.
	 */
	private String jsonData;
	private boolean isLoadComplete;
	
	private int elementCount;
	private int displayTime;
	private int pollingTime;
	
	private String backgroundUrl;
	private String backgroundMd5;
	
	private String controlBackgroundUrl;
	private String controlBackgroundMd5;
	
	
	private String semiBackgroundUrl;
	private String semiBackgroundMd5;
	
	private String closeBackgroundUrl;
	private String closeBackgroundMd5;
	
	
	private String pollingUrl;
	
	
	private ArrayList<MenuItem> menuItems = new ArrayList<MenuItem>();
	/**
	 * A separate list, set only through setMenuItemsWithoutAd. getSizeWithoutAd counts from
	 * menuItems instead, and equals does not compare this list.
	 */
	private ArrayList<MenuItem> menuItemsWithoutAd = new ArrayList<MenuItem>();
	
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
		this.jsonData = data;
	
		
	}

	public int getElementCount() {
		return elementCount;
	}
	public void setElementCount(int elementCount) {
		this.elementCount = elementCount;
	}
	public int getDisplayTime() {
		return displayTime;
	}
	public void setDisplayTime(int displayTime) {
		this.displayTime = displayTime;
	}
	public String getBackgroundUrl() {
		return backgroundUrl;
	}
	public void setBackgroundUrl(String backgroundUrl) {
		this.backgroundUrl = backgroundUrl;
	}


	
	public String getCloseBackgroundUrl() {
		return closeBackgroundUrl;
	}
	public void setCloseBackgroundUrl(String closeBackgroundUrl) {
		this.closeBackgroundUrl = closeBackgroundUrl;
	}
	public String getCloseBackgroundMd5() {
		return closeBackgroundMd5;
	}
	public void setCloseBackgroundMd5(String closeBackgroundMd5) {
		this.closeBackgroundMd5 = closeBackgroundMd5;
	}
	
	public String getSemiBackgroundUrl() {
		return semiBackgroundUrl;
	}
	public void setSemiBackgroundUrl(String semiBackgroundUrl) {
		this.semiBackgroundUrl = semiBackgroundUrl;
	}
	public String getSemiBackgroundMd5() {
		return semiBackgroundMd5;
	}
	public void setSemiBackgroundMd5(String semiBackgroundMd5) {
		this.semiBackgroundMd5 = semiBackgroundMd5;
	}
	public String getControlBackgroundUrl() {
		return controlBackgroundUrl;
	}
	public void setControlBackgroundUrl(String controlBackgroundUrl) {
		this.controlBackgroundUrl = controlBackgroundUrl;
	}
	public String getControlBackgroundMd5() {
		return controlBackgroundMd5;
	}
	public void setControlBackgroundMd5(String controlBackgroundMd5) {
		this.controlBackgroundMd5 = controlBackgroundMd5;
	}

	public String getBackgroundMd5() {
		return backgroundMd5;
	}
	public void setBackgroundMd5(String backgroundMd5) {
		this.backgroundMd5 = backgroundMd5;
	}
	public ArrayList<MenuItem> getMenuItems() {
		return menuItems;
	}
	public void setMenuItems(ArrayList<MenuItem> menuItems) {
		this.menuItems = menuItems;
	}
	public ArrayList<MenuItem> getMenuItemsWithoutAd() {
		return menuItemsWithoutAd;
	}
	public void setMenuItemsWithoutAd(ArrayList<MenuItem> menuItemsWithoutAd) {
		this.menuItemsWithoutAd = menuItemsWithoutAd;
	}
	/**
	 * Returns 0 when menuItems is null.
	 */
	public int getSize(){
		int size = 0;
		if (menuItems != null){
			size = menuItems.size();
		}
		return size;
	}
	
	/**
	 * Counts the entries in menuItems whose name is not "ad", so names [home, ad, news] give 2.
	 * Each item must have a non-null name.
	 */
	public int getSizeWithoutAd(){
		int size = 0;
		if (menuItems != null){
			for (int i = 0;i<menuItems.size();i++){
				if (!menuItems.get(i).getName().equals("ad")){
					size++;
				}
			}

		}
		return size;
	}
	public int getPollingTime() {
		return pollingTime;
	}
	public void setPollingTime(int pollingTime) {
		this.pollingTime = pollingTime;
	}
	public String getPollingUrl() {
		return pollingUrl;
	}
	public void setPollingUrl(String pollingUrl) {
		this.pollingUrl = pollingUrl;
	}
	
	/**
	 * Counts the entries whose name is not "empty", so [home, empty, empty] gives 1. Unlike
	 * getSize, this expects menuItems to be non-null.
	 */
	public int getCountOfNonEmptyItems(){
		int count = 0;
		for (int i =0;i< menuItems.size();i++){
			if (!menuItems.get(i).getName().equals("empty")){
				count++;
			}
		}
		return count;
	}

	@Override
	public String toString() {
		return "NavigationControl [countOfElement=" + elementCount + ", displayTime=" + displayTime + ", backgroundUrl=" + backgroundUrl + ", backgroundMd5="
				+ backgroundMd5 + ", menuItems=" + menuItems  +
				"pollingTime ="+pollingTime +
				"pollingUrl = "+pollingUrl +"]";
	}
	/**
	 * Overloads Object.equals rather than overriding it, so collections and calls through an
	 * Object reference use identity instead of this method. Checks run in order, and the first
	 * mismatch skips the rest. The control, semi and close backgrounds, jsonData and
	 * menuItemsWithoutAd are not compared. Requires a non-null argument.
	 */
	public boolean equals(NavigationControl navigationControl){
		boolean res = true;
		if (elementCount != navigationControl.elementCount){
			res = false;
		}else if (displayTime!= navigationControl.displayTime){
			res = false;
		}else if (!TextUtils.equals(backgroundUrl, navigationControl.backgroundUrl)){
			res = false;
		}else if (!TextUtils.equals(backgroundMd5, navigationControl.backgroundMd5)){
			res = false;
		}else if (!TextUtils.equals(pollingUrl, navigationControl.pollingUrl)){
			res = false;
		}else if (pollingTime!=navigationControl.pollingTime){
			res = false;
		}else if (getCountOfNonEmptyItems() != navigationControl.getCountOfNonEmptyItems()){
			res = false;
		}else if (getSize() != navigationControl.getSize()){
			res = false;
		}else{
			// Compares all entries by position, including entries named "empty".
			for (int i=0;i<menuItems.size();i++){			
				// A mismatch only sets res to false and the loop keeps going. With three items on
				// each side where only the second differs in its focus URL, the strings differ at
				// i = 1 and the result is false.
				if (!menuItems.get(i).toSimpleString().equals(navigationControl.menuItems.get(i).toSimpleString())){
					res = false;
				}			
			}
		}
		// Every unequal result is logged at error level, including those found by the early field
		// checks.
		if (!res){
			LogFactory.get().e(NavigationControl.class,"navigation controls are not equal" );
		}
		
		return res;
	}
	
}
