/*
 * Turns a playlist page string into a Playlist. parse copies the page and ad fields, then walks
 * the items array in steps of three. Each PlaylistItem comes from getPlaylistItem, and up to three
 * are packed into a PlaylistCell. loadComplete is set only after every cell has been added, so it
 * marks a fully parsed page.
 */
package com.mirabex.tunekast3.parsers;

import android.text.TextUtils;
import android.util.Log;

import com.mirabex.tunekast3.models.Playlist;
import com.mirabex.tunekast3.models.PlaylistCell;
import com.mirabex.tunekast3.models.PlaylistItem;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class PlaylistParser implements Parser<Playlist> {

	@Override
	public Playlist parse(String jsonData) {
		Playlist playlist = new Playlist();
		
		// Empty or null input returns a fresh Playlist with nothing logged and loadComplete unset.
		if (!TextUtils.isEmpty(jsonData)) {
            try {
    			JSONObject jsonObject = new JSONObject(jsonData);
    			
    			playlist.setJsonData(jsonData);
    			// optString without a fallback yields an empty string for missing keys, so these
    			// setters never receive null.
    			playlist.setPageTitle(jsonObject.optString("page_title"));
    			playlist.setAdImageSiteId(jsonObject.optString("ad_interstitial_image_site_id"));
    			playlist.setAdImagePartnerId(jsonObject.optString("ad_interstitial_image_partner_id"));
    			playlist.setAdImageParameters(jsonObject.optString("ad_interstitial_image_parameters"));
    			playlist.setAdImageWidth(jsonObject.optString("ad_interstitial_image_width"));
    			playlist.setAdImageHeight(jsonObject.optString("ad_interstitial_image_height"));
    			playlist.setAdListSiteId(jsonObject.optString("ad_list_site_id"));
    			playlist.setAdListPartnerId(jsonObject.optString("ad_list_partner_id"));
    			playlist.setAdListParameters(jsonObject.optString("ad_list_parameters"));
    			playlist.setAdListWidth(jsonObject.optString("ad_list_width"));
    			playlist.setAdListHeight(jsonObject.optString("ad_list_height"));
    			playlist.setAdListPollTime(jsonObject.optString("ad_list_poll"));
    			playlist.setNextListUrl(jsonObject.optString("nxt_lst_url"));
    			playlist.setEol(jsonObject.optString("eol"));
    			playlist.setUrl(jsonObject.optString("internal_url", ""));
    			playlist.setStationName(jsonObject.optString("internal_stationName", ""));
    			playlist.setTitle(jsonObject.optString("internal_title", ""));

                // items are grouped into cells of three
                JSONArray jsonArray = jsonObject.getJSONArray("items");
                // Steps by three; when the item count is not a multiple of three, the last cell
                // holds only the remaining items.
                for (int i = 0; i < jsonArray.length(); i = i + 3) {
                    // For seven items the loop runs at i = 0, 3 and 6, giving cells [0,1,2],
                    // [3,4,5] and [6]; the second and third slots of the last cell stay unset.
                    PlaylistCell playlistCell = new PlaylistCell();

                    // getJSONArray above throws when "items" is missing, which jumps to the catch
                    // after the header fields are already set but before loadComplete; every
                    // element must be a JSON object for this cast.
                    playlistCell.setFirstPlaylistItem(getPlaylistItem((JSONObject) jsonArray.get(i)));
                    if (i + 1 < jsonArray.length()) {
                        playlistCell.setSecondPlaylistItem(getPlaylistItem((JSONObject) jsonArray.get(i + 1)));
                    }
                    if (i + 2 < jsonArray.length()) {
                        playlistCell.setThirdPlaylistItem(getPlaylistItem((JSONObject) jsonArray.get(i + 2)));
                    }

                    playlist.addPlaylistItem(playlistCell);
                }
    			
    			playlist.setLoadComplete(true);
            } catch(JSONException e) {
            	// The error is logged and the partly filled playlist is still returned.
            	Log.e(PlaylistParser.class.getSimpleName(), e.getMessage());
            }
		}

        System.gc();
		return playlist;
	}

    /**
     * Reads ten string fields from one item, each defaulting to an empty string; it does not touch
     * the cell or the playlist.
     */
    private PlaylistItem getPlaylistItem(JSONObject playlistItemJson) {
        PlaylistItem playlistItem = new PlaylistItem();

        playlistItem.setPlaylistId(playlistItemJson.optString("playlist_id"));
        playlistItem.setSongId(playlistItemJson.optString("song_id"));
        playlistItem.setLine1(playlistItemJson.optString("line1"));
        playlistItem.setLine3(playlistItemJson.optString("line3"));
        playlistItem.setLine2(playlistItemJson.optString("line2"));
        playlistItem.setCoverArt(playlistItemJson.optString("cover_art"));
        playlistItem.setNextScreenUrl(playlistItemJson.optString("nxt_scrn_url"));
        playlistItem.setViewType(playlistItemJson.optString("view_type"));
        playlistItem.setLine4(playlistItemJson.optString("line4"));
        playlistItem.setLine5(playlistItemJson.optString("line5"));

        return playlistItem;
    }
}
