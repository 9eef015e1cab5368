package com.mirabex.tunekast3.models;

import com.mirabex.tunekast3.utils.JsonStorable;
import com.axhive.logging.LogFactory;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Holds one podcast's feed data, its ad and pre-roll settings, and its list of episodes. Identity
 * rests on podcastId alone, through equals and hashCode.
 */
public class PodcastEpisode implements Serializable, JsonStorable {

	private static final long serialVersionUID = 3086225929412754568L;
	private String eol;
	private String adListPollTime;
	private String podcastName;
	private String podcastId;
	private String vpodcastId;
	private String podcastDescription;
	private String name;
	private String imgUrl;
	private String imgUrlMd5;
	private String imgWidth;
	private String imgHeight;
	private String tagId;
	private String categoryName;
	private String nextListUrl;
	private String adListSiteId;
	private String adListPartnerId;
	private String adListParameters;
	private String adListWidth;
	private String adListHeight;
	private String adInterstitialImageSiteId;
	private String adInterstitialImagePartnerId;
	private String adInterstitialImageParameters;
	private String adInterstitialImageWidth;
	private String adInterstitialImageHeight;
	private String preRollAudioUrl;
	private String preRollAudioMd5;
	private boolean isVideo = false; 
	/**
	 * Starts as an empty list and no setter replaces it, so the null checks below never fire while
	 * this class is used as shown.
	 */
	private List<Episode> episodes = new ArrayList<Episode>();
	
	private boolean isLoadComplete;
	/**
	 * Raw JSON text kept for JsonStorable. getJsonData parses it again on each call and lays the
	 * current field values over it.
	 */
	private String jsonData;

	/* (non-Javadoc)
	 * @see com.mirabex.tunekast3.utils.JsonStorable#getLoadComplete()
	 */
	@Override
	public boolean getLoadComplete() {
		return isLoadComplete;
	}

	/* (non-Javadoc)
	 * @see com.mirabex.tunekast3.utils.JsonStorable#setLoadComplete(boolean)
	 */
	@Override
	public void setLoadComplete(boolean isLoadComplete) {
		this.isLoadComplete = isLoadComplete;
	}

	/* (non-Javadoc)
	 * @see com.mirabex.tunekast3.utils.JsonStorable#getJsonData()
	 */
	@Override
	public String getJsonData() {
		// Fields are written over a fresh parse of the stored text, so a later setPodcastName or
		// setImgUrl shows up in the output without the stored text changing.
		JSONObject json = new JSONObject();
		try {
			// A null jsonData is skipped and an unparsable one lands in the catch, logged, with
			// json still an empty object.
			if (jsonData != null) {
				json = new JSONObject(jsonData);
			}
			
			// modify specific data
			json.put("line1", podcastName);
			json.put("img_url", imgUrl);
			json.put("img_md5", imgUrlMd5);
			json.put("internal_name", name);
			json.put("internal_video", isVideo);
			
		} catch (JSONException e) {
			// The logger is passed Playlist.class as its tag, not this class.
			LogFactory.get().e(Playlist.class, "fail to get json", e);
		}
		return json.toString();
	}

	/* (non-Javadoc)
	 * @see com.mirabex.tunekast3.utils.JsonStorable#setJsonData(java.lang.String)
	 */
	@Override
	public void setJsonData(String jsonData) {
		this.jsonData = jsonData;
	}
	
	

	/**
	 * @return the podcastId
	 */
	public String getPodcastId() {
		return podcastId;
	}

	/**
	 * @param podcastId the podcastId to set
	 */
	public void setPodcastId(String podcastId) {
		this.podcastId = podcastId;
	}

	/**
	 * @return the vpodcastId
	 */
	public String getVpodcastId() {
		return vpodcastId;
	}

	/**
	 * @param vpodcastId the vpodcastId to set
	 */
	public void setVpodcastId(String vpodcastId) {
		this.vpodcastId = vpodcastId;
	}

	/**
	 * @return the eol
	 */
	public String getEol() {
		return eol;
	}

	/**
	 * @param eol the eol to set
	 */
	public void setEol(String eol) {
		this.eol = eol;
	}

	/**
	 * @return the adListPollTime
	 */
	public String getAdListPollTime() {
		return adListPollTime;
	}

	/**
	 * @param adListPollTime the adListPollTime to set
	 */
	public void setAdListPollTime(String adListPollTime) {
		this.adListPollTime = adListPollTime;
	}

	/**
	 * @return the podcastName
	 */
	public String getPodcastName() {
		return podcastName;
	}

	/**
	 * @param podcastName the podcastName to set
	 */
	public void setPodcastName(String podcastName) {
		this.podcastName = podcastName;
	}

	/**
	 * @return the podcastDescription
	 */
	public String getPodcastDescription() {
		return podcastDescription;
	}

	/**
	 * @param podcastDescription the podcastDescription to set
	 */
	public void setPodcastDescription(String podcastDescription) {
		this.podcastDescription = podcastDescription;
	}

	/**
	 * @return the name
	 */
	public String getName() {
		return name;
	}

	/**
	 * @param name the name to set
	 */
	public void setName(String name) {
		this.name = name;
	}

	/**
	 * @return the imgUrl
	 */
	public String getImgUrl() {
		return imgUrl;
	}

	/**
	 * @param imgUrl the imgUrl to set
	 */
	public void setImgUrl(String imgUrl) {
		this.imgUrl = imgUrl;
	}

	/**
	 * @return the imgUrlMd5
	 */
	public String getImgUrlMd5() {
		return imgUrlMd5;
	}

	/**
	 * @param imgUrlMd5 the imgUrlMd5 to set
	 */
	public void setImgUrlMd5(String imgUrlMd5) {
		this.imgUrlMd5 = imgUrlMd5;
	}

	/**
	 * @return the imgWidth
	 */
	public String getImgWidth() {
		return imgWidth;
	}

	/**
	 * @param imgWidth the imgWidth to set
	 */
	public void setImgWidth(String imgWidth) {
		this.imgWidth = imgWidth;
	}

	/**
	 * @return the imgHeight
	 */
	public String getImgHeight() {
		return imgHeight;
	}

	/**
	 * @param imgHeight the imgHeight to set
	 */
	public void setImgHeight(String imgHeight) {
		this.imgHeight = imgHeight;
	}

	/**
	 * @return the tagId
	 */
	public String getTagId() {
		return tagId;
	}

	/**
	 * @param tagId the tagId to set
	 */
	public void setTagId(String tagId) {
		this.tagId = tagId;
	}

	/**
	 * @return the categoryName
	 */
	public String getCategoryName() {
		return categoryName;
	}

	/**
	 * @param categoryName the categoryName to set
	 */
	public void setCategoryName(String categoryName) {
		this.categoryName = categoryName;
	}

	/**
	 * @return the nextListUrl
	 */
	public String getNextListUrl() {
		return nextListUrl;
	}

	/**
	 * @param nextListUrl the nextListUrl to set
	 */
	public void setNextListUrl(String nextListUrl) {
		this.nextListUrl = nextListUrl;
	}

	/**
	 * @return the adListSiteId
	 */
	public String getAdListSiteId() {
		return adListSiteId;
	}

	/**
	 * @param adListSiteId the adListSiteId to set
	 */
	public void setAdListSiteId(String adListSiteId) {
		this.adListSiteId = adListSiteId;
	}

	/**
	 * @return the adListPartnerId
	 */
	public String getAdListPartnerId() {
		return adListPartnerId;
	}

	/**
	 * @param adListPartnerId the adListPartnerId to set
	 */
	public void setAdListPartnerId(String adListPartnerId) {
		this.adListPartnerId = adListPartnerId;
	}

	/**
	 * @return the adListParameters
	 */
	public String getAdListParameters() {
		return adListParameters;
	}

	/**
	 * @param adListParameters the adListParameters to set
	 */
	public void setAdListParameters(String adListParameters) {
		this.adListParameters = adListParameters;
	}

	/**
	 * @return the adListWidth
	 */
	public String getAdListWidth() {
		return adListWidth;
	}

	/**
	 * @param adListWidth the adListWidth to set
	 */
	public void setAdListWidth(String adListWidth) {
		this.adListWidth = adListWidth;
	}

	/**
	 * @return the adListHeight
	 */
	public String getAdListHeight() {
		return adListHeight;
	}

	/**
	 * @param adListHeight the adListHeight to set
	 */
	public void setAdListHeight(String adListHeight) {
		this.adListHeight = adListHeight;
	}

	/**
	 * @return the adInterstitialImageSiteId
	 */
	public String getAdInterstitialImageSiteId() {
		return adInterstitialImageSiteId;
	}

	/**
	 * @param adInterstitialImageSiteId the adInterstitialImageSiteId to set
	 */
	public void setAdInterstitialImageSiteId(String adInterstitialImageSiteId) {
		this.adInterstitialImageSiteId = adInterstitialImageSiteId;
	}

	/**
	 * @return the adInterstitialImagePartnerId
	 */
	public String getAdInterstitialImagePartnerId() {
		return adInterstitialImagePartnerId;
	}

	/**
	 * @param adInterstitialImagePartnerId the adInterstitialImagePartnerId to set
	 */
	public void setAdInterstitialImagePartnerId(String adInterstitialImagePartnerId) {
		this.adInterstitialImagePartnerId = adInterstitialImagePartnerId;
	}

	/**
	 * @return the adInterstitialImageParameters
	 */
	public String getAdInterstitialImageParameters() {
		return adInterstitialImageParameters;
	}

	/**
	 * @param adInterstitialImageParameters the adInterstitialImageParameters to set
	 */
	public void setAdInterstitialImageParameters(
			String adInterstitialImageParameters) {
		this.adInterstitialImageParameters = adInterstitialImageParameters;
	}

	/**
	 * @return the adInterstitialImageWidth
	 */
	public String getAdInterstitialImageWidth() {
		return adInterstitialImageWidth;
	}

	/**
	 * @param adInterstitialImageWidth the adInterstitialImageWidth to set
	 */
	public void setAdInterstitialImageWidth(String adInterstitialImageWidth) {
		this.adInterstitialImageWidth = adInterstitialImageWidth;
	}

	/**
	 * @return the adInterstitialImageHeight
	 */
	public String getAdInterstitialImageHeight() {
		return adInterstitialImageHeight;
	}

	/**
	 * @param adInterstitialImageHeight the adInterstitialImageHeight to set
	 */
	public void setAdInterstitialImageHeight(String adInterstitialImageHeight) {
		this.adInterstitialImageHeight = adInterstitialImageHeight;
	}


	/**
	 * @return the preRollAudioUrl
	 */
	public String getPreRollAudioUrl() {
		return preRollAudioUrl;
	}

	/**
	 * @param preRollAudioUrl the preRollAudioUrl to set
	 */
	public void setPreRollAudioUrl(String preRollAudioUrl) {
		this.preRollAudioUrl = preRollAudioUrl;
	}

	/**
	 * @return the preRollAudioMd5
	 */
	public String getPreRollAudioMd5() {
		return preRollAudioMd5;
	}

	/**
	 * @param preRollAudioMd5 the preRollAudioMd5 to set
	 */
	public void setPreRollAudioMd5(String preRollAudioMd5) {
		this.preRollAudioMd5 = preRollAudioMd5;
	}

	
	/**
	 * @return the isVideo
	 */
	public boolean isVideo() {
		return isVideo;
	}

	/**
	 * @param isVideo the isVideo to set
	 */
	public void setVideo(boolean isVideo) {
		this.isVideo = isVideo;
	}

	/**
	 * @return the episodes
	 */
	public List<Episode> getEpisodes() {
		return episodes;
	}
	
	/**
	 * Returns 0 when there is no list, so callers need not check for null.
	 */
	public int getSize() {
		int size = 0;
		if (episodes != null) {
			size = episodes.size();
		}
		return size;
	}
	
	public void addEpisode(Episode episode) {
		if (episodes != null) {
			episodes.add(episode);
		}
	}
	
	/**
	 * Returns null for a negative or out-of-range position instead of throwing. For example, with
	 * 3 episodes, position 3 gives null.
	 */
	public Episode getEpisode(int position) {
		Episode episode = null;
		if (episodes != null) {
			if (position >= 0 && position < episodes.size()) {
				episode = episodes.get(position);
			}
		}
		return episode;
	}
	
	public void clearPodcastEpisodes() {
		if (episodes != null) {
			episodes.clear();
		}
	}

	/* (non-Javadoc)
	 * @see java.lang.Object#hashCode()
	 */
	@Override
	public int hashCode() {
		// Only podcastId feeds the hash, to stay consistent with equals. Two objects with
		// different episode lists still land in the same hash bucket. With a null id the result is
		// 31.
		final int prime = 31;
		int result = 1;
		result = prime * result
				+ ((podcastId == null) ? 0 : podcastId.hashCode());
		return result;
	}

	/* (non-Javadoc)
	 * @see java.lang.Object#equals(java.lang.Object)
	 */
	@Override
	public boolean equals(Object obj) {
		if (this == obj) {
			return true;
		}
		if (obj == null) {
			return false;
		}
		// getClass rather than instanceof, so a subclass object never equals a PodcastEpisode.
		if (getClass() != obj.getClass()) {
			return false;
		}
		PodcastEpisode other = (PodcastEpisode) obj;
		if (podcastId == null) {
			if (other.podcastId != null) {
				return false;
			}
		} else if (!podcastId.equals(other.podcastId)) {
			return false;
		}
		return true;
	}	
	

	/* (non-Javadoc)
	 * @see java.lang.Object#toString()
	 */
	@Override
	public String toString() {
		StringBuilder builder = new StringBuilder();
		builder.append("PodcastEpisode [podcastId=");
		builder.append(podcastId);
		builder.append(", line1=");
		builder.append(podcastName);
		builder.append(", line2=");
		builder.append(podcastDescription);
		builder.append(", imgUrl=");
		builder.append(imgUrl);
		builder.append(", imgUrlMd5=");
		builder.append(imgUrlMd5);
		builder.append(", imgWidth=");
		builder.append(imgWidth);
		builder.append(", imgHeight=");
		builder.append(imgHeight);
		builder.append(", tagId=");
		builder.append(tagId);
		builder.append(", categoryName=");
		builder.append(categoryName);
		builder.append(", nxtScrnUrl=");
		builder.append(nextListUrl);
		builder.append(", adListSiteId=");
		builder.append(adListSiteId);
		builder.append(", adListPartnerId=");
		builder.append(adListPartnerId);
		builder.append(", adListParameters=");
		builder.append(adListParameters);
		builder.append(", adListWidth=");
		builder.append(adListWidth);
		builder.append(", adListHeight=");
		builder.append(adListHeight);
		builder.append(", adInterstitialImageSiteId=");
		builder.append(adInterstitialImageSiteId);
		builder.append(", adInterstitialImagePartnerId=");
		builder.append(adInterstitialImagePartnerId);
		builder.append(", adInterstitialImageParameters=");
		builder.append(adInterstitialImageParameters);
		builder.append(", adInterstitialImageWidth=");
		builder.append(adInterstitialImageWidth);
		builder.append(", adInterstitialImageHeight=");
		builder.append(adInterstitialImageHeight);
		builder.append(", preRollAudioUrl=");
		builder.append(preRollAudioUrl);
		builder.append(", preRollAudioMd5=");
		builder.append(preRollAudioMd5);
		builder.append(", episodes=");
		// Only the episode count is printed, not the episodes. This calls size() directly, unlike
		// getSize.
		builder.append(episodes.size());
		builder.append("]");
		return builder.toString();
	}
	
	/**
	 * End of list only when eol is exactly the string "1". Null, "0", "true" or any other text
	 * counts as false.
	 */
	public boolean isEol() {
		return ("1".equals(eol));  
	}

}
