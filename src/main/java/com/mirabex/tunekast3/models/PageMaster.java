/*
 * Holds one custom page: its id and name, settings for image and video ads, an ad poll value, and
 * an ordered list of PageMasterItem entries appended through addPageItem. As a JsonStorable it
 * keeps the raw JSON string and a load-complete flag, both set by callers. Its alignment constants
 * are the shared vocabulary that PageMasterItem.parseProperties uses to turn alignment text into
 * int codes.
 */
package com.mirabex.tunekast3.models;

import com.mirabex.tunekast3.utils.JsonStorable;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/*
 * Custom page structure. Contains custom page items.
 */
public class PageMaster implements Serializable, JsonStorable {
    private static final long serialVersionUID = 4829385779373097415L;
    /**
     * Alignment text that PageMasterItem.parseProperties compares case-insensitively, so "Center"
     * or "CENTER" both match TEXT_ALIGN_CENTER.
     */
    public static final String TEXT_ALIGN_LEFT = "left";
    public static final String TEXT_ALIGN_CENTER = "center";
    public static final String TEXT_ALIGN_RIGHT = "right";
    /**
     * Int codes produced by that parse; UNKNOWN (0) covers empty or unrecognised text and is also
     * what an unparsed int field holds by default.
     */
    public static final int LAYOUT_ALIGN_UNKNOWN = 0;
    public static final int LAYOUT_ALIGN_LEFT = 1;
    public static final int LAYOUT_ALIGN_CENTER = 2;
    public static final int LAYOUT_ALIGN_RIGHT = 3;

    private String pageId;
    private String pageName;

    private String adSiteId;
    private String adPartnerId;
    private String adParamaters;
    private String adWidth;
    private String adHeight;
    private boolean isLoadComplete;
    private String adVideoSiteId;
    private String adVideoPartnerId;
    private String adVideoParameters;

    /**
     * Stays 0 until setAdPoll is called.
     */
    private int adPoll;

    /**
     * Created empty so addPageItem can append without a null check; no setter replaces it, so it
     * is never null.
     */
    private List<PageMasterItem> pageItems = new ArrayList<PageMasterItem>();
    private String jsonData;

    public String getPageId() {
        return pageId;
    }

    /**
     * Returns the live list rather than a copy, so callers that add or remove entries through it
     * change this page.
     */
    public List<PageMasterItem> getPageItems() {
        return pageItems;
    }

    public void addPageItem(PageMasterItem item) {
        pageItems.add(item);
    }

    public void setPageId(String pageId) {
        this.pageId = pageId;
    }

    public String getPageName() {
        return pageName;
    }

    public void setPageName(String pageName) {
        this.pageName = pageName;
    }

    public String getAdSiteId() {
        return adSiteId;
    }

    public void setAdSiteId(String adSiteId) {
        this.adSiteId = adSiteId;
    }

    public String getAdPartnerId() {
        return adPartnerId;
    }

    public void setAdPartnerId(String adParthnerId) {
        this.adPartnerId = adParthnerId;
    }

    public String getAdParamaters() {
        return adParamaters;
    }

    public void setAdParamaters(String adParamaters) {
        this.adParamaters = adParamaters;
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

    public int getAdPoll() {
        return adPoll;
    }

    public void setAdPoll(int adPoll) {
        this.adPoll = adPoll;
    }

    @Override
    public String getJsonData() {
        return jsonData;
    }

    @Override
    public void setJsonData(String data) {
        this.jsonData = data;
    }

    @Override
    public boolean getLoadComplete() {
        return isLoadComplete;
    }

    @Override
    public void setLoadComplete(boolean value) {
        isLoadComplete = value;
    }

    public String getAdVideoParameters() {
        return adVideoParameters;
    }

    public void setAdVideoParameters(String adVideoParameters) {
        this.adVideoParameters = adVideoParameters;
    }

    public String getAdVideoPartnerId() {
        return adVideoPartnerId;
    }

    public void setAdVideoPartnerId(String adVideoPartnerId) {
        this.adVideoPartnerId = adVideoPartnerId;
    }

    public String getAdVideoSiteId() {
        return adVideoSiteId;
    }

    public void setAdVideoSiteId(String adVideoSiteId) {
        this.adVideoSiteId = adVideoSiteId;
    }

    @Override
    public String toString() {
        // Leaves out the video ad fields, jsonData and the load flag; each page item is printed
        // through PageMasterItem.toString.
        return "PageMaster [pageId=" + pageId + ", pageName=" + pageName + ", adSiteId=" + adSiteId +
                ", adParthnerId=" + adPartnerId + ", adParamaters=" + adParamaters +
                ", adWidth=" + adWidth + ", adHeight=" + adHeight + ", adPoll=" + adPoll + ", pageItems=" +
                pageItems + "]";
    }
}
