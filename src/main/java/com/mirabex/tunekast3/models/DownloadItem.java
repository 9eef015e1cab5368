/*
 * Records one episode download: the Episode, completion and error flags, the local file path and
 * md5, total and downloaded byte counts, and podcast and station details kept for display. getJson
 * turns these fields into a JSONObject, nesting the episode's own JSON, and getJsonData serializes
 * that object. DownloadMaster calls getJson for each item to build its list. The item takes its
 * identity from its episode, so getId, and with it each lookup by id, gives null when no episode
 * is set.
 */
package com.mirabex.tunekast3.models;

import android.text.TextUtils;

import com.mirabex.tunekast3.utils.JsonStorable;

import java.io.Serializable;

import org.json.JSONException;
import org.json.JSONObject;

public class DownloadItem implements Serializable, JsonStorable {

  /**
   * Starts null; getJson then omits the episode key and getId returns null until an episode is
   * set.
   */
  private Episode episode = null;

  private boolean isDownloadComplete = false;
  private boolean hasDownloadErrors = false;
  private String fileMd5 = null;
  private String filePath = null;
  /**
   * Both counts start at 0 and are stored as given; nothing here keeps downloadedBytes at or below
   * totalBytes.
   */
  private long totalBytes = 0;
  private long downloadedBytes = 0;

  private String jsonData = null;

  private String podcastImgUrl;
  private String podcastImgMd5;
  private String podcastImgWidth;
  private String podcastImgHeight;
  private String podcastName;
  private String podcastDescription;
  private String stationName;
  private String stationUrl;
  private String trackName;

  public DownloadItem() {
  }

  /**
   * Shallow copy: each field is assigned as is, so the copy and the source share one Episode
   * object, and a change made through either one's getEpisode shows in both.
   */
  public DownloadItem(DownloadItem copyFrom) {
    this.episode = copyFrom.episode;
    this.isDownloadComplete = copyFrom.isDownloadComplete;
    this.hasDownloadErrors = copyFrom.hasDownloadErrors;
    this.fileMd5 = copyFrom.fileMd5;
    this.filePath = copyFrom.filePath;
    this.totalBytes = copyFrom.totalBytes;
    this.downloadedBytes = copyFrom.downloadedBytes;
    this.jsonData = copyFrom.jsonData;

    this.podcastImgUrl = copyFrom.podcastImgUrl;
    this.podcastImgMd5 = copyFrom.podcastImgMd5;
    this.podcastImgWidth = copyFrom.podcastImgWidth;
    this.podcastImgHeight = copyFrom.podcastImgHeight;
    this.podcastName = copyFrom.podcastName;
    this.podcastDescription = copyFrom.podcastDescription;
    this.stationName = copyFrom.stationName;
    this.stationUrl = copyFrom.stationUrl;
    this.trackName = copyFrom.trackName;
  }

  /**
   * Builds a fresh object on each call. The episode nests under the key episode, podcastName is
   * written under podcastLine1 and podcastDescription under podcastLine2, and jsonData is not
   * included. With org.json, putting a null value removes the key, so unset string fields, or an
   * episode whose getJson gave null, are simply absent.
   */
  public JSONObject getJson() {
    JSONObject obj = null;
    try {
      obj = new JSONObject();
      if (episode != null) {
        JSONObject episodeObj = episode.getJson();
        obj.put("episode", episodeObj);
      }
      obj.put("isDownloadComplete", isDownloadComplete);
      obj.put("hasDownloadErrors", hasDownloadErrors);
      obj.put("fileMd5", fileMd5);
      obj.put("filePath", filePath);
      obj.put("totalBytes", totalBytes);
      obj.put("downloadedBytes", downloadedBytes);

      obj.put("podcastImgUrl", podcastImgUrl);
      obj.put("podcastImgMd5", podcastImgMd5);
      obj.put("podcastImgWidth", podcastImgWidth);
      obj.put("podcastImgHeight", podcastImgHeight);
      obj.put("podcastLine1", podcastName);
      obj.put("podcastLine2", podcastDescription);
      obj.put("stationName", stationName);
      obj.put("stationUrl", stationUrl);
      obj.put("trackName", trackName);
    } catch (JSONException e) {
      obj = null;
    }
    return obj;
  }

  /**
   * Does not return the string given to setJsonData; it rebuilds the text from the current fields
   * each time, and returns null when getJson failed.
   */
  @Override
  public String getJsonData() {
    JSONObject obj = getJson();
    return obj == null ? null : obj.toString();
  }

  @Override
  public void setJsonData(String data) {
    this.jsonData = data;
  }

  /**
   * Always reports loaded, and setLoadComplete below ignores its argument, so this item never
   * shows as still loading.
   */
  @Override
  public boolean getLoadComplete() {
    return true;
  }

  @Override
  public void setLoadComplete(boolean isLoadComplete) {
  }

  public void setEpisode(Episode episode) {
    this.episode = episode;
  }

  public Episode getEpisode() {
    return this.episode;
  }

  public boolean isDownloadComplete() {
    return isDownloadComplete;
  }

  public void setDownloadComplete(boolean isDownloadComplete) {
    this.isDownloadComplete = isDownloadComplete;
  }

  public boolean hasDownloadErrors() {
    return hasDownloadErrors;
  }

  public void setHasDownloadErrors(boolean hasDownloadErrors) {
    this.hasDownloadErrors = hasDownloadErrors;
  }

  public String getFileMd5() {
    return fileMd5;
  }

  public void setFileMd5(String fileMd5) {
    this.fileMd5 = fileMd5;
  }

  public String getFilePath() {
    return filePath;
  }

  public void setFilePath(String filePath) {
    this.filePath = filePath;
  }

  public long getTotalBytes() {
    return totalBytes;
  }

  public void setTotalBytes(long totalBytes) {
    this.totalBytes = totalBytes;
  }

  public long getDownloadedBytes() {
    return downloadedBytes;
  }

  public void setDownloadedBytes(long downloadedBytes) {
    this.downloadedBytes = downloadedBytes;
  }

  public String getPodcastImgUrl() {
    return podcastImgUrl;
  }

  public void setPodcastImgUrl(String podcastImgUrl) {
    this.podcastImgUrl = podcastImgUrl;
  }

  public String getPodcastImgMd5() {
    return podcastImgMd5;
  }

  public void setPodcastImgMd5(String podcastImgMd5) {
    this.podcastImgMd5 = podcastImgMd5;
  }

  public String getPodcastImgWidth() {
    return podcastImgWidth;
  }

  public void setPodcastImgWidth(String podcastImgWidth) {
    this.podcastImgWidth = podcastImgWidth;
  }

  public String getPodcastImgHeight() {
    return podcastImgHeight;
  }

  public void setPodcastImgHeight(String podcastImgHeight) {
    this.podcastImgHeight = podcastImgHeight;
  }

  public String getPodcastName() {
    return podcastName;
  }

  public void setPodcastName(String podcastName) {
    this.podcastName = podcastName;
  }

  public String getPodcastDescription() {
    return podcastDescription;
  }

  public void setPodcastDescription(String podcastDescription) {
    this.podcastDescription = podcastDescription;
  }

  public String getStationName() {
    return stationName;
  }

  public void setStationName(String stationName) {
    this.stationName = stationName;
  }

  public String getStationUrl() {
    return stationUrl;
  }

  public void setStationUrl(String stationUrl) {
    this.stationUrl = stationUrl;
  }

  public String getTrackName() {
    return trackName;
  }

  public void setTrackName(String trackName) {
    this.trackName = trackName;
  }

  // Returns: podcast name + " : " + episode title, or whichever of the two is present
  public String getSharedTrackName() {
    // TextUtils.isEmpty treats null and "" alike. For example, podcastName "Daily" with title "Ep
    // 5" gives "Daily : Ep 5"; an empty podcastName with title "Ep 5" gives "Ep 5"; an empty
    // podcastName with no episode gives "", never null.
    String name = "";
    if (TextUtils.isEmpty(this.podcastName)) {
      if (this.episode != null && !TextUtils.isEmpty(this.episode.getEpisodeTitle()))
        name = this.episode.getEpisodeTitle();
    } else {
      if (this.episode == null || TextUtils.isEmpty(this.episode.getEpisodeTitle())) {
        name = this.podcastName;
      } else {
        name = this.podcastName + " : " + this.episode.getEpisodeTitle();
      }
    }
    return name;
  }

  /**
   * Items with no episode, or with an episode whose id is null, return null here and so never
   * match a lookup by id in DownloadMaster.
   */
  public String getId() {
    return this.episode == null ? null : this.episode.getId();
  }
}
