/*
 * Holds an RSS channel's title, link, image title, image URL and item list, plus a needRefresh
 * flag set through MetadataDrivenModel. equals and hashCode use the four strings and the item
 * list, while the flag only affects equals: a channel that is flagged, or compared with a flagged
 * one, is never equal.
 */
package com.mirabex.tunekast3.models;

import com.mirabex.tunekast3.polling.MetadataDrivenModel;

import java.io.Serializable;
import java.util.ArrayList;

public class RssChannel implements Serializable, MetadataDrivenModel {
	private static final long serialVersionUID = 173522043715025899L;

	private String channelTitle;
	private String channelLink;
	private String imageTitle;
	private String imageUrl;

	private boolean needRefresh;
	private ArrayList<RssItem> items = new ArrayList<RssItem>();

	{
		needRefresh = false;
	}

	public String getChannelTitle() {
		return channelTitle;
	}

	public void setChannelTitle(String channelTitle) {
		this.channelTitle = channelTitle;
	}

	public String getChannelLink() {
		return this.channelLink;
	}

	public void setChannelLink(String channelLink) {
		this.channelLink = channelLink;
	}

	public String getImageTitle() {
		return this.imageTitle;
	}

	public void setImageTitle(String imageTitle) {
		this.imageTitle = imageTitle;
	}

	public String getImageUrl() {
		return imageUrl;
	}

	public void setImageUrl(String imageUrl) {
		this.imageUrl = imageUrl;
	}

	public ArrayList<RssItem> getItems() {
		return this.items;
	}

	public void setItems(ArrayList<RssItem> items) {
		this.items = items;
	}

	public RssItem getItem(int index) {
		// No range check here, so an index outside 0..size-1 throws IndexOutOfBoundsException from
		// the list.
		return this.items.get(index);
	}

	public boolean isNeedRefresh() {
		return needRefresh;
	}

	@Override
	public void setNeedRefresh(boolean needRefresh) {
		this.needRefresh = needRefresh;
	}

	@Override
	public int hashCode() {
		final int prime = 31;
		int result = 1;
		// Combines the fields in a fixed order as 31 * result + field hash, using 0 for null;
		// needRefresh is not part of it, so flagging a channel leaves its hash unchanged.
		result = prime * result
				+ ((channelLink == null) ? 0 : channelLink.hashCode());
		result = prime * result
				+ ((channelTitle == null) ? 0 : channelTitle.hashCode());
		result = prime * result
				+ ((imageTitle == null) ? 0 : imageTitle.hashCode());
		result = prime * result
				+ ((imageUrl == null) ? 0 : imageUrl.hashCode());
		result = prime * result + ((items == null) ? 0 : items.hashCode());
		return result;
	}

	@Override
	public boolean equals(Object obj) {
		// This runs before the identity test, so a flagged channel is not equal even to itself;
		// the other side's flag is checked after the class test.
		if (this.needRefresh) {
			return false;
		}
		if (this == obj) {
			return true;
		}
		if (obj == null) {
			return false;
		}
		if (getClass() != obj.getClass()) {
			return false;
		}
		final RssChannel other = (RssChannel) obj;
		if (other.isNeedRefresh()) {
			return false;
		}
		if (channelLink == null) {
			if (other.channelLink != null)
				return false;
		} else if (!channelLink.equals(other.channelLink))
			return false;
		if (channelTitle == null) {
			if (other.channelTitle != null)
				return false;
		} else if (!channelTitle.equals(other.channelTitle))
			return false;
		if (imageTitle == null) {
			if (other.imageTitle != null)
				return false;
		} else if (!imageTitle.equals(other.imageTitle))
			return false;
		if (imageUrl == null) {
			if (other.imageUrl != null)
				return false;
		} else if (!imageUrl.equals(other.imageUrl))
			return false;
		if (items == null) {
			if (other.items != null)
				return false;
		} else if (!items.equals(other.items))
			return false;
		return true;
	}
}
