/*
 * Holds an id, an image reference with its checksum string, text, an action URL and destination,
 * an audio URL, and an int-keyed map of extra text. The extra-text map is an Android SparseArray
 * kept out of default serialization. writeObject writes it by hand and readObject reads it back,
 * so the two must stay in step. Equality and hashing cover the seven string fields but not the
 * extra-text map.
 */
package com.mirabex.tunekast3.models;

import android.util.SparseArray;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;

public class CommonCellItem implements Serializable {

    /**
     * Pinned so that stored serialized instances still load after edits that keep the field layout
     * compatible.
     */
    private static final long serialVersionUID = 7861609996334103657L;

    /**
     * Distinct int values 0 to 3, of the same type as the keys that setAdditional and
     * getAdditional take.
     */
    public static int PODCAST_ID = 0;
    public static int PODCAST_EPISODE_ID = 1;
    public static int PODCAST_HOST = 2;
    public static int PODCAST_SHOW = 3;


    private String cellId;
    private String cellImg;
    private String cellImgMd5;
    private String cellText;
    private String cellAtnUrl;
    private String audioUrl;
    private String cellAtnDest;
    /**
     * Transient, so defaultWriteObject skips it; writeObject and readObject carry it instead.
     */
    private transient SparseArray<String> additionalText = new SparseArray<>();


    public String getCellId() {
        return cellId;
    }

    public void setCellId(String cellId) {
        this.cellId = cellId;
    }

    public SparseArray<String> getAdditionalText() {
        return additionalText;
    }

    public void setAdditionalText(SparseArray<String> additionalText) {
        this.additionalText = additionalText;
    }

    /**
     * Replaces any value already stored at index. Throws NullPointerException if the map was set
     * to null through setAdditionalText or was read back as null.
     */
    public void setAdditional(int index, String additional) {
        this.additionalText.put(index, additional);
    }

    /**
     * Returns null when nothing is stored at index.
     */
    public String getAdditional(int index) {
        return this.additionalText.get(index);
    }

    /**
     * Writes the default fields first, then the map as a count followed by key/value pairs, with
     * -1 standing for a null map. A map holding 2 to "x" and 3 to "y" is written as 2, then 2,
     * "x", 3, "y".
     */
    private void writeObject(ObjectOutputStream out) throws IOException {
        out.defaultWriteObject();
        int size = additionalText == null ? -1 : additionalText.size();
        out.writeInt(size);
        for (int i = 0; i < size; i++) {
            out.writeInt(additionalText.keyAt(i));
            out.writeObject(additionalText.valueAt(i));
        }
    }

    /**
     * Reads in exactly the order writeObject wrote: default fields, then the count, then the
     * pairs. A count of -1 restores a null map and skips the loop, while a count of 0 gives an
     * empty map. Deserialization does not run a transient field's initializer, so this method is
     * what gives the map a value again.
     */
    private void readObject(ObjectInputStream in) throws IOException, ClassNotFoundException {
        in.defaultReadObject();
        int size = in.readInt();
        additionalText = size < 0 ? null : new SparseArray<String>();
        for (int i = 0; i < size; i++) {
            int key = in.readInt();
            additionalText.put(key, (String) in.readObject());
        }
    }

    public String getCellImg() {
        return cellImg;
    }

    public void setCellImg(String cellImg) {
        this.cellImg = cellImg;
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

    public String getAudioUrl() {
        return audioUrl;
    }

    public void setAudioUrl(String audioUrl) {
        this.audioUrl = audioUrl;
    }

    public String getCellAtnDest() {
        return cellAtnDest;
    }

    public void setCellAtnDest(String cellAtnDest) {
        this.cellAtnDest = cellAtnDest;
    }

    @Override
    public String toString() {
        return "VerticalUiCellItem [cellId=" + cellId + ", cellImg=" + cellImg + ", cellImgMd5=" + cellImgMd5
                + ", cellText=" + cellText + ", cellAtnUrl=" + cellAtnUrl + ", audioUrl=" + audioUrl + ", cellAtnDest="
                + cellAtnDest + "]";
    }

    /**
     * Combines the seven string fields in a fixed order, using 0 for null. The extra-text map is
     * left out, as it is in equals.
     */
    @Override
    public int hashCode() {
        final int prime = 31;
        int result = 1;
        result = prime * result + ((audioUrl == null) ? 0 : audioUrl.hashCode());
        result = prime * result + ((cellAtnDest == null) ? 0 : cellAtnDest.hashCode());
        result = prime * result + ((cellAtnUrl == null) ? 0 : cellAtnUrl.hashCode());
        result = prime * result + ((cellId == null) ? 0 : cellId.hashCode());
        result = prime * result + ((cellImg == null) ? 0 : cellImg.hashCode());
        result = prime * result + ((cellImgMd5 == null) ? 0 : cellImgMd5.hashCode());
        result = prime * result + ((cellText == null) ? 0 : cellText.hashCode());
        return result;
    }

    /**
     * Two items are equal when all seven string fields match, with null matching only null. The
     * extra-text map is ignored, so items that differ only there compare equal.
     */
    @Override
    public boolean equals(Object obj) {
        if (this == obj)
            return true;
        if (obj == null)
            return false;
        if (getClass() != obj.getClass())
            return false;
        CommonCellItem other = (CommonCellItem) obj;
        if (audioUrl == null) {
            if (other.audioUrl != null)
                return false;
        } else if (!audioUrl.equals(other.audioUrl))
            return false;
        if (cellAtnDest == null) {
            if (other.cellAtnDest != null)
                return false;
        } else if (!cellAtnDest.equals(other.cellAtnDest))
            return false;
        if (cellAtnUrl == null) {
            if (other.cellAtnUrl != null)
                return false;
        } else if (!cellAtnUrl.equals(other.cellAtnUrl))
            return false;
        if (cellId == null) {
            if (other.cellId != null)
                return false;
        } else if (!cellId.equals(other.cellId))
            return false;
        if (cellImg == null) {
            if (other.cellImg != null)
                return false;
        } else if (!cellImg.equals(other.cellImg))
            return false;
        if (cellImgMd5 == null) {
            if (other.cellImgMd5 != null)
                return false;
        } else if (!cellImgMd5.equals(other.cellImgMd5))
            return false;
        if (cellText == null) {
            if (other.cellText != null)
                return false;
        } else if (!cellText.equals(other.cellText))
            return false;
        return true;
    }
}
