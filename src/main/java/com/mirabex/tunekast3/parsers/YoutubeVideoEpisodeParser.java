/*
 * Converts one search-result JSON entry into a YoutubeVideoEpisode. It reads the etag, the "id"
 * sub-object, the "snippet" sub-object and that snippet's default thumbnail URL. Every nested
 * level is optional.
 */
package com.mirabex.tunekast3.parsers;

import android.text.TextUtils;

import com.mirabex.tunekast3.models.YoutubeVideoEpisode;
import com.axhive.logging.LogFactory;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Youtube episode parser
 * 
 */
public class YoutubeVideoEpisodeParser implements Parser<YoutubeVideoEpisode> {

    /**
     * Each nested block is skipped when absent. For example, with no "snippet" the title,
     * description, channel id and thumbnail stay unset.
     */
    public void parseJson(YoutubeVideoEpisode episode, JSONObject jsonObject) {
        if (jsonObject != null) {
            episode.setEtag(jsonObject.optString("etag", ""));
            JSONObject idObject = jsonObject.optJSONObject("id");
            if (idObject != null) {
                episode.setVideoId(idObject.optString("videoId", ""));
                episode.setKind(idObject.optString("kind", ""));
            }
            
            JSONObject snippetObject = jsonObject.optJSONObject("snippet");
            if (snippetObject != null) {
                episode.setChannelId(snippetObject.optString("channelId", ""));
                episode.setTitle(snippetObject.optString("title", ""));
                episode.setDescription(snippetObject.optString("description", ""));
                
                // Only the "default" thumbnail size is read; any other sizes present are ignored.
                JSONObject thumbnailsObject = snippetObject.optJSONObject("thumbnails");
                if (thumbnailsObject != null) {
                    JSONObject deaultObject = thumbnailsObject.optJSONObject("default");
                    if (deaultObject != null) {
                        episode.setDefaultThumbnailsUrl(deaultObject.optString("url", ""));
                    }
                }
            }
        }
    }

    @Override
    public YoutubeVideoEpisode parse(String value) {
        YoutubeVideoEpisode episode = new YoutubeVideoEpisode();
        if (!TextUtils.isEmpty(value)) {
            try {
                JSONObject jsonObject = new JSONObject(value);
                // The raw text is kept only for input that parsed as JSON.
                episode.setJsonData(value);
                parseJson(episode, jsonObject);
                // The loaded flag is left false when parsing throws or the input is empty.
                episode.setLoadComplete(true);
            } catch (JSONException e) {
                LogFactory.get().e(YoutubeVideoEpisodeParser.class, "YoutubeVideoEpisode error ", e);
            }
        } else {
            LogFactory.get().e(YoutubeVideoEpisodeParser.class,
                    "YoutubeVideoEpisode error: Input data is empty!");
        }
        System.gc();
        return episode;
    }
}
