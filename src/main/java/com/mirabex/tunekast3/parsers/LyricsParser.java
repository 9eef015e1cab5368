/*
 * Extracts lyrics text, a song id and ad settings from a JSON response into a Lyrics model, first
 * unwrapping one wrapper object when present. Any exception, including invalid JSON, is printed
 * and the partly filled model is returned.
 */
package com.mirabex.tunekast3.parsers;

import com.mirabex.tunekast3.models.Lyrics;

import org.json.JSONObject;

public class LyricsParser implements Parser<Lyrics> {
    /**
     * Checked before ROOT, so when both keys exist this wrapper is used.
     */
    private static final String LONG_ROOT = "get_lyrics_srv";
    private static final String ROOT = "root";

    @Override
    public Lyrics parse(String data) {
        Lyrics temp = new Lyrics();

        try {
            JSONObject jsonObject = new JSONObject(data);
            // When neither wrapper key exists, fields are read from the top-level object. A
            // wrapper whose value is not an object makes getJSONObject throw before any field is
            // set.
            if (jsonObject.has(LONG_ROOT)) {
                jsonObject = jsonObject.getJSONObject(LONG_ROOT);
            } else if (jsonObject.has(ROOT)) {
                jsonObject = jsonObject.getJSONObject(ROOT);
            }
            // Every field falls back to "" when absent, so a valid but unrelated object yields an
            // all-empty model.
            temp.setLyrics(jsonObject.optString("lyrics", ""));
            temp.setSongId(jsonObject.optString("sond_id", ""));
            temp.setAdSiteId(jsonObject.optString("ad_site_id", ""));
            temp.setAdPartnerId(jsonObject.optString("ad_partner_id", ""));
            temp.setAdParameters(jsonObject.optString("ad_parameters", ""));
            temp.setAdHeight(jsonObject.optString("ad_height", ""));
            temp.setAdWidth(jsonObject.optString("ad_width", ""));
        } catch (Exception e) {
            e.printStackTrace();
        }

        System.gc();

        return temp;
    }
}
