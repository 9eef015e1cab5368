/*
 * A serializable value object that holds five strings describing one ad cell: the site id, partner
 * id, parameters, poll value and ad type. Any field may be null. equals and hashCode compare all
 * five fields, so two cells with the same values count as the same. That lets a list of cells be
 * compared element by element.
 */
package com.mirabex.tunekast3.models;

import java.io.Serializable;

public class AdCellItem implements Serializable {

	private static final long serialVersionUID = 3354830081137925768L;
	
	/**
	 * All five fields stay null until their setters are called, and the setters accept null.
	 */
	private String mAdDisplaySiteId;
	private String mAdDisplayPartnerId;
	private String mAdDisplayParameters;
	private String mAdDisplayPoll;
	private String mAdType;
	
	public String getAdDisplaySiteId() {
		return mAdDisplaySiteId;
	}
	public void setAdDisplaySiteId(String adDisplaySiteId) {
		this.mAdDisplaySiteId = adDisplaySiteId;
	}
	public String getAdDisplayPartnerId() {
		return mAdDisplayPartnerId;
	}
	public void setAdDisplayPartnerId(String adDisplayPartnerId) {
		this.mAdDisplayPartnerId = adDisplayPartnerId;
	}
	public String getAdDisplayParameters() {
		return mAdDisplayParameters;
	}
	public void setAdDisplayParameters(String adDisplayParameters) {
		this.mAdDisplayParameters = adDisplayParameters;
	}
	public String getAdDisplayPoll() {
		return mAdDisplayPoll;
	}
	public void setAdDisplayPoll(String adDisplayPoll) {
		this.mAdDisplayPoll = adDisplayPoll;
	}
	public String getAdType() {
		return mAdType;
	}
	public void setAdType(String adType) {
		this.mAdType = adType;
	}
	@Override
	public int hashCode() {
		// Each field's hash is folded in a fixed order as result = 31 * result + fieldHash, with a
		// null field counting as 0. This must cover the same fields as equals, or equal cells
		// could hash differently.
		final int prime = 31;
		int result = 1;
		result = prime
				* result
				+ ((mAdDisplayParameters == null) ? 0 : mAdDisplayParameters
						.hashCode());
		result = prime
				* result
				+ ((mAdDisplayPartnerId == null) ? 0 : mAdDisplayPartnerId
						.hashCode());
		result = prime
				* result
				+ ((mAdDisplayPoll == null) ? 0 : mAdDisplayPoll.hashCode());
		result = prime
				* result
				+ ((mAdDisplaySiteId == null) ? 0 : mAdDisplaySiteId.hashCode());
		result = prime * result + ((mAdType == null) ? 0 : mAdType.hashCode());
		return result;
	}
	@Override
	public boolean equals(Object obj) {
		if (this == obj)
			return true;
		if (obj == null)
			return false;
		// The exact class is compared rather than using instanceof, so an instance of a subclass
		// never equals a plain AdCellItem.
		if (getClass() != obj.getClass())
			return false;
		AdCellItem other = (AdCellItem) obj;
		// Each field must be null on both sides or equal by String.equals. The first field that
		// differs returns false.
		if (mAdDisplayParameters == null) {
			if (other.mAdDisplayParameters != null)
				return false;
		} else if (!mAdDisplayParameters.equals(other.mAdDisplayParameters))
			return false;
		if (mAdDisplayPartnerId == null) {
			if (other.mAdDisplayPartnerId != null)
				return false;
		} else if (!mAdDisplayPartnerId.equals(other.mAdDisplayPartnerId))
			return false;
		if (mAdDisplayPoll == null) {
			if (other.mAdDisplayPoll != null)
				return false;
		} else if (!mAdDisplayPoll.equals(other.mAdDisplayPoll))
			return false;
		if (mAdDisplaySiteId == null) {
			if (other.mAdDisplaySiteId != null)
				return false;
		} else if (!mAdDisplaySiteId.equals(other.mAdDisplaySiteId))
			return false;
		if (mAdType == null) {
			if (other.mAdType != null)
				return false;
		} else if (!mAdType.equals(other.mAdType))
			return false;
		return true;
	}
	
	
	
}
