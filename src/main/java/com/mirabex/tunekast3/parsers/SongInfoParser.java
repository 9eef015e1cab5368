/*
 * Fills a SongInfo from a JSON song description: ids and display lines, then a numbered album
 * track list, then links, merchant data and timing. Plain fields use optString, so missing ones
 * become empty strings without failing. Any JSONException is logged and the SongInfo is returned
 * without setLoadComplete(true). Empty input returns an untouched SongInfo.
 */
package com.mirabex.tunekast3.parsers;

import android.text.TextUtils;

import com.mirabex.tunekast3.models.SongInfo;
import com.axhive.logging.LogFactory;

import org.json.JSONException;
import org.json.JSONObject;

public class SongInfoParser implements Parser<SongInfo> {

    @Override
    public SongInfo parse(String input) {

        SongInfo songInfo = new SongInfo();

        if (!TextUtils.isEmpty(input)) {
            try {
                JSONObject rootJsonObject = new JSONObject(input);
                // Track keys are numbered from 1, so a key "0" is never read.
                Integer index = 1;
                songInfo.setJsonData(input);
                songInfo.setSongId(rootJsonObject.optString("song_id"));
                songInfo.setArtistId(rootJsonObject.optString("artist_id"));
                songInfo.setAlbumId(rootJsonObject.optString("album_id"));
                songInfo.setCoverArt(rootJsonObject.optString("cover_art"));
                songInfo.setLine1(rootJsonObject.optString("line1"));
                songInfo.setLine2(rootJsonObject.optString("line2"));
                songInfo.setLine3(rootJsonObject.optString("line3"));
                songInfo.setLine4(rootJsonObject.optString("line4"));
                songInfo.setLine5(rootJsonObject.optString("line5"));
                songInfo.setLine6(rootJsonObject.optString("line6"));
                songInfo.setLine7(rootJsonObject.optString("line7"));

                // Both lookups are required: getJSONObject throws when album_song or its items
                // member is absent or not an object.
                JSONObject itemsJsonObject = rootJsonObject.getJSONObject("album_song");
                itemsJsonObject = itemsJsonObject.getJSONObject("items");

                // Reads keys "1", "2" and so on until the first gap: keys 1, 2 and 4 yield two
                // songs, and 4 is skipped.
                while (itemsJsonObject.has(index.toString())) {
                    String song = itemsJsonObject.optString(index.toString());
                    songInfo.addSong(song);
                    index++;
                }

                // Read after the track list, so these fields stay unset when album_song or its
                // items object is missing.
                songInfo.setLine8(rootJsonObject.optString("line8"));
                songInfo.setAlbumReview(rootJsonObject.optString("album_review"));
                songInfo.setLyricsUrl(rootJsonObject.optString("lyrics_url"));
                songInfo.setAudioUrl(rootJsonObject.optString("audio_url"));
                songInfo.setVideoUrl(rootJsonObject.optString("video_url"));
                songInfo.setMerchantName(rootJsonObject.optString("merchant_name"));
                songInfo.setMerchantSourceId(rootJsonObject.optString("merchant_source_id"));
                songInfo.setMercSongUrl(rootJsonObject.optString("merc_song_url"));
                songInfo.setMercAlbumUrl(rootJsonObject.optString("merc_album_url"));
                songInfo.setMercArtistUrl(rootJsonObject.optString("merc_artist_url"));
                songInfo.setMercVideoUrl(rootJsonObject.optString("merc_video_url"));
                songInfo.setTimeTaken(rootJsonObject.optString("time_taken"));
                // The explicit empty fallback matches what optString without one returns for a
                // missing key.
                songInfo.setUrl(rootJsonObject.optString("internal_url", ""));

                songInfo.setLoadComplete(true);

            } catch (JSONException parseEx) {
                LogFactory.get().e(SongInfoParser.class, "Parsing error", parseEx);
            }
        }

        System.gc();
        return songInfo;
    }
}
