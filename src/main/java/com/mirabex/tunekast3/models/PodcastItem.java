package com.mirabex.tunekast3.models;

import com.mirabex.tunekast3.utils.JsonStorable;

import java.io.Serializable;

/**
 * A podcast entry in a listing. Identity rests on podcastId alone, through equals and hashCode.
 * jsonData is stored and returned unchanged.
 */
public class PodcastItem implements Serializable, JsonStorable {
	private static final long serialVersionUID = 1396423422925049854L;
	private String podcastId;
	private String podcastName;
	private String podcastDescription;
	private String podcastAdditionalDescription;
	private String imgUrl;
	private String imgUrlMd5;
	private String imgWidth;
	private String imgHeight;
	private String tagId;
	private String categoryName;
	private String nxtScrnUrl;
	
	private boolean isLoadComplete;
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
		// Returns the text as set, with no merge of fields and no parse, unlike PodcastEpisode.
		// Field changes made after setJsonData do not appear here.
		return jsonData;
	}


	/* (non-Javadoc)
	 * @see com.mirabex.tunekast3.utils.JsonStorable#setJsonData(java.lang.String)
	 */
	@Override
	public void setJsonData(String jsonData) {
		this.jsonData = jsonData;
	}


	public String getPodcastId() {
		return podcastId;
	}


	public void setPodcastId(String podcastId) {
		this.podcastId = podcastId;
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
	 * @return the podcastAdditionalDescription
	 */
	public String getPodcastAdditionalDescription() {
		return podcastAdditionalDescription;
	}


	/**
	 * @param podcastAdditionalDescription the podcastAdditionalDescription to set
	 */
	public void setPodcastAdditionalDescription(String podcastAdditionalDescription) {
		this.podcastAdditionalDescription = podcastAdditionalDescription;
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
	 * @return the nxtScrnUrl
	 */
	public String getNxtScrnUrl() {
		return nxtScrnUrl;
	}


	/**
	 * @param nxtScrnUrl the nxtScrnUrl to set
	 */
	public void setNxtScrnUrl(String nxtScrnUrl) {
		this.nxtScrnUrl = nxtScrnUrl;
	}


	/* (non-Javadoc)
	 * @see java.lang.Object#hashCode()
	 */
	@Override
	public int hashCode() {
		// Hashes podcastId only, to match equals. A null id gives 31.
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
		if (getClass() != obj.getClass()) {
			return false;
		}
		PodcastItem other = (PodcastItem) obj;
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
		builder.append("PodcastItem [podcastId=");
		builder.append(podcastId);
		// The labels line1, line2 and line3 stand for the name, the description and the additional
		// description.
		builder.append(", line1=");
		builder.append(podcastName);
		builder.append(", line2=");
		builder.append(podcastDescription);
		builder.append(", line3=");
		builder.append(podcastAdditionalDescription);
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
		builder.append(nxtScrnUrl);
		builder.append("]");
		return builder.toString();
	}
	
}
