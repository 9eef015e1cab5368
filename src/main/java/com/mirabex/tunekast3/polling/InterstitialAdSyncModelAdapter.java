/*
 * Supplies ad-sync data to the generic polling controller. Loads fetch AdSyncData from a URL
 * through the HTTP utility, with the handler wrapper passed along, and change detection compares
 * sync ids ignoring case. The polling URL and interval are read from stored preferences, not from
 * the current model, and no additional content is fetched.
 */
package com.mirabex.tunekast3.polling;

import com.mirabex.tunekast3.models.AdSyncData;
import com.mirabex.tunekast3.utils.MirabexHttpUtils;
import com.mirabex.tunekast3.utils.DataCallback;
import com.mirabex.tunekast3.utils.HandlerWrapper;
import com.mirabex.tunekast3.utils.preferences.AdSyncPreferences;

public class InterstitialAdSyncModelAdapter implements ModelAdapter<AdSyncData> {

	private HandlerWrapper handlerWrapper;
	private MirabexHttpUtils mirabexHttpUtils;
	private AdSyncPreferences adSyncPreferences;
	
	public InterstitialAdSyncModelAdapter(MirabexHttpUtils mirabexHttpUtils, HandlerWrapper handlerWrapper, AdSyncPreferences adSyncPreferences) {
		this.mirabexHttpUtils = mirabexHttpUtils;
		this.handlerWrapper = handlerWrapper;
		this.adSyncPreferences = adSyncPreferences;
	}
	
	@Override
	public void loadAdditionalContent(AdSyncData data, int caseOfLoading, Runnable onLoad) {
		AdSyncData.log("ModelAdapter : load additional contrnt, SyncId = " + data);
		// Runs the callback at once so the controller goes straight on to the UI update.
		onLoad.run();
	}

	@Override
	public void load(String url, int caseOfLoading, DataCallback<AdSyncData> callback) {
		AdSyncData.log("ModelAdapter : load url=" + url);
		mirabexHttpUtils.getAdSync(url, handlerWrapper, callback);
	}

	@Override
	public boolean isUpdated(AdSyncData oldValue, AdSyncData newValue) {
		// Trace: null to null gives false, null to any value gives true, a value to null gives
		// true, null id to null id gives false, null id to a set id gives true, a set id to a null
		// id gives false, "AB" to "ab" gives false, and differing ids give true.
		boolean result = true;
		if (oldValue == null) {
            if (newValue == null) {
                result = false;
            }
        } else if (newValue == null) {
        	result = true;
        } else if (oldValue.getAdSyncId() == null) {
        	if (newValue.getAdSyncId() == null) {
            	result = false;
            } else {
            	result = true;
            }
        } else if (newValue.getAdSyncId() == null) {
        	result = false;
        } else if (oldValue.getAdSyncId().equalsIgnoreCase(newValue.getAdSyncId())) {
        	result = false;
        }
		AdSyncData.log("ModelAdapter : isUpdated (" + result + ") old = " + (oldValue == null ? "<null>" : oldValue.toString()) + ", new = " + (newValue == null ? "<null>" : newValue.toString()));
		return result;
	}

	@Override
	public String getPollingUrl(AdSyncData model) {
		return adSyncPreferences.adSyncUrl().get();
	}

	@Override
	public int getPollingTime(AdSyncData model) {
		// The stored value is multiplied by 1000 to give milliseconds, so 30 becomes 30000; a
		// stored 0 falls below the controller's 1000 ms minimum and turns off timed loads.
		return adSyncPreferences.adSyncPool().get().intValue() * 1000;
	}

}
