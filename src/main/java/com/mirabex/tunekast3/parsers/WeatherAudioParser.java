/*
 * Reads the lead, forecast and error strings of a weather audio JSON reply into a WeatherAudio. A
 * nested prerollAudio object is filled by PrerollAudioParser.parseJson. Empty input returns an
 * unfilled WeatherAudio, and malformed JSON is logged.
 */
package com.mirabex.tunekast3.parsers;

import android.text.TextUtils;

import com.mirabex.tunekast3.models.PrerollAudio;
import com.mirabex.tunekast3.models.WeatherAudio;
import com.axhive.logging.LogFactory;

import org.json.JSONException;
import org.json.JSONObject;

public class WeatherAudioParser implements Parser<WeatherAudio> {

    @Override
    public WeatherAudio parse(String data) {

        WeatherAudio weatherAudio = new WeatherAudio();

        if (!TextUtils.isEmpty(data)) {
            try {

                JSONObject jsonObject = new JSONObject(data);

                weatherAudio.setLeadAudio(jsonObject.optString("lead", ""));
                weatherAudio.setForecastAudio(jsonObject.optString("forecast", ""));
                weatherAudio.setError(jsonObject.optString("error", ""));

                // optJSONObject returns null when the key is absent or is not an object.
                JSONObject prerollAudioJson = jsonObject.optJSONObject("prerollAudio");
                if (prerollAudioJson != null) {
                    PrerollAudioParser prerollAudioParser = new PrerollAudioParser();
                    PrerollAudio prerollAudio = new PrerollAudio();
                    // parseJson fills the new PrerollAudio in place rather than returning one.
                    prerollAudioParser.parseJson(prerollAudio, prerollAudioJson);
                    weatherAudio.setPrerollAudio(prerollAudio);
                } else {
                    // The preroll is set to null explicitly when there is no nested object.
                    weatherAudio.setPrerollAudio(null);
                }

            } catch (JSONException e) {
                LogFactory.get().e(WeatherAudioParser.class, "Parser error ", e);
            }

        }

        System.gc();
        return weatherAudio;

    }

}
