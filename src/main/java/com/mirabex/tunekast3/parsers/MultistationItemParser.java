/*
 * Converts one station entry's JSON into a MultistationItem: numeric station id, display and plain
 * names, two genre names, city, state, icon with its checksum, two text lines and a next-screen
 * url. MultistationMasterParser calls it for each element of its items array.
 */
package com.mirabex.tunekast3.parsers;

import android.text.TextUtils;

import com.mirabex.tunekast3.models.MultistationItem;
import com.axhive.logging.LogFactory;

import org.json.JSONException;
import org.json.JSONObject;

public class MultistationItemParser implements Parser<MultistationItem> {
    @Override
    public MultistationItem parse(String data) {
        MultistationItem temp = new MultistationItem();
        if (!TextUtils.isEmpty(data)) {
            try {
                JSONObject jsonObject = new JSONObject(data);
                // Kept only once the text has parsed as JSON.
                temp.setJsonData(data);
                // optInt with no fallback gives 0 when station_id is missing or non-numeric; the
                // optString calls below give "" for absent keys.
                temp.setStationId(jsonObject.optInt("station_id"));
                temp.setDisplayStationName(jsonObject.optString("display_station_name"));
                temp.setStationName(jsonObject.optString("station_name"));
                temp.setGenreName(jsonObject.optString("genre_name"));
                temp.setGenreNameSpa(jsonObject.optString("genre_name_spa"));
                temp.setCity(jsonObject.optString("city"));
                temp.setState(jsonObject.optString("state"));
                temp.setIcon(jsonObject.optString("icon"));
                temp.setIconMd5(jsonObject.optString("icon_md5"));
                temp.setText1(jsonObject.optString("text1"));
                temp.setText2(jsonObject.optString("text2"));
                temp.setNxtSrnUrl(jsonObject.optString("nxt_srn_url"));

                // Every read is an opt call, so only invalid JSON text prevents this flag. For
                // example, "{}" yields a complete item with id 0 and empty strings.
                temp.setLoadComplete(true);
            } catch (JSONException e) {
                LogFactory.get().e(MultistationItem.class, "MultistationItem Parser error ", e);
            }
        }
        System.gc();

        return temp;
    }
}
