/*
 * Describes one serializable menu entry of one of two kinds. A navigation entry carries a target
 * screen URL, title, view type and enabled/focused image URLs with their MD5 values. An entry
 * named "ad" carries ad site, partner, size and parameter strings. toSimpleString flattens
 * whichever group applies into one line, and NavigationControl compares menus by that string.
 */
package com.mirabex.tunekast3.models;

import com.mirabex.tunekast3.utils.MirabexAppUtils;
import com.axhive.utils.StringUtils;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Map;

public class MenuItem implements Serializable {

	public static final String NXT_SCRN_URL = "nxt_scrn_url";
	public static final String NXT_SCRN_TITLE = "nxt_scrn_title";
	public static final String VIEW_TYPE = "view_type";

	public static final String EXTENDED_DATA = "EXTENDED_DATA";

	public static final String FOCUSED = "_focused";
	public static final String ENABLED = "_enabled";
	public static final String DISABLED = "_disabled";

	/**
	 * A fixed serialVersionUID keeps instances serialized earlier readable after compatible
	 * changes to the class.
	 */
	private static final long serialVersionUID = -1348797788517235517L;
	private String name;
	private String nextScreenUrl;
	private String enableUrl;
	private String enableMd5;
	private String focusUrl;
	private String focusMd5;
	private String nextScreenTitle;
	private String viewType;
	private String viewScreen;

	private String adSiteId;
	private String adPartnerId;
	private String adParameters;
	private String adWidth;
	private String adHeight;
	
	

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getNextScreenUrl() {
		return nextScreenUrl;
	}

	public void setNextScreenUrl(String nextScreenUrl) {
		this.nextScreenUrl = nextScreenUrl;
	}

	public String getEnableUrl() {
		return enableUrl;
	}

	public void setEnableUrl(String enableUrl) {
		this.enableUrl = enableUrl;
	}

	public String getEnableMd5() {
		return enableMd5;
	}

	public void setEnableMd5(String enableMd5) {
		this.enableMd5 = enableMd5;
	}

	public String getFocusUrl() {
		return focusUrl;
	}

	public void setFocusUrl(String focusUrl) {
		this.focusUrl = focusUrl;
	}

	public String getFocusMd5() {
		return focusMd5;
	}

	public void setFocusMd5(String focusMd5) {
		this.focusMd5 = focusMd5;
	}

	public String getViewType() {
		return viewType;
	}

	public void setViewType(String viewType) {
		this.viewType = viewType;
	}

	public String getViewScreen() {
		return viewScreen;
	}

	public void setViewScreen(String viewScreen) {
		this.viewScreen = viewScreen;
	}

	public String getNextScreenTitle() {
		return nextScreenTitle;
	}

	public void setNextScreenTitle(String nextScreenTitle) {
		this.nextScreenTitle = nextScreenTitle;
	}

	

	public String getAdSiteId() {
		return adSiteId;
	}

	public void setAdSiteId(String adSiteId) {
		this.adSiteId = adSiteId;
	}

	public String getAdPartnerId() {
		return adPartnerId;
	}

	public void setAdPartnerId(String adPartnerId) {
		this.adPartnerId = adPartnerId;
	}

	public String getAdParameters() {
		return adParameters;
	}

	public void setAdParameters(String adParameters) {
		this.adParameters = adParameters;
	}

	public String getAdWidth() {
		return adWidth;
	}

	public void setAdWidth(String adWidth) {
		this.adWidth = adWidth;
	}

	public String getAdHeight() {
		return adHeight;
	}

	public void setAdHeight(String adHeight) {
		this.adHeight = adHeight;
	}

	/**
	 * Returns a new empty HashMap when adParameters is null or empty. Otherwise it returns the map
	 * that MirabexAppUtils builds from the string in place of the empty one.
	 */
	public Map<String, Object> getAdParamatersMap() {
		Map<String, Object> map = new HashMap<String, Object>();

		if (StringUtils.isNotEmpty(adParameters)) {
			map=	MirabexAppUtils.createMapFromAdParameters(adParameters);
		}
		return map;
	}
	/**
	 * Requires a non-null name. For the name "ad" the result is the name plus height, width,
	 * parameters, site id and partner id. For any other name it is the name plus the navigation
	 * fields. Values are joined with single spaces and null fields print as "null", so two items
	 * with the same values give equal strings, which NavigationControl.equals relies on.
	 */
	public String toSimpleString(){
		String res;
		if (name.equals("ad")){
			res =name+" "+adHeight+" "+adWidth+" "+adParameters+" "+adSiteId+" "+adPartnerId;
		}else{
			 res = name+" "+nextScreenTitle+" "+nextScreenUrl+" "+enableMd5+" "+enableUrl
			 +" "+focusMd5+" "+focusUrl+" "+viewType+" "+viewScreen;
		}


		return res;
	}

}
