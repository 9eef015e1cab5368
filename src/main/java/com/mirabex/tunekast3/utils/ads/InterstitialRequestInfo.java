/*
 * Plain carrier for the parameters of one interstitial request: a key, targeting parameters, and
 * partner and site ids.
 */
package com.mirabex.tunekast3.utils.ads;

import java.util.Map;

public class InterstitialRequestInfo {
	
	public String key;
	
	public Map<String, Object> targetParams;
	
	public String partnerId;
	public String siteId;
	
	public InterstitialRequestInfo(){
		
	}
	
	/**
	 * The map reference is stored as given, so later changes made by the caller show through.
	 */
	public InterstitialRequestInfo(String key, Map<String, Object> targetParams, String partnerId, String siteId){
		this.key = key;
		this.targetParams = targetParams;
		this.partnerId = partnerId;
		this.siteId = siteId;
	}
}
