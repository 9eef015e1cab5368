/*
 * Rebuilds a DownloadItem, including an optional nested Episode, from JSON. parseJson maps fields
 * onto an existing object, and DownloadMasterParser also calls it directly for each array entry.
 * parse wraps parseJson for raw text and logs when that text is empty or not valid JSON. Every
 * field is read with an opt call and a default, so absent keys never throw inside parseJson.
 */
package com.mirabex.tunekast3.parsers;

import android.text.TextUtils;

import com.mirabex.tunekast3.models.DownloadItem;
import com.mirabex.tunekast3.models.Episode;
import com.axhive.logging.LogFactory;

import org.json.JSONException;
import org.json.JSONObject;

public class DownloadItemParser implements Parser<DownloadItem> {

    /**
     * Fills download in place, so download must be non-null. A null itemJsonObject leaves the item
     * untouched and not marked complete.
     */
    public void parseJson (DownloadItem download, JSONObject itemJsonObject) {
        if (itemJsonObject != null) {
            JSONObject episodeJson = itemJsonObject.optJSONObject("episode");
            Episode episode = null;
            // When episode is absent or not an object, episode stays null and is still assigned
            // below, replacing any episode the item already held.
            if (episodeJson != null) {
                episode = new Episode();
                // The nested episode keeps its own JSON text and is marked complete once
                // EpisodeParser.parseJson has copied its fields.
                episode.setJsonData(episodeJson.toString());
                EpisodeParser episodeParser = new EpisodeParser();
                episodeParser.parseJson(episode, episodeJson);
                episode.setLoadComplete(true);
            }

            download.setEpisode(episode);
            download.setDownloadComplete(itemJsonObject.optBoolean("isDownloadComplete", false));
            download.setHasDownloadErrors(itemJsonObject.optBoolean("hasDownloadErrors", false));
            download.setFileMd5(itemJsonObject.optString("fileMd5", ""));
            download.setFilePath(itemJsonObject.optString("filePath", ""));
            // Byte counts default to 0 when absent, so an entry without them reads as zero of zero
            // bytes.
            download.setTotalBytes(itemJsonObject.optInt("totalBytes", 0));
            download.setDownloadedBytes(itemJsonObject.optInt("downloadedBytes", 0));
            download.setPodcastImgUrl(itemJsonObject.optString("podcastImgUrl", ""));
            download.setPodcastImgMd5(itemJsonObject.optString("podcastImgMd5", ""));
            download.setPodcastImgWidth(itemJsonObject.optString("podcastImgWidth", ""));
            download.setPodcastImgHeight(itemJsonObject.optString("podcastImgHeight", ""));
            // The podcastLine1 and podcastLine2 keys feed the podcast name and description.
            download.setPodcastName(itemJsonObject.optString("podcastLine1", ""));
            download.setPodcastDescription(itemJsonObject.optString("podcastLine2", ""));
            download.setStationName(itemJsonObject.optString("stationName", ""));
            download.setStationUrl(itemJsonObject.optString("stationUrl", ""));
            download.setTrackName(itemJsonObject.optString("trackName", ""));
            // Set for any non-null object, even "{}", which yields an item with all defaults.
            download.setLoadComplete(true);
        }
    }

    @Override
    public DownloadItem parse(String data) {
        DownloadItem temp = new DownloadItem();
        // Null or empty input is logged as an error and the untouched item is returned.
        if (!TextUtils.isEmpty(data)) {
            try {
                JSONObject jsonObject = new JSONObject(data);
                parseJson(temp, jsonObject);
            } catch (JSONException e) {
                LogFactory.get().e(DownloadItemParser.class, "DownloadItem Parser error ", e);
            }

        } else {
            LogFactory.get().e(DownloadItemParser.class, "DownloadItem Parser error: Input data is empty!");
        }
        System.gc();
        return temp;
    }


}
