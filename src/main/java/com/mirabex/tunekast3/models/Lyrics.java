/*
 * Plain holder of lyrics text and ad placement values, written one field at a time through setters
 * with no checks.
 */
package com.mirabex.tunekast3.models;

/**
 * A song's lyrics with the ad shown beside them. Every field is a String, sizes included.
 */
public class Lyrics {

    private String lyrics;
    private String songId;
    private String adSiteId;
    private String adPartnerId;
    private String adParameters;
    /**
     * Width and height stay as received text. No parsing happens here, so a missing or non-numeric
     * value is kept unchanged.
     */
    private String adWidth;
    private String adHeight;

    public void setLyrics(String lyrics) {
        this.lyrics = lyrics;
    }

    public void setSongId(String songId) {
        this.songId = songId;
    }

    public void setAdSiteId(String adSiteId) {
        this.adSiteId = adSiteId;
    }

    public void setAdPartnerId(String adPartnerId) {
        this.adPartnerId = adPartnerId;
    }

    public void setAdParameters(String adParameters) {
        this.adParameters = adParameters;
    }

    public void setAdWidth(String adWidth) {
        this.adWidth = adWidth;
    }

    public void setAdHeight(String adHeight) {
        this.adHeight = adHeight;
    }

}
