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
    private String adWidth;
    private String adHeight;

    public String getLyrics() {
        return lyrics;
    }

    public void setLyrics(String lyrics) {
        this.lyrics = lyrics;
    }

    public String getSongId() {
        return songId;
    }

    public void setSongId(String songId) {
        this.songId = songId;
    }

    public String getAdSiteId() {
        return adSiteId;
    }

    public void setAdSiteId(String adSiteId) {
        this.adSiteId = adSiteId;
    }

    public String getAdPartnerId() {
        return adPartnerId;
    }

    public void setAdPartnerId(String adPartnerId) {
        this.adPartnerId = adPartnerId;
    }

    public String getAdParameters() {
        return adParameters;
    }

    public void setAdParameters(String adParameters) {
        this.adParameters = adParameters;
    }

    public String getAdWidth() {
        return adWidth;
    }

    public void setAdWidth(String adWidth) {
        this.adWidth = adWidth;
    }

    public String getAdHeight() {
        return adHeight;
    }

    public void setAdHeight(String adHeight) {
        this.adHeight = adHeight;
    }

}
