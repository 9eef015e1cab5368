/*
 * Holds one podcast list page: URL, title, end-of-list marker, list and interstitial ad settings,
 * a video flag, a next-list URL and the ordered PodcastItem entries. As a JsonStorable it keeps
 * the raw string from setJsonData. getJsonData returns that string with url, title and the video
 * flag merged in under "internal_" keys. The item list has no setter and starts as an empty
 * ArrayList. getSize, getPodcastItem and the add and clear methods all work on that one list.
 */
package com.mirabex.tunekast3.models;

import com.mirabex.tunekast3.utils.JsonStorable;
import com.axhive.logging.LogFactory;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class Podcast implements Serializable, JsonStorable {
    private static final long serialVersionUID = 5504053100898586133L;
    public static final String IS_VIDEO = "isVideo";


    private String url;
    /**
     * Kept as a raw string; isEol reads it as a flag.
     */
    private String eol;
    private String title;

    private String adListSiteId;
    private String adListPartnerId;
    private String adListParameters;
    private String adListWidth;
    private String adListHeight;
    private String adListPollTime;

    private String adInterstitialImageSiteId;
    private String adInterstitialImagePartnerId;
    private String adInterstitialImageParameters;
    private String adInterstitialImageWidth;
    private String adInterstitialImageHeight;
    /**
     * Defaults to false; getJsonData writes it as a JSON boolean.
     */
    private boolean isVideo = false;

    private List<PodcastItem> podcastItems = new ArrayList<PodcastItem>();
    private String nextListUrl;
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
            // A null jsonData is skipped and a malformed one throws here, logged, leaving json
            // an empty object.
            if (jsonData != null) {
                json = new JSONObject(jsonData);
            }
            // Same-named keys from the stored JSON are overwritten, and a null url or title
            // removes its key. The stored string is left unchanged.
            json.put("internal_url", url);
            json.put("internal_title", title);
            // Written on each successful call, so internal_video is present whenever the stored
            // JSON parsed.
            json.put("internal_video", isVideo);
        } catch (JSONException e) {
            LogFactory.get().e(Playlist.class, "fail to parse", e);
        }
        // If parsing failed, the puts were skipped and this returns "{}".
        return json.toString();
    }

    @Override
    public void setJsonData(String data) {
        this.jsonData = data;
    }

    public String getUrl() {
        return url;
    }

    public String getEol() {
        return eol;
    }

    /**
     * Only the exact string "1" counts; "true", " 1", "0" or null all give false.
     */
    public boolean isEol() {
        return "1".equals(eol);
    }

    public void setEol(String eol) {
        this.eol = eol;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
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

    public String getAdInterstitialImageSiteId() {
        return adInterstitialImageSiteId;
    }

    public void setAdInterstitialImageSiteId(String adInterstitialImageSiteId) {
        this.adInterstitialImageSiteId = adInterstitialImageSiteId;
    }

    public String getAdInterstitialImagePartnerId() {
        return adInterstitialImagePartnerId;
    }

    public void setAdInterstitialImagePartnerId(String adInterstitialImagePartnerId) {
        this.adInterstitialImagePartnerId = adInterstitialImagePartnerId;
    }

    public String getAdInterstitialImageParameters() {
        return adInterstitialImageParameters;
    }

    public void setAdInterstitialImageParameters(String adInterstitialImageParameters) {
        this.adInterstitialImageParameters = adInterstitialImageParameters;
    }

    public String getAdInterstitialImageWidth() {
        return adInterstitialImageWidth;
    }

    public void setAdInterstitialImageWidth(String adInterstitialImageWidth) {
        this.adInterstitialImageWidth = adInterstitialImageWidth;
    }

    public String getAdInterstitialImageHeight() {
        return adInterstitialImageHeight;
    }

    public void setAdInterstitialImageHeight(String adInterstitialImageHeight) {
        this.adInterstitialImageHeight = adInterstitialImageHeight;
    }

    public boolean isVideo() {
        return isVideo;
    }

    public void setVideo(boolean isVideo) {
        this.isVideo = isVideo;
    }

    /**
     * Returns the live list rather than a copy.
     */
    public List<PodcastItem> getPodcastItems() {
        return podcastItems;
    }

    /**
     * Example: after three addPodcastItem calls this returns 3; after clearPodcasts it returns 0.
     */
    public int getSize() {
        int size = 0;
        if (podcastItems != null) {
            size = podcastItems.size();
        }
        return size;
    }

    public String getNextListUrl() {
        return nextListUrl;
    }

    public void setNextListUrl(String nextListUrl) {
        this.nextListUrl = nextListUrl;
    }

    /**
     * Appends to the end, so positions follow insertion order.
     */
    public void addPodcastItem(PodcastItem podcastItem) {
        if (podcastItems != null) {
            podcastItems.add(podcastItem);
        }
    }

    /**
     * With three items, positions 0 to 2 return an item and -1 or 3 return null.
     */
    public PodcastItem getPodcastItem(int position) {
        PodcastItem podcastItem = null;
        if (podcastItems != null && position >= 0 && position < podcastItems.size()) {
            podcastItem = podcastItems.get(position);
        }
        return podcastItem;
    }

    public void clearPodcasts() {
        if (podcastItems != null) {
            podcastItems.clear();
        }
    }

    @Override
    public String toString() {
        // Prints only the number of items rather than each item, and leaves out eol, isVideo,
        // nextListUrl and jsonData.
        return "Podcast [url=" + url + ", title=" + title + ", adListSiteId=" + adListSiteId +
                ", adListPartnerId=" + adListPartnerId + ", adListParameters=" + adListParameters +
                ", adListWidth=" + adListWidth + ", adListHeight=" + adListHeight +
                ", adListPollTime=" + adListPollTime + ", adInterstitialImageSiteId=" +
                adInterstitialImageSiteId + ", adInterstitialImagePartnerId=" +
                adInterstitialImagePartnerId + ", adInterstitialImageParameters=" +
                adInterstitialImageParameters + ", adInterstitialImageWidth=" +
                adInterstitialImageWidth + ", adInterstitialImageHeight=" +
                adInterstitialImageHeight + ", podcastItems=" + podcastItems.size() + "]";
    }
}
