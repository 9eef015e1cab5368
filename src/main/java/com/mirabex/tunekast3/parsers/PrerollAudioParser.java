/*
 * Reads a pre-roll audio description from JSON into a PrerollAudio. parse checks and parses the
 * text, then parseJson copies the fields, and parseJson can also be called directly with an
 * already-parsed object. Callers of parse must handle two outcomes: null for malformed JSON, and
 * an empty PrerollAudio, after a logged error, for empty input.
 */
package com.mirabex.tunekast3.parsers;

import android.text.TextUtils;

import com.mirabex.tunekast3.models.PrerollAudio;
import com.mirabex.tunekast3.modules.TestingHelper;
import com.axhive.logging.LogFactory;
import com.google.inject.Inject;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class PrerollAudioParser implements Parser<PrerollAudio> {

    @Inject
    private TestingHelper testingHelper;


    /**
     * Does nothing when prerollAudio is null; otherwise jsonObjectTrack must be non-null. Only opt
     * lookups are used, so absent fields become empty strings, no tracking URLs and an interval of
     * 0, and no JSONException is thrown here.
     */
    public void parseJson(PrerollAudio prerollAudio, JSONObject jsonObjectTrack) {
        if (prerollAudio != null) {
            prerollAudio.setAudioId(jsonObjectTrack.optString("pre_roll_audio_id", ""));
            prerollAudio.setAudioUrl(jsonObjectTrack.optString("pre_roll_audio_url", ""));
            prerollAudio.setAudioMd5(jsonObjectTrack.optString("pre_roll_audio_md5", ""));

            JSONArray trackingUrls = jsonObjectTrack.optJSONArray("pre_roll_audio_tracking");
            if (trackingUrls != null) {
                for (int i = 0; i < trackingUrls.length(); i++) {
                    prerollAudio.addTrackingUrl(trackingUrls.optString(i, ""));
                }
            }

            prerollAudio.setAudioInterval(jsonObjectTrack.optLong("pre_roll_audio_interval", 0));
        }
    }

    @Override
    public PrerollAudio parse(String input) {

        PrerollAudio track = new PrerollAudio();

        if (!TextUtils.isEmpty(input)) {

            try {
                JSONObject json = new JSONObject(input);
                parseJson(track, json);
                track.setJsonData(input);
            } catch (JSONException parseEx) {
                track = null;
                LogFactory.get().e(PrerollAudioParser.class, "PrerollAudioParser error ", parseEx);
            }

        } else {
            LogFactory.get().e(PrerollAudioParser.class, "PrerollAudioParser error: Input data is empty!");
        }

        System.gc();
        return track;
    }

}
