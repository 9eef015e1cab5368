/*
 * Holds one serializable cell record: an id, an image reference with width, height and an MD5
 * string, display text, and an action URL with its destination, all kept as plain strings without
 * parsing or validation. equals and hashCode both use all eight fields, so two items with the same
 * values count as equal. This is what lets WebViewCellMaster compare whole item lists by value.
 * toString prints every field.
 */
package com.mirabex.tunekast3.models;

import java.io.Serializable;

public class WebViewCellItem implements Serializable {
    /**
     * The fixed serialVersionUID keeps serialized instances readable across builds. Changing it
     * makes data serialized earlier fail to deserialize.
     */
    private static final long serialVersionUID = 9058654335304157556L;
    private String cellId;
    private String cellImg;
    /**
     * Width and height stay strings exactly as set. Any conversion to numbers has to happen in the
     * caller.
     */
    private String cellImageWidth;
    private String cellImageHeight;
    /**
     * The MD5 value is stored as given and is never computed or checked against the image here.
     */
    private String cellImgMd5;
    private String cellText;
    private String cellAtnUrl;
    private String cellAtnDest;

    public String getCellId() {
        return cellId;
    }

    public void setCellId(String cellId) {
        this.cellId = cellId;
    }

    public String getCellImg() {
        return cellImg;
    }

    public void setCellImg(String cellImg) {
        this.cellImg = cellImg;
    }

    public String getCellImageWidth() {
        return cellImageWidth;
    }

    public void setCellImageWidth(String cellImageWidth) {
        this.cellImageWidth = cellImageWidth;
    }

    public String getCellImageHeight() {
        return cellImageHeight;
    }

    public void setCellImageHeight(String cellImageHeight) {
        this.cellImageHeight = cellImageHeight;
    }

    public String getCellImgMd5() {
        return cellImgMd5;
    }

    public void setCellImgMd5(String cellImgMd5) {
        this.cellImgMd5 = cellImgMd5;
    }

    public String getCellText() {
        return cellText;
    }

    public void setCellText(String cellText) {
        this.cellText = cellText;
    }

    public String getCellAtnUrl() {
        return cellAtnUrl;
    }

    public void setCellAtnUrl(String cellAtnUrl) {
        this.cellAtnUrl = cellAtnUrl;
    }

    public String getCellAtnDest() {
        return cellAtnDest;
    }

    public void setCellAtnDest(String cellAtnDest) {
        this.cellAtnDest = cellAtnDest;
    }

    @Override
    public String toString() {
        return "VerticalUiCellItem [cellId=" + cellId + ", cellImg=" + cellImg + ", cellImageWidth=" + cellImageWidth + ", cellImageHeight=" + cellImageHeight + ", cellImgMd5=" + cellImgMd5 + ", cellText=" + cellText + ", cellAtnUrl=" + cellAtnUrl + ", cellAtnDest=" + cellAtnDest + "]";
    }

    @Override
    public int hashCode() {
        // Uses the usual 31-multiplier fold over the same eight fields that equals compares, and a
        // null field adds 0. For example, with every field null, each step is result = 31 * result
        // + 0, starting from 1. Any field added to equals must also be added here, or equal
        // objects could hash differently.
        final int prime = 31;
        int result = 1;
        result = prime * result + ((cellAtnDest == null) ? 0 : cellAtnDest.hashCode());
        result = prime * result + ((cellAtnUrl == null) ? 0 : cellAtnUrl.hashCode());
        result = prime * result + ((cellId == null) ? 0 : cellId.hashCode());
        result = prime * result + ((cellImg == null) ? 0 : cellImg.hashCode());
        result = prime * result + ((cellImageWidth == null) ? 0 : cellImageWidth.hashCode());
        result = prime * result + ((cellImageHeight == null) ? 0 : cellImageHeight.hashCode());
        result = prime * result + ((cellImgMd5 == null) ? 0 : cellImgMd5.hashCode());
        result = prime * result + ((cellText == null) ? 0 : cellText.hashCode());
        return result;
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj) return true;
        if (obj == null) return false;
        // This compares exact classes rather than using instanceof. An instance of a subclass
        // therefore never equals a plain WebViewCellItem, and the reverse also holds.
        if (getClass() != obj.getClass()) return false;
        WebViewCellItem other = (WebViewCellItem) obj;
        // Each field uses the same null-safe pattern: two nulls count as equal, and null against
        // non-null is unequal. The first field that differs returns false at once.
        if (cellAtnDest == null) {
            if (other.cellAtnDest != null) return false;
        } else if (!cellAtnDest.equals(other.cellAtnDest)) return false;
        if (cellAtnUrl == null) {
            if (other.cellAtnUrl != null) return false;
        } else if (!cellAtnUrl.equals(other.cellAtnUrl)) return false;
        if (cellId == null) {
            if (other.cellId != null) return false;
        } else if (!cellId.equals(other.cellId)) return false;
        if (cellImg == null) {
            if (other.cellImg != null) return false;
        } else if (!cellImg.equals(other.cellImg)) return false;
        if (cellImageWidth == null) {
            if (other.cellImageWidth != null) return false;
        } else if (!cellImageWidth.equals(other.cellImageWidth)) return false;
        if (cellImageHeight == null) {
            if (other.cellImageHeight != null) return false;
        } else if (!cellImageHeight.equals(other.cellImageHeight)) return false;
        if (cellImgMd5 == null) {
            if (other.cellImgMd5 != null) return false;
        } else if (!cellImgMd5.equals(other.cellImgMd5)) return false;
        if (cellText == null) {
            if (other.cellText != null) return false;
        } else if (!cellText.equals(other.cellText)) return false;
        return true;
    }

}
