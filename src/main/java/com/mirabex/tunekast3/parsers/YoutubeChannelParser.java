/*
 * Maps a YouTube Data API style list response into a YoutubeChannel. It copies the paging fields
 * and delegates each element of "items" to YoutubeVideoEpisodeParser.parseJson. It also records
 * any top-level "error" object. parse wraps this with string-to-JSON conversion and sets the
 * loaded flag.
 */
package com.mirabex.tunekast3.parsers;

import android.text.TextUtils;

import com.mirabex.tunekast3.models.YoutubeChannel;
import com.mirabex.tunekast3.models.YoutubeVideoEpisode;
import com.axhive.logging.LogFactory;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Youtube channel Parser
 * 
 */
public class YoutubeChannelParser implements Parser<YoutubeChannel> {

    /**
     * Fills the given channel in place; a null object changes nothing.
     */
    public void parseJson(YoutubeChannel channel, JSONObject jsonObject) {
        if (jsonObject != null) {
            channel.setKind(jsonObject.optString("kind", ""));
            channel.setEtag(jsonObject.optString("etag", ""));
            // An empty token means no further page was reported.
            channel.setNextPageToken(jsonObject.optString("nextPageToken", ""));
            JSONObject pageInfoObject = jsonObject.optJSONObject("pageInfo");
            if (pageInfoObject != null) {
                // Both counts stay at their earlier values if "pageInfo" is absent, and default to
                // 0 for a missing key inside it.
                channel.setPageInfoTotalResults(pageInfoObject.optInt("totalResults", 0));
                channel.setPageInfoResultsPerPage(pageInfoObject.optInt("resultsPerPage", 0));
            }
            JSONArray arr = jsonObject.optJSONArray("items");
            YoutubeVideoEpisodeParser parser = new YoutubeVideoEpisodeParser();
            if (arr != null) {
                for (int i = 0; i < arr.length(); i++) {
                    // A non-object element yields null, and the episode is still added with its
                    // defaults.
                    JSONObject obj = arr.optJSONObject(i);
                    YoutubeVideoEpisode episode = new YoutubeVideoEpisode();
                    parser.parseJson(episode, obj);
                    channel.addEpisode(episode);
                }
            }

            // Items and an error can both be recorded, because the error check runs after the
            // items loop.
            JSONObject errorObject = jsonObject.optJSONObject("error");
            if (errorObject != null) {
                channel.setHasError(true);
                channel.setErrorCode(errorObject.optString("code"));
                channel.setErrorMessage(errorObject.optString("message"));
            }
        }
    }

    @Override
    public YoutubeChannel parse(String value) {
        YoutubeChannel channel = new YoutubeChannel();
        if (!TextUtils.isEmpty(value)) {
            try {
                JSONObject jsonObject = new JSONObject(value);
                channel.setJsonData(value);
                parseJson(channel, jsonObject);
                // Set only when both the JSON construction and parseJson complete without
                // throwing.
                channel.setLoadComplete(true);
            } catch (JSONException e) {
                LogFactory.get().e(YoutubeChannelParser.class, "Youtube channel Parser error ", e);
            }
        } else {
            LogFactory.get().e(YoutubeChannelParser.class,
                    "Youtube channel Parser error: Input data is empty!");
        }
        System.gc();
        return channel;
    }
}
