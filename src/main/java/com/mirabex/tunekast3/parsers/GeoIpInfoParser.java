/*
 * Fills a GeoIpInfo with ip address, country, coordinates and region from JSON. parse builds a
 * JSONObject from the text and delegates to parseJson. Invalid or empty input is logged and the
 * model is returned as it stands; no load-complete flag is set anywhere here.
 */
package com.mirabex.tunekast3.parsers;

import android.text.TextUtils;

import com.mirabex.tunekast3.models.GeoIpInfo;
import com.axhive.logging.LogFactory;

import org.json.JSONException;
import org.json.JSONObject;

public class GeoIpInfoParser implements Parser<GeoIpInfo> {

    /**
     * Only geoIpInfo is checked, so callers must pass a non-null jsonObject.
     */
    public void parseJson (GeoIpInfo geoIpInfo, JSONObject jsonObject) {
        if (geoIpInfo != null ) {
            //ip, country_code, country_name, latitude, longitude, region_code, region_name
            geoIpInfo.setIp(jsonObject.optString("ip", ""));
            geoIpInfo.setCountryCode(jsonObject.optString("country_code", ""));
            geoIpInfo.setCountryName(jsonObject.optString("country_name", ""));
            // Coordinates are kept as text; optString turns a numeric value such as 12.5 into
            // "12.5".
            geoIpInfo.setLatitude(jsonObject.optString("latitude", ""));
            geoIpInfo.setLongitude(jsonObject.optString("longitude", ""));
            // A missing or non-numeric region_code gives -1, unlike the other fields, which
            // default to "".
            geoIpInfo.setRegionCode(jsonObject.optInt("region_code", -1));
            geoIpInfo.setRegionName(jsonObject.optString("region_name", ""));
        }
    }

    @Override
    public GeoIpInfo parse(String data) {
        GeoIpInfo temp = new GeoIpInfo();
        if (!TextUtils.isEmpty(data)) {
            try {
                JSONObject jsonObject = new JSONObject(data);
                parseJson(temp, jsonObject);

            } catch (JSONException e) {
                LogFactory.get().e(AdCellItemParser.class, "AddCellItemParser error ", e);
            }
        } else {
            LogFactory.get().e(AdCellItemParser.class, "AddCellItemParser error: Input data is empty!");
        }

        System.gc();
        return temp;

    }



}
