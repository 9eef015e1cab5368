/*
 * Fills a PodcastItem from one JSON object, setting each field only when its key is present, so
 * the item's own defaults remain otherwise. getString turns non-string values such as numbers into
 * text. Any JSON error leaves loadComplete unset on the returned item.
 */
package com.mirabex.tunekast3.parsers;

import android.text.TextUtils;

import com.mirabex.tunekast3.models.PodcastItem;
import com.axhive.logging.LogFactory;

import org.json.JSONException;
import org.json.JSONObject;

public class PodcastItemParser implements Parser<PodcastItem> {

    @Override
    public PodcastItem parse(String jsonData) {
        PodcastItem podcast = new PodcastItem();

        // Empty or null input skips parsing and returns a default item without logging.
        if (!TextUtils.isEmpty(jsonData)) {
            try {
                JSONObject jsonObject = new JSONObject(jsonData);
                podcast.setJsonData(jsonData);

                // Both id keys write the same field; when both are present, podcast_id is read
                // second and wins.
                if (jsonObject.has("vpodcast_id"))
                    podcast.setPodcastId(jsonObject.getString("vpodcast_id"));

                if (jsonObject.has("podcast_id"))
                    podcast.setPodcastId(jsonObject.getString("podcast_id"));

                if (jsonObject.has("line1"))
                    podcast.setPodcastName(jsonObject.getString("line1"));

                if (jsonObject.has("line2"))
                    podcast.setPodcastDescription(jsonObject.getString("line2"));

                if (jsonObject.has("line3"))
                    podcast.setPodcastAdditionalDescription(jsonObject.getString("line3"));

                if (jsonObject.has("img_url"))
                    podcast.setImgUrl(jsonObject.getString("img_url"));

                // This parser reads the key img_url_md5, while PodcastEpisodeParser reads img_md5
                // into its own setImgUrlMd5.
                if (jsonObject.has("img_url_md5"))
                    podcast.setImgUrlMd5(jsonObject.getString("img_url_md5"));

                if (jsonObject.has("img_width"))
                    podcast.setImgWidth(jsonObject.getString("img_width"));

                if (jsonObject.has("img_height"))
                    podcast.setImgHeight(jsonObject.getString("img_height"));

                if (jsonObject.has("tag_id"))
                    podcast.setTagId(jsonObject.getString("tag_id"));

                if (jsonObject.has("category_name"))
                    podcast.setCategoryName(jsonObject.getString("category_name"));

                if (jsonObject.has("nxt_scrn_url"))
                    podcast.setNxtScrnUrl(jsonObject.getString("nxt_scrn_url"));

                // Reached only when the string parsed as a JSON object.
                podcast.setLoadComplete(true);
            } catch (JSONException e) {
                // The log tag is PodcastParser, not this class.
                LogFactory.get().e(PodcastParser.class, "Podcast Parser error ", e);
            }
        }

        System.gc();

        return podcast;
    }
}
