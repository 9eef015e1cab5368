/*
 * Carries one song's details, filled field by field through setters, together with the raw JSON
 * they came from. setJsonData keeps that text untouched, and getJsonData reparses it on every call
 * and adds the load URL, so the stored form is the server's text plus one key. The track list
 * grows only through addSong and is read back by position with getSong and getSize. The
 * JsonStorable load flag lives only in memory and is never written into the JSON.
 */
package com.mirabex.tunekast3.models;

import com.mirabex.tunekast3.utils.JsonStorable;
import com.axhive.logging.LogFactory;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Details of one song for SongInfoActivity: seven header lines, the album's track list (line8 and
 * the review follow it), cover art, lyrics, audio and video sample URLs and the merchant links.
 */
public class SongInfo implements JsonStorable {

    /**
     * None of the field setters below changes this text, so getJsonData returns the server's
     * values even when a field was later set to something else.
     */
    private String jsonData;
    private boolean isLoadComplete;

    /**
     * The album's tracks in order (the feed's keys "1", "2", ...).
     */
    private List<String> songs = new ArrayList<String>();

    private String songId;
    private String artistId;
    private String albumId;
    private String coverArt;
    private String line1;
    private String line2;
    private String line3;
    private String line4;
    private String line5;
    private String line6;
    private String line7;
    private String line8;
    private String albumReview;
    private String lyricsUrl;
    private String audioUrl;
    private String videoUrl;
    private String merchantName;
    private String merchantSourceId;
    private String mercSongUrl;
    private String mercAlbumUrl;
    private String mercArtistUrl;
    private String mercVideoUrl;
    private String timeTaken;
    /**
     * The URL this info was loaded from; stored in the JSON as "internal_url".
     */
    private String url;

    @Override
    public boolean getLoadComplete() {
        return isLoadComplete;
    }

    @Override
    public void setLoadComplete(boolean isLoadComplete) {
        this.isLoadComplete = isLoadComplete;
    }

    /**
     * The stored text with the URL set after loading written over "internal_url", so a restored
     * copy knows where it came from.
     */
    @Override
    public String getJsonData() {
        JSONObject json = null;
        try {
            // The text is parsed afresh on each call, so jsonData itself never gains the key.
            // org.json removes a key when put receives null, so a null url drops any
            // "internal_url" already in the text.
            json = new JSONObject(jsonData);
            json.put("internal_url", url);
        } catch (JSONException e) {
            LogFactory.get().e(SongInfo.class, "fail to get json", e);
            // Text that will not parse is returned as it is, without the URL.
            return jsonData;
        }
        return json.toString();
    }

    @Override
    public void setJsonData(String jsonData) {
        this.jsonData = jsonData;
    }

    /**
     * Appends at the end with no duplicate check, so the same title can appear twice.
     */
    public void addSong(String song) {
        songs.add(song);
    }

    public String getSong(int index) {
        // The valid range is 0 to getSize() - 1; an index outside it throws
        // IndexOutOfBoundsException from the list. When tracks are added in the feed's order, key
        // "1" is index 0.
        return songs.get(index);
    }

    public int getSize() {
        return songs.size();
    }

    public void setSongId(String songId) {
        this.songId = songId;
    }

    public void setArtistId(String artistId) {
        this.artistId = artistId;
    }

    public void setAlbumId(String albumId) {
        this.albumId = albumId;
    }

    public String getCoverArt() {
        return coverArt;
    }

    public void setCoverArt(String coverArt) {
        this.coverArt = coverArt;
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

    public String getLine3() {
        return line3;
    }

    public void setLine3(String line3) {
        this.line3 = line3;
    }

    public String getLine4() {
        return line4;
    }

    public void setLine4(String line4) {
        this.line4 = line4;
    }

    public String getLine5() {
        return line5;
    }

    public void setLine5(String line5) {
        this.line5 = line5;
    }

    public String getLine6() {
        return line6;
    }

    public void setLine6(String line6) {
        this.line6 = line6;
    }

    public String getLine7() {
        return line7;
    }

    public void setLine7(String line7) {
        this.line7 = line7;
    }

    public void setLine8(String line8) {
        this.line8 = line8;
    }

    public void setAlbumReview(String albumReview) {
        this.albumReview = albumReview;
    }

    public void setLyricsUrl(String lyricsUrl) {
        this.lyricsUrl = lyricsUrl;
    }

    public String getAudioUrl() {
        return audioUrl;
    }

    public void setAudioUrl(String audioUrl) {
        this.audioUrl = audioUrl;
    }

    public String getVideoUrl() {
        return videoUrl;
    }

    public void setVideoUrl(String videoUrl) {
        this.videoUrl = videoUrl;
    }

    public void setMerchantName(String merchantName) {
        this.merchantName = merchantName;
    }

    public void setMerchantSourceId(String merchantSourceId) {
        this.merchantSourceId = merchantSourceId;
    }

    public String getMercSongUrl() {
        return mercSongUrl;
    }

    public void setMercSongUrl(String mercSongUrl) {
        this.mercSongUrl = mercSongUrl;
    }

    public void setMercAlbumUrl(String mercAlbumUrl) {
        this.mercAlbumUrl = mercAlbumUrl;
    }

    public void setMercArtistUrl(String mercArtistUrl) {
        this.mercArtistUrl = mercArtistUrl;
    }

    public void setMercVideoUrl(String mercVideoUrl) {
        this.mercVideoUrl = mercVideoUrl;
    }

    public void setTimeTaken(String timeTaken) {
        this.timeTaken = timeTaken;
    }

    public String getUrl() {
        return url;
    }

    public void setUrl(String url) {
        this.url = url;
    }

}
