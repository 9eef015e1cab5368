/*
 * Reads the message and code strings from the set_station_text_msg_srv object of a JSON reply into
 * a TextStation. A missing root object or malformed JSON is logged, and the TextStation is
 * returned without them.
 */
package com.mirabex.tunekast3.parsers;

import com.mirabex.tunekast3.models.TextStation;
import com.axhive.logging.LogFactory;

import org.json.JSONException;
import org.json.JSONObject;

public class TextStationParser implements Parser<TextStation> {

    private static final String ROOT = "set_station_text_msg_srv";
    private static final String MESSAGE = "rtn_msg";
    private static final String CODE = "rtn_code";

    @Override
    public TextStation parse(String data) {

        TextStation textStation = new TextStation();

        try {

            // getJSONObject throws when the root key is absent, whereas the optString calls below
            // give "" for missing keys.
            JSONObject obj = new JSONObject(data).getJSONObject(ROOT);
            textStation.setMessage(obj.optString(MESSAGE));
            textStation.setCode(obj.optString(CODE));

        } catch (JSONException e) {
            LogFactory.get().e(TextStationParser.class, "Parsing error", e);
        }

        System.gc();

        return textStation;

    }

}
