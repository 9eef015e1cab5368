/*
 * Receives one search page through setters and appends each video with addEpisode, in insertion
 * order. The raw JSON and load flag from JsonStorable let the page be stored and restored.
 * hasError and the error fields are set separately from the paging fields; nothing here keeps them
 * consistent with each other.
 */
package com.mirabex.tunekast3.models;

import com.mirabex.tunekast3.utils.JsonStorable;

import java.util.ArrayList;
import java.util.List;

/**
 * One page of a YouTube channel's video listing (search API answer): its videos, paging data and,
 * when the API answered with an error object, that error.
 */
public class YoutubeChannel implements JsonStorable {

    private String jsonData;
    private boolean isLoadComplete;
    /**
     * Defaults to false; errorCode and errorMessage are null until set.
     */
    private boolean hasError;

    /**
     * Starts empty and only grows through addEpisode.
     */
    private List<YoutubeVideoEpisode> episodes = new ArrayList<YoutubeVideoEpisode>();

    private String kind;
    private String etag;
    /**
     * Empty when there is no further page.
     */
    private String nextPageToken;
    /**
     * Both page counters default to 0 until set, so a 0 here cannot tell a missing value from a
     * real zero.
     */
    private int pageInfoTotalResults;
    private int pageInfoResultsPerPage;
    private String errorCode;
    private String errorMessage;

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

    public void addEpisode(YoutubeVideoEpisode episode) {
        episodes.add(episode);
    }

    public void setHasError(boolean hasError) {
        this.hasError = hasError;
    }

    public void setKind(String kind) {
        this.kind = kind;
    }

    public void setEtag(String etag) {
        this.etag = etag;
    }

    public void setNextPageToken(String nextPageToken) {
        this.nextPageToken = nextPageToken;
    }

    public void setPageInfoTotalResults(int pageInfoTotalResults) {
        this.pageInfoTotalResults = pageInfoTotalResults;
    }

    public void setPageInfoResultsPerPage(int pageInfoResultsPerPage) {
        this.pageInfoResultsPerPage = pageInfoResultsPerPage;
    }

    public void setErrorCode(String errorCode) {
        this.errorCode = errorCode;
    }

    public void setErrorMessage(String errorMessage) {
        this.errorMessage = errorMessage;
    }

}
