/*
 * Plain holder of one resume point, written and read through setters and getters with no checks.
 */
package com.mirabex.tunekast3.models;

/**
 * Where playback of one episode stopped (ms) and when that position was saved (ms since the
 * epoch).
 */
public class EpisodeHistoryItem {

    private String episodeId;
    /**
     * An int of milliseconds reaches about 24.8 days; for example, 90 seconds into an episode is
     * stored as 90000.
     */
    private int playPosition;
    private long savedTime;

    public String getEpisodeId() {
        return episodeId;
    }

    public void setEpisodeId(String episodeId) {
        this.episodeId = episodeId;
    }

    public int getPlayPosition() {
        return playPosition;
    }

    public void setPlayPosition(int playPosition) {
        this.playPosition = playPosition;
    }

    public long getSavedTime() {
        return savedTime;
    }

    public void setSavedTime(long savedTime) {
        this.savedTime = savedTime;
    }

}
