/*
 * Ad request settings for one ad tag: size, raw parameter string, a parsed parameter map, partner
 * and site ids, and a poll time. The object is stored by a JSON shared-preferences storage under
 * its tag name. toJson and fromJson convert it to and from a JSONObject, and the tag itself is not
 * written because it serves as the key. setAdParameters and fromJson both rebuild the parsed map
 * from the raw string, so the map follows the string after either call. The string-based setters
 * turn unparsable input into -1.
 */
package com.mirabex.tunekast3.models;

import com.mirabex.tunekast3.utils.MirabexAppUtils;
import com.mirabex.tunekast3.utils.JSONSharedPreferencesStorage;
import com.axhive.logging.LogFactory;

import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

public class AdRequestProperties implements JSONSharedPreferencesStorage.StorableToJson {

    private String tagName;
    private int width;
    private int height;
    private String adParameters;
    /**
     * A cached result of parsing adParameters. It is refreshed only by setAdParameters and
     * fromJson.
     */
    private HashMap<String, Object> parsedAdParameters;
    private String partnerId;
    private String siteId;
    private long pollTime;

    public String getTagName() {
        return tagName;
    }

    public void setTagName(String tagName) {
        this.tagName = tagName;
    }

    public long getPollTime() {
        return pollTime;
    }

    public void setPollTime(long pollTime) {
        this.pollTime = pollTime;
    }

    public int getWidth() {
        return width;
    }

    public void setWidth(int width) {
        this.width = width;
    }

    public int getHeight() {
        return height;
    }

    public void setHeight(int height) {
        this.height = height;
    }

    public String getAdParameters() {
        return adParameters;
    }

    public void setAdParameters(String adParameters) {
        this.adParameters = adParameters;
        // The map is rebuilt at the same time as the raw string, so getParsedAdParameters stays
        // consistent with getAdParameters.
        parsedAdParameters = MirabexAppUtils.createMapFromAdParameters(this.adParameters);
    }
    
    public HashMap<String, Object> getParsedAdParameters() {
        return parsedAdParameters;
        
    }
    
    /**
     * Replaces the map without touching adParameters. Only the raw string is saved by toJson, so
     * after a save and reload the map is rebuilt from that string.
     */
    public void setParsedAdParameters(HashMap<String, Object> parameters) {
       parsedAdParameters = parameters;
        
    }

    public String getPartnerId() {
        return partnerId;
    }

    public void setPartnerId(String partnerId) {
        this.partnerId = partnerId;
    }

    public String getSiteId() {
        return siteId;
    }

    public void setSiteId(String siteId) {
        this.siteId = siteId;
    }

    public String toString() {
        return "AdRequestProperties [tag = " + tagName + ", width=" + width + ", height=" + height +
                ", adParameters=" + adParameters + ", partnerId=" + partnerId + ", siteId=" +
                siteId+", pollTime = "+pollTime+"]";
    }

    @Override
    public String getJsonKey() {
        // The tag name is the storage key. Two objects with the same tag would be stored under the
        // same key.
        return getTagName();
    }

    @Override
    public JSONObject toJson() {
        JSONObject jsonObject = new JSONObject();

        try {
            jsonObject.put("width", width);
            jsonObject.put("height", height);
            jsonObject.put("adParameters", adParameters);
            jsonObject.put("partnerId", partnerId);
            jsonObject.put("siteId", siteId);
            jsonObject.put("pollTime", pollTime);

        } catch (JSONException ex) {
            // The error is logged and the object built so far is returned, possibly with some keys
            // missing.
            LogFactory.get().e(AdRequestProperties.class, "fail to generate json", ex);
        }
        return jsonObject;
    }

    @Override
    public void fromJson(JSONObject item) {
        // Missing keys fall back to defaults: width and height -1, the strings "", and pollTime 0.
        // tagName is not restored here because it is not part of the stored object.
        this.width = item.optInt("width", -1);
        this.height = item.optInt("height", -1);
        this.adParameters = item.optString("adParameters", "");
        this.partnerId = item.optString("partnerId", "");
        this.siteId = item.optString("siteId", "");
        this.pollTime = item.optLong("pollTime", 0);
        // The map is rebuilt from the restored string, since the map itself is never stored.
        this.parsedAdParameters = MirabexAppUtils.createMapFromAdParameters(this.adParameters);
    }

    public void setWidthFromString(String adWidth) {
        // Integer.parseInt throws NumberFormatException for null too, so "300" gives 300 while
        // "300px", "" or null give -1.
        int value = -1;
        try {
            value = Integer.parseInt(adWidth);
        } catch (NumberFormatException e) {
            // do nothing
        }
        this.width = value;
    }

    public void setHeightFromString(String adHeight) {
        int value = -1;
        try {
            value = Integer.parseInt(adHeight);
        } catch (NumberFormatException e) {
            // do nothing
        }
        this.height = value;
    }

    public void setPollTimeFromString(String adPoll) {
        // Bad input gives -1 here, unlike fromJson, which defaults a missing pollTime to 0.
        long value = -1;
        try {
            value = Long.parseLong(adPoll);
        } catch (NumberFormatException e) {
            // do nothing
        }
        this.pollTime = value;
    }

}
