/*
 * Holds one playlist page: its URL, station name, titles, image and list ad settings, a next-list
 * URL, an end-of-list marker and an ordered list of PlaylistCell rows. As a JsonStorable it keeps
 * the raw string from setJsonData. getJsonData returns that string re-serialised with url, station
 * name and title added under "internal_" keys, so those values travel with the stored JSON. The
 * cell list starts empty but setPlaylistCells can replace it, even with null. After that, the add
 * and clear methods do nothing and the position lookup returns null instead of throwing.
 */
package com.mirabex.tunekast3.models;

import com.mirabex.tunekast3.utils.JsonStorable;
import com.axhive.logging.LogFactory;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class Playlist implements Serializable, JsonStorable {
    private static final long serialVersionUID = -4363023394449947818L;
    private String url;
    private String stationName;
    private String title;
    private String pageTitle;

    private String adImageSiteId;
    private String adImagePartnerId;
    private String adImageParameters;
    private String adImageWidth;
    private String adImageHeight;

    private String adListSiteId;
    private String adListPartnerId;
    private String adListParameters;
    private String adListWidth;
    private String adListHeight;
    private String adListPollTime;

    private String nextListUrl;
    /**
     * Kept as the raw string; unlike Podcast there is no boolean helper that reads it.
     */
    private String eol;
    /**
     * Starts as an empty list, but the setter may swap in another list or null.
     */
    private List<PlaylistCell> playlistCells = new ArrayList<PlaylistCell>();
    /**
     * Changed only through setLoadComplete.
     */
    private boolean isLoadComplete;
    private String jsonData;

    @Override
    public boolean getLoadComplete() {
        return isLoadComplete;
    }

    @Override
    public void setLoadComplete(boolean isLoadComplete) {
        this.isLoadComplete = isLoadComplete;
    }

    @Override
    public String getJsonData() {
        JSONObject json = new JSONObject();
        try {
            // A null jsonData is skipped and a malformed one throws here; either way json stays an
            // empty object, and a parse failure is logged.
            if (jsonData != null) {
                json = new JSONObject(jsonData);
            }
            // put overwrites any key of the same name already in the stored JSON, and a null field
            // removes that key. The stored jsonData string itself is never changed; each call
            // rebuilds the result. Example: stored {"a":1} with url "u" gives
            // {"a":1,"internal_url":"u",...}.
            json.put("internal_url", url);
            json.put("internal_stationName", stationName);
            json.put("internal_title", title);
        } catch (JSONException e) {
            LogFactory.get().e(Playlist.class, "fail to get json", e);
        }
        // If parsing fails, the exception skips these puts, so the result is "{}" with none of the
        // internal keys.
        return json.toString();
    }

    @Override
    public void setJsonData(String data) {
        this.jsonData = data;
    }

    public String getUrl() {
        return url;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    public String getStationName() {
        return stationName;
    }

    public void setStationName(String stationName) {
        this.stationName = stationName;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getPageTitle() {
        return pageTitle;
    }

    public void setPageTitle(String pageTitle) {
        this.pageTitle = pageTitle;
    }

    public String getAdImageSiteId() {
        return adImageSiteId;
    }

    public void setAdImageSiteId(String adImageSiteId) {
        this.adImageSiteId = adImageSiteId;
    }

    public String getAdImagePartnerId() {
        return adImagePartnerId;
    }

    public void setAdImagePartnerId(String adImagePartnerId) {
        this.adImagePartnerId = adImagePartnerId;
    }

    public String getAdImageParameters() {
        return adImageParameters;
    }

    public void setAdImageParameters(String adImageParameters) {
        this.adImageParameters = adImageParameters;
    }

    public String getAdImageWidth() {
        return adImageWidth;
    }

    public void setAdImageWidth(String adImageWidth) {
        this.adImageWidth = adImageWidth;
    }

    public String getAdImageHeight() {
        return adImageHeight;
    }

    public void setAdImageHeight(String adImageHeight) {
        this.adImageHeight = adImageHeight;
    }

    public String getAdListSiteId() {
        return adListSiteId;
    }

    public void setAdListSiteId(String adListSiteId) {
        this.adListSiteId = adListSiteId;
    }

    public String getAdListPartnerId() {
        return adListPartnerId;
    }

    public void setAdListPartnerId(String adListPartnerId) {
        this.adListPartnerId = adListPartnerId;
    }

    public String getAdListParameters() {
        return adListParameters;
    }

    public void setAdListParameters(String adListParameters) {
        this.adListParameters = adListParameters;
    }

    public String getAdListWidth() {
        return adListWidth;
    }

    public void setAdListWidth(String adListWidth) {
        this.adListWidth = adListWidth;
    }

    public String getAdListHeight() {
        return adListHeight;
    }

    public void setAdListHeight(String adListHeight) {
        this.adListHeight = adListHeight;
    }

    public String getAdListPollTime() {
        return adListPollTime;
    }

    public void setAdListPollTime(String adListPollTime) {
        this.adListPollTime = adListPollTime;
    }

    public String getNextListUrl() {
        return nextListUrl;
    }

    public void setNextListUrl(String nextListUrl) {
        this.nextListUrl = nextListUrl;
    }

    public String getEol() {
        return eol;
    }

    public void setEol(String eol) {
        this.eol = eol;
    }

    /**
     * Returns the live list, not a copy; may be null after setPlaylistCells(null).
     */
    public List<PlaylistCell> getPlaylistCells() {
        return playlistCells;
    }

    /**
     * Accepts null, after which addPlaylistItem drops cells without error and clearPlaylist does
     * nothing.
     */
    public void setPlaylistCells(List<PlaylistCell> playlistCells) {
        this.playlistCells = playlistCells;
    }

    /**
     * Appends to the end, so cell order is insertion order.
     */
    public void addPlaylistItem(PlaylistCell playlistCell) {
        if (playlistCells != null) {
            this.playlistCells.add(playlistCell);
        }
    }

    public void clearPlaylist() {
        if (playlistCells != null) {
            playlistCells.clear();
        }
    }

    /**
     * With three cells, positions 0 to 2 return a cell and -1 or 3 return null; a null list also
     * returns null.
     */
    public PlaylistCell getPlaylistCell(int position) {

        if (playlistCells != null && position >= 0 && position < playlistCells.size()) {
            return playlistCells.get(position);
        }

        return null;
    }

    @Override
    public String toString() {
        // Leaves out title, eol, jsonData and the load flag.
        return "Playlist [url=" + url + ", stationName=" + stationName + ", pageTitle=" + pageTitle +
                ", adImageSiteId=" + adImageSiteId + ", adImagePartnerId=" + adImagePartnerId +
                ", adImageParameters=" + adImageParameters + ", adImageWidth=" + adImageWidth +
                ", adImageHeight=" + adImageHeight + ", adListSiteId=" + adListSiteId +
                ", adListPartnerId=" + adListPartnerId + ", adListParameters=" + adListParameters +
                ", adListWidth=" + adListWidth + ", adListHeight=" + adListHeight +
                ", adListPollTime=" + adListPollTime + ", nextListUrl=" + nextListUrl +
                ", playlistCells=" + playlistCells + "]";
    }
}
