/*
 * Holds one playlist entry as ten strings set one by one, with getters only for the first two text
 * lines and the next-screen URL. It is Serializable with a fixed version id, and toString prints
 * every field, including those without a getter.
 */
package com.mirabex.tunekast3.models;

import java.io.Serializable;

/**
 * One played song of the station's playlist page (three of them make a PlaylistCell). Missing keys
 * are stored as empty strings.
 */
public class PlaylistItem implements Serializable {

    /**
     * A fixed id means serialization does not compute one from the class shape, so older
     * serialized items stay readable as long as field changes remain compatible.
     */
    private static final long serialVersionUID = -5408017826526731352L;

    private String playlistId;
    private String songId;
    private String line1;
    private String line2;
    private String line3;
    private String line4;
    private String line5;
    private String coverArt;
    private String nextScreenUrl;
    private String viewType;

    public void setPlaylistId(String playlistId) {
        this.playlistId = playlistId;
    }

    public void setSongId(String songId) {
        this.songId = songId;
    }

    public String getLine1() {
        return line1;
    }

    public void setLine1(String line1) {
        this.line1 = line1;
    }

    public String getLine2() {
        return line2;
    }

    public void setLine2(String line2) {
        this.line2 = line2;
    }

    public void setLine3(String line3) {
        this.line3 = line3;
    }

    public void setLine4(String line4) {
        this.line4 = line4;
    }

    public void setLine5(String line5) {
        this.line5 = line5;
    }

    public void setCoverArt(String coverArt) {
        this.coverArt = coverArt;
    }

    public String getNextScreenUrl() {
        return nextScreenUrl;
    }

    public void setNextScreenUrl(String nextScreenUrl) {
        this.nextScreenUrl = nextScreenUrl;
    }

    public void setViewType(String viewType) {
        this.viewType = viewType;
    }

    @Override
    public String toString() {
        // Null fields print as the text "null" through string concatenation, and the fields appear
        // in declaration order.
        return "PlaylistItem [playlistId=" + playlistId + ", songId=" + songId + ", line1=" + line1
                + ", line2=" + line2 + ", line3=" + line3 + ", line4=" + line4 + ", line5=" + line5
                + ", coverArt=" + coverArt + ", nextScreenUrl=" + nextScreenUrl + ", viewType="
                + viewType + "]";
    }

}
