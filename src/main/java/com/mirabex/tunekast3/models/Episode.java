/*
 * Holds one podcast episode's ids, title, description, audio URL, duration and related strings,
 * and converts it to a JSONObject. When raw JSON has been stored through setJsonData, getJson
 * starts from that text and refreshes only line1 and audio_url from the fields. Otherwise
 * getGeneratedJson builds the object from the fields. Equality and hashing use only the three id
 * fields, so two instances with the same ids count as the same episode whatever their titles or
 * URLs.
 */
package com.mirabex.tunekast3.models;

import android.text.TextUtils;

import com.mirabex.tunekast3.utils.JsonStorable;
import com.axhive.logging.LogFactory;

import java.io.Serializable;

import org.json.JSONException;
import org.json.JSONObject;

public class Episode implements Serializable, JsonStorable {

  /**
   * Fixed stream version for Java serialization; changing it stops earlier serialized instances
   * from being read back.
   */
  private static final long serialVersionUID = 5838391001824518848L;

  private String jsonData;
  private boolean isLoadComplete;

  private String vpodcastEpisodeId;
  private String vpodcastId;
  private String id;
  private String episodeTitle;
  private String episodeDescription;
  private String audioUrl;
  private String duration;
  private String premiumId;
  private String searchIndex;
  private String nxtScrnUrl;

  @Override
  public boolean getLoadComplete() {
    return isLoadComplete;
  }

  @Override
  public void setLoadComplete(boolean isLoadComplete) {
    this.isLoadComplete = isLoadComplete;
  }

  /**
   * Returns null only when getJson returns null.
   */
  @Override
  public String getJsonData() {
    JSONObject obj = getJson();

    return obj == null ? null : obj.toString();
  }

  /**
   * When the stored text is parsed, any field other than title and audio URL comes from that text,
   * so a description changed through a setter does not show up. If parsing fails, the error is
   * logged and null is returned. If parsing succeeds but a put fails, the parsed object is
   * returned without the refresh.
   */
  public JSONObject getJson() {
    JSONObject obj = null;

    if (TextUtils.isEmpty(jsonData)) {
      obj = getGeneratedJson();
    } else {
      try {
        obj = new JSONObject(jsonData);
        obj.put("line1", this.episodeTitle);
        obj.put("audio_url", this.audioUrl);
      } catch (JSONException e) {
        LogFactory.get().e(Playlist.class, "fail to get Json", e);
      }
    }

    return obj;
  }

  /**
   * Maps fields to snake_case keys: id to podcast_episode_id, episodeTitle to line1 and
   * episodeDescription to line2. A null field leaves its key out. Any exception is logged and the
   * object built so far is returned, never null.
   */
  public JSONObject getGeneratedJson() {
    JSONObject obj = new JSONObject();

    try {
      obj.put("podcast_episode_id", getId());
      obj.put("vpodcast_episode_id", getVpodcastEpisodeId());
      obj.put("vpodcast_id", getVpodcastId());
      obj.put("nxt_scrn_url", getNxtScrnUrl());
      obj.put("line1", getEpisodeTitle());
      obj.put("line2", getEpisodeDescription());
      obj.put("audio_url", getAudioUrl());
      obj.put("duration", getDuration());
      obj.put("premium_id", getPremiumId());
      obj.put("search_index", getSearchIndex());
      obj.put("audio_url", this.audioUrl);
    } catch (Exception ex) {
      LogFactory.get().e(Playlist.class, "fail to generate Json", ex);
    }

    return obj;
  }

  @Override
  public void setJsonData(String jsonData) {
    this.jsonData = jsonData;
  }

  public String getId() {
    return id;
  }

  public void setId(String id) {
    this.id = id;
  }

  public String getEpisodeTitle() {
    return episodeTitle;
  }

  public void setEpisodeTitle(String episodeTitle) {
    this.episodeTitle = episodeTitle;
  }

  public String getEpisodeDescription() {
    return episodeDescription;
  }

  public void setEpisodeDescription(String episodeDescription) {
    this.episodeDescription = episodeDescription;
  }

  public String getAudioUrl() {
    return audioUrl;
  }

  public void setAudioUrl(String audioUrl) {
    this.audioUrl = audioUrl;
  }

  public String getDuration() {
    return duration;
  }

  public void setDuration(String duration) {
    this.duration = duration;
  }

  public String getPremiumId() {
    return premiumId;
  }

  public void setPremiumId(String premiumId) {
    this.premiumId = premiumId;
  }

  public String getSearchIndex() {
    return searchIndex;
  }

  public void setSearchIndex(String searchIndex) {
    this.searchIndex = searchIndex;
  }

  public String getVpodcastEpisodeId() {
    return vpodcastEpisodeId;
  }

  public void setVpodcastEpisodeId(String vpodcastEpisodeId) {
    this.vpodcastEpisodeId = vpodcastEpisodeId;
  }

  public String getVpodcastId() {
    return vpodcastId;
  }

  public void setVpodcastId(String vpodcastId) {
    this.vpodcastId = vpodcastId;
  }

  public String getNxtScrnUrl() {
    return nxtScrnUrl;
  }

  public void setNxtScrnUrl(String nxtScrnUrl) {
    this.nxtScrnUrl = nxtScrnUrl;
  }

  /**
   * Combines id, vpodcastEpisodeId and vpodcastId in the usual multiply-by-31 pattern, counting
   * null as 0, so it agrees with equals, which compares the same three fields.
   */
  @Override
  public int hashCode() {
    final int prime = 31;
    int result = 1;
    result = prime * result + ((id == null) ? 0 : id.hashCode());
    result = prime * result + ((vpodcastEpisodeId == null) ? 0 : vpodcastEpisodeId.hashCode());
    result = prime * result + ((vpodcastId == null) ? 0 : vpodcastId.hashCode());
    return result;
  }

  /**
   * Compares only id, vpodcastEpisodeId and vpodcastId, with two nulls counting as equal, and
   * ignores the title, URL and all other fields. Because getClass is compared, an instance of a
   * subclass never equals a plain Episode.
   */
  @Override
  public boolean equals(Object obj) {
    if (this == obj)
      return true;
    if (obj == null)
      return false;
    if (getClass() != obj.getClass())
      return false;
    Episode other = (Episode) obj;
    if (id == null) {
      if (other.id != null)
        return false;
    } else if (!id.equals(other.id))
      return false;
    if (vpodcastEpisodeId == null) {
      if (other.vpodcastEpisodeId != null)
        return false;
    } else if (!vpodcastEpisodeId.equals(other.vpodcastEpisodeId))
      return false;
    if (vpodcastId == null) {
      if (other.vpodcastId != null)
        return false;
    } else if (!vpodcastId.equals(other.vpodcastId))
      return false;
    return true;
  }

  /**
   * Labels episodeTitle as line1 and episodeDescription as line2, matching the JSON keys, and
   * leaves out jsonData and the load flag.
   */
  @Override
  public String toString() {
    return "Episode [vpodcastEpisodeId=" + vpodcastEpisodeId + ", vpodcastId=" + vpodcastId
        + ", id=" + id + ", line1=" + episodeTitle + ", line2=" + episodeDescription
        + ", audioUrl=" + audioUrl + ", duration=" + duration + ", premiumId=" + premiumId
        + ", searchIndex=" + searchIndex + ", nxtScrnUrl=" + nxtScrnUrl + "]";
  }

}
