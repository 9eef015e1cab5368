/*
 * Holds one snapshot of settings: pre-roll audio values, ad identifiers, parameters, sizes and
 * poll values, the itemsMd5 string, a polling time and URL, an ordered list of CurrentMasterItem
 * entries, the raw JSON, and load and refresh flags. Most fields are plain get/set pairs, and the
 * list accessors allow for a null list. The equals(CurrentMaster) overload compares two snapshots
 * field by field and reports them different whenever either one has its refresh flag set.
 */
package com.mirabex.tunekast3.models;

import com.mirabex.tunekast3.polling.MetadataDrivenModel;
import com.mirabex.tunekast3.utils.JsonStorable;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public class CurrentMaster implements Serializable, JsonStorable, MetadataDrivenModel {

    private static final long serialVersionUID = -8654501855389730699L;
    private String preRollAudioUrl;
    private String preRollAudioInterval;
    private String adSiteId;
    private String adPartherId;
    private String adParameters;
    private String adWidth;
    private String adHeight;
    private String adPoll;
    /**
     * Unlike the other ad values this one is a long, and equals does not compare it and toString
     * does not print it.
     */
    private long adInterstitialPoll;
    private String adInterstitialImageSiteId;
    private String adInterstitialImagePartnerId;
    private String adInterstitialImageParameters;
    private String adInterstitialImageWidth;
    private String adInterstitialImageHeight;
    private String itemsMd5;
    /**
     * Starts empty; setCurrentMasterItems may replace it with another list or with null, and the
     * accessors below allow for null.
     */
    private List<CurrentMasterItem> currentMasterItems = new ArrayList<>();
    /**
     * An int, so equals compares it with != rather than through stringsEqual.
     */
    private int pollingTime;
    private String pollingURL;
    /**
     * Starts false and changes only through setNeedRefresh.
     */
    private boolean needRefresh = false;
    private boolean isLoadComplete;
    /**
     * Raw JSON text kept alongside the parsed fields; equals does not compare it.
     */
    private String jsonData;

    @Override
    public boolean getLoadComplete() {
        return isLoadComplete;
    }

    @Override
    public void setLoadComplete(boolean isLoadComplete) {
        this.isLoadComplete = isLoadComplete;
    }

    public String getJsonData() {
        return jsonData;
    }

    @Override
    public void setJsonData(String jsonData) {
        this.jsonData = jsonData;
    }

    public String getPreRollAudioUrl() {
        return preRollAudioUrl;
    }

    public void setPreRollAudioUrl(String preRollAudioUrl) {
        this.preRollAudioUrl = preRollAudioUrl;
    }

    public String getPreRollAudioInterval() {
        return preRollAudioInterval;
    }

    public void setPreRollAudioInterval(String preRollAudioInterval) {
        this.preRollAudioInterval = preRollAudioInterval;
    }

    public String getAdSiteId() {
        return adSiteId;
    }

    public void setAdSiteId(String adSiteId) {
        this.adSiteId = adSiteId;
    }

    public String getAdPartherId() {
        return adPartherId;
    }

    public void setAdPartherId(String adPartherId) {
        this.adPartherId = adPartherId;
    }

    public String getAdParameters() {
        return adParameters;
    }

    public void setAdParameters(String adParameters) {
        this.adParameters = adParameters;
    }

    public String getAdWidth() {
        return adWidth;
    }

    public void setAdWidth(String adWidth) {
        this.adWidth = adWidth;
    }

    public String getAdHeight() {
        return adHeight;
    }

    public void setAdHeight(String adHeight) {
        this.adHeight = adHeight;
    }

    public String getAdPoll() {
        return adPoll;
    }

    public void setAdPoll(String adPoll) {
        this.adPoll = adPoll;
    }

    public long getAdInterstitialPoll() {
        return adInterstitialPoll;
    }

    public void setAdInterstitialPoll(long adInterstitialPoll) {
        this.adInterstitialPoll = adInterstitialPoll;
    }

    public String getAdInterstitialImageSiteId() {
        return adInterstitialImageSiteId;
    }

    public void setAdInterstitialImageSiteId(String adInterstitialImageSiteId) {
        this.adInterstitialImageSiteId = adInterstitialImageSiteId;
    }

    public String getAdInterstitialImagePartnerId() {
        return adInterstitialImagePartnerId;
    }

    public void setAdInterstitialImagePartnerId(String adInterstitialImagePartnerId) {
        this.adInterstitialImagePartnerId = adInterstitialImagePartnerId;
    }

    public String getAdInterstitialImageParameters() {
        return adInterstitialImageParameters;
    }

    public void setAdInterstitialImageParameters(String adInterstitialImageParameters) {
        this.adInterstitialImageParameters = adInterstitialImageParameters;
    }

    public String getAdInterstitialImageWidth() {
        return adInterstitialImageWidth;
    }

    public void setAdInterstitialImageWidth(String adInterstitialImageWidth) {
        this.adInterstitialImageWidth = adInterstitialImageWidth;
    }

    public String getAdInterstitialImageHeight() {
        return adInterstitialImageHeight;
    }

    public void setAdInterstitialImageHeight(String adInterstitialImageHeight) {
        this.adInterstitialImageHeight = adInterstitialImageHeight;
    }

    public String getItemsMd5() {
        return itemsMd5;
    }

    public void setItemsMd5(String itemsMd5) {
        this.itemsMd5 = itemsMd5;
    }

    public List<CurrentMasterItem> getCurrentMasterItems() {
        return currentMasterItems;
    }

    public void setCurrentMasterItems(List<CurrentMasterItem> currentMasterItems) {
        this.currentMasterItems = currentMasterItems;
    }

    /**
     * With a null list the item is dropped silently instead of throwing.
     */
    public void addCurrentMasterItem(CurrentMasterItem currentMasterItem) {
        if (currentMasterItems != null) {
            currentMasterItems.add(currentMasterItem);
        }
    }

    /**
     * Reports 0 for a null list.
     */
    public int getSize() {
        if (currentMasterItems != null) {
            return currentMasterItems.size();
        }
        return 0;
    }

    /**
     * Returns null for a null list or an out-of-range position; with two items, positions -1 and 2
     * both give null.
     */
    public CurrentMasterItem getCurrentMasterItem(int position) {
        if (currentMasterItems != null) {
            if (position >= 0 && position < currentMasterItems.size()) {
                return currentMasterItems.get(position);
            }
        }
        return null;
    }

    /**
     * Leaves out pollingTime, pollingURL, adInterstitialPoll, the JSON and both flags.
     */
    @Override
    public String toString() {
        return "CurrentMaster [preRollAudioUrl=" + preRollAudioUrl + ", preRollAudioInterval=" + preRollAudioInterval
                + ", adSiteId=" + adSiteId + ", adPartherId=" + adPartherId + ", adParameters=" + adParameters
                + ", adWidth=" + adWidth + ", adHeight=" + adHeight + ", adPoll=" + adPoll
                + ", adInterstitialImageSiteId=" + adInterstitialImageSiteId + ", adInterstitialImagePartnerId="
                + adInterstitialImagePartnerId + ", adInterstitialImageParameters=" + adInterstitialImageParameters
                + ", adInterstitialImageWidth=" + adInterstitialImageWidth + ", adInterstitialImageHeight="
                + adInterstitialImageHeight + ", itemsMd5=" + itemsMd5 + ", currentMasterItems=" + currentMasterItems
                + "]";
    }

    public int getPollingTime() {
        return pollingTime;
    }

    public void setPollingTime(int pollingTime) {
        this.pollingTime = pollingTime;
    }

    public String getPollingURL() {
        return pollingURL;
    }

    public void setPollingURL(String pollingURL) {
        this.pollingURL = pollingURL;
    }

    /**
     * Read by equals on the snapshot passed in.
     */
    public boolean isNeedRefresh() {
        return needRefresh;
    }

    @Override
    public void setNeedRefresh(boolean needRefresh) {
        this.needRefresh = needRefresh;
    }

    /**
     * Compares strings with null allowed: (null, null) gives true, (null, "x") and ("x", null)
     * give false, and otherwise String.equals decides.
     */
    private static boolean stringsEqual(String a, String b) {
        return a == null ? b == null : a.equals(b);
    }

    /**
     * This overloads equals rather than overriding equals(Object), so collections and calls typed
     * as Object use identity instead. It throws NullPointerException if the argument is null.
     */
    public boolean equals(CurrentMaster currentMaster) {
        // Each branch compares one field, and the else-if chain stops at the first mismatch. For
        // example, two snapshots that differ only in adWidth pass the earlier checks and turn
        // false at the adWidth branch, so later fields are not looked at. adInterstitialPoll,
        // jsonData and isLoadComplete are never compared.
        boolean result = true;
        if (!stringsEqual(this.preRollAudioUrl, currentMaster.getPreRollAudioUrl())) {
            result = false;
        } else if (!stringsEqual(this.preRollAudioInterval, currentMaster.getPreRollAudioInterval())) {
            result = false;
        } else if (!stringsEqual(this.adSiteId, currentMaster.getAdSiteId())) {
            result = false;
        } else if (!stringsEqual(this.adPartherId, currentMaster.getAdPartherId())) {
            result = false;
        } else if (!stringsEqual(this.adHeight, currentMaster.getAdHeight())) {
            result = false;
        } else if (!stringsEqual(this.adInterstitialImageHeight, currentMaster.getAdInterstitialImageHeight())) {
            result = false;
        } else if (!stringsEqual(this.adInterstitialImageParameters, currentMaster.getAdInterstitialImageParameters())) {
            result = false;
        } else if (!stringsEqual(this.adInterstitialImagePartnerId, currentMaster.getAdInterstitialImagePartnerId())) {
            result = false;
        } else if (!stringsEqual(this.adInterstitialImageSiteId, currentMaster.getAdInterstitialImageSiteId())) {
            result = false;
        } else if (!stringsEqual(this.adInterstitialImageWidth, currentMaster.getAdInterstitialImageWidth())) {
            result = false;
        } else if (!stringsEqual(this.adParameters, currentMaster.getAdParameters())) {
            result = false;
        } else if (!stringsEqual(this.adPoll, currentMaster.getAdPoll())) {
            result = false;
        } else if (!stringsEqual(this.adWidth, currentMaster.getAdWidth())) {
            result = false;
        } else if (!stringsEqual(this.itemsMd5, currentMaster.getItemsMd5())) {
            result = false;
        } else if (this.pollingTime != currentMaster.getPollingTime()) {
            result = false;
        } else if (!stringsEqual(this.pollingURL, currentMaster.getPollingURL())) {
            result = false;
        } else if (this.currentMasterItems.size() != currentMaster.getCurrentMasterItems().size()) {
            result = false;
        } else {
            // Items are compared position by position through their toString text, so order
            // matters, and two items match when their toString outputs match. The loop does not
            // stop at the first mismatch, but result stays false once it is set.
            for (int i = 0; i < this.currentMasterItems.size(); i++) {
                if (!this.currentMasterItems.get(i).toString().equals(currentMaster.getCurrentMasterItems().get(i).toString())) {
                    result = false;
                }
            }
        }

        // Applied after all field checks, so a refresh flag on either snapshot forces false even
        // when every field matches, including when a snapshot is compared with itself.
        if (this.needRefresh || currentMaster.isNeedRefresh()) {
            result = false;
        }

        return result;
    }

}
