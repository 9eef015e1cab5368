/*
 * Filled through setters with the item's ids, snippet text and default thumbnail URL. The raw JSON
 * and load flag from JsonStorable let it be stored and rebuilt.
 */
package com.mirabex.tunekast3.models;

import com.mirabex.tunekast3.utils.JsonStorable;

/**
 * One video of a YouTube channel listing; only the "default" thumbnail is kept.
 */
public class YoutubeVideoEpisode implements JsonStorable {

    /**
     * Raw text as given to setJsonData. It is not regenerated from the fields, so changing a field
     * does not change what is stored.
     */
    private String jsonData;
    private boolean isLoadComplete;

    private String etag;
    private String videoId;
    private String kind;
    private String channelId;
    private String title;
    private String description;
    /**
     * Null until set; no other thumbnail sizes are held.
     */
    private String defaultThumbnailsUrl;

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
        return jsonData;
    }

    @Override
    public void setJsonData(String jsonData) {
        this.jsonData = jsonData;
    }

    public void setEtag(String etag) {
        this.etag = etag;
    }

    public void setVideoId(String videoId) {
        this.videoId = videoId;
    }

    public void setKind(String kind) {
        this.kind = kind;
    }

    public void setChannelId(String channelId) {
        this.channelId = channelId;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public void setDefaultThumbnailsUrl(String defaultThumbnailsUrl) {
        this.defaultThumbnailsUrl = defaultThumbnailsUrl;
    }

}
