/*
 * Maps episode JSON onto an Episode model. parseJson copies ids, title, description, audio url,
 * duration, premium id and search index, using empty strings for absent keys. DownloadItemParser
 * reuses it for nested episodes. parse wraps it for raw text, storing the text and marking the
 * episode complete only when the text is valid JSON.
 */
package com.mirabex.tunekast3.parsers;

import android.text.TextUtils;

import com.mirabex.tunekast3.models.Episode;
import com.axhive.logging.LogFactory;

import org.json.JSONException;
import org.json.JSONObject;

public class EpisodeParser implements Parser<Episode> {

    /**
     * Does nothing for a null object, and never sets load-complete itself; callers do that after
     * it returns.
     */
    public void parseJson (Episode episode, JSONObject itemJsonObject ) {

        if (itemJsonObject != null) {
            // The podcast_episode_id key becomes the episode's id; line1 and line2 below become
            // the title and description.
            episode.setId(itemJsonObject.optString("podcast_episode_id", ""));
            episode.setVpodcastEpisodeId(itemJsonObject.optString("vpodcast_episode_id", ""));
            episode.setVpodcastId(itemJsonObject.optString("vpodcast_id", ""));
            episode.setNxtScrnUrl(itemJsonObject.optString("nxt_scrn_url", ""));
            episode.setEpisodeTitle(itemJsonObject.optString("line1", ""));
            episode.setEpisodeDescription(itemJsonObject.optString("line2", ""));
            episode.setAudioUrl(itemJsonObject.optString("audio_url", ""));
            episode.setDuration(itemJsonObject.optString("duration", ""));

            episode.setPremiumId(itemJsonObject.optString("premium_id", ""));
            episode.setSearchIndex(itemJsonObject.optString("search_index", ""));
        }
    }

    @Override
    public Episode parse(String data) {
        Episode temp = new Episode();
        // Null or empty input is logged and an incomplete episode is returned.
        if (!TextUtils.isEmpty(data)) {
            try {
                JSONObject jsonObject = new JSONObject(data);
                // Stored only after the JSONObject constructor succeeded, so invalid text is never
                // kept.
                temp.setJsonData(data);

                parseJson(temp, jsonObject);

                temp.setLoadComplete(true);
            } catch (JSONException e) {
                LogFactory.get().e(EpisodeParser.class, "Episode Parser error ", e);
            }

        } else {
            LogFactory.get().e(EpisodeParser.class, "Episode Parser error: Input data is empty!");
        }
        System.gc();
        return temp;
    }


}
