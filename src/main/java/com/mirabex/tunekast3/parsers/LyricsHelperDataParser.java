/*
 * Copies ad site, partner, parameter and size values from a JSON object into a LyricsHelperData.
 * Parse failures are logged and the partly filled model is returned.
 */
package com.mirabex.tunekast3.parsers;

import com.mirabex.tunekast3.models.LyricsHelperData;
import com.axhive.logging.LogFactory;

import org.json.JSONException;
import org.json.JSONObject;

public class LyricsHelperDataParser implements Parser<LyricsHelperData> {
    @Override
    public LyricsHelperData parse(String data) {
        LyricsHelperData temp = new LyricsHelperData();

        try {
            JSONObject jsonObject = new JSONObject(data);

            // These three use optString, which gives "" when a key is absent. The width and height
            // below use getString and throw instead, leaving the first three already set.
            temp.setAdSiteId(jsonObject.optString("adSiteId"));
            temp.setAdPartnerId(jsonObject.optString("adPartnerId"));
            temp.setAdParameters(jsonObject.optString("adParameters"));
            temp.setAdWidth(jsonObject.getString("adWidth"));
            temp.setAdHeight(jsonObject.getString("adHeight"));

        } catch (JSONException e) {
            LogFactory.get().e(PodcastParser.class, "LyricsHelperData Parser error ", e);
        }

        System.gc();

        return temp;
    }
}
