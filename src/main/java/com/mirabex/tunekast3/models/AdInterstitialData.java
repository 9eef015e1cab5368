/*
 * A serializable holder for the three interstitial (preroll video) ad strings: parameters, partner
 * id and site id. The values are usually copied from a StationProfile through the constructor or
 * createFromProfile. getJsonData writes them as a JSON object string. mapParameters turns the
 * parameter string into a map through a utility call. Only writing to JSON is done here, and
 * getLoadComplete always reports true.
 */
package com.mirabex.tunekast3.models;

import com.mirabex.tunekast3.utils.MirabexAppUtils;
import com.mirabex.tunekast3.utils.JsonStorable;
import com.axhive.logging.LogFactory;

import java.io.Serializable;
import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Class holds interstitial ad display parameters. This object can be used to
 * store/restore data to bundle, preferences etc.
 *
 */
public class AdInterstitialData implements Serializable, JsonStorable {

    /**
     * The fields start as empty strings, so an instance built with the no-argument constructor
     * serializes to empty values rather than missing keys.
     */
    private String parameters = "";
    private String partnerId = "";
    private String siteId = "";

    public AdInterstitialData() {
        // do nothing
    }

    public AdInterstitialData(StationProfile profile) {
        copyParamsFromProfile(profile);
    }

    public static AdInterstitialData createFromProfile(StationProfile profile) {
        return new AdInterstitialData(profile);
    }

    /**
     * Overwrites all three fields at once from the profile's preroll video getters, replacing any
     * earlier values.
     */
    public void copyParamsFromProfile(StationProfile profile) {
        parameters = profile.getAdPrerollVideoParameters();
        partnerId = profile.getAdPrerollVideoPartnerId();
        siteId = profile.getAdPrerollVideoSiteId();
    }

    public String getParameters() {
        return parameters;
    }

    /**
     * The string is parsed again on every call and nothing is cached, so changes made through
     * setParameters show up right away.
     */
    public HashMap<String, Object> mapParameters() {
        HashMap<String, Object> result =
                MirabexAppUtils.createMapFromAdParameters(parameters);
        return result;
    }

    public void setParameters(String parameters) {
        this.parameters = parameters;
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

    @Override
    public String getJsonData() {
        // With org.json, putting a null value removes the key, so a field set to null is left out
        // of the output.
        JSONObject json = new JSONObject();
        try {
            json.put("parameters", parameters);
            json.put("parthnerId", partnerId);
            json.put("siteId", siteId);
        } catch (JSONException e) {
            LogFactory.get().e(AdInterstitialData.class, "Save data to json error", e);
            // On a JSON error the failure is logged and an empty string is returned in place of
            // partial JSON.
            return "";
        }
        return json.toString();
    }

    @Override
    public void setJsonData(String data) {
        // not implemented
    }

    @Override
    public boolean getLoadComplete() {
        // don't care
        return true;
    }

    @Override
    public void setLoadComplete(boolean value) {
        // don't care
    }

}
