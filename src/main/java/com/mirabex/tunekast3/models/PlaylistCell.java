/*
 * Groups three PlaylistItem slots into one cell, each set and read on its own. Nothing fills the
 * slots by default and no setter rejects null, so any slot may be null. toString prints each slot
 * through PlaylistItem.toString, or as "null".
 */
package com.mirabex.tunekast3.models;

import java.io.Serializable;

/*
 * One playlist cell consisting of three playlist items
 */
public class PlaylistCell implements Serializable {
    private static final long serialVersionUID = 4306984631197856833L;
    /**
     * The slots are independent; setting one never moves or clears another.
     */
    private PlaylistItem firstPlaylistItem;
    private PlaylistItem secondPlaylistItem;
    private PlaylistItem thirdPlaylistItem;

    public PlaylistItem getFirstPlaylistItem() {
        return firstPlaylistItem;
    }

    public void setFirstPlaylistItem(PlaylistItem firstPlaylistItem) {
        this.firstPlaylistItem = firstPlaylistItem;
    }

    public PlaylistItem getSecondPlaylistItem() {
        return secondPlaylistItem;
    }

    public void setSecondPlaylistItem(PlaylistItem secondPlaylistItem) {
        this.secondPlaylistItem = secondPlaylistItem;
    }

    public PlaylistItem getThirdPlaylistItem() {
        return thirdPlaylistItem;
    }

    public void setThirdPlaylistItem(PlaylistItem thirdPlaylistItem) {
        this.thirdPlaylistItem = thirdPlaylistItem;
    }

    @Override
    public String toString() {
        return "PlaylistCell [firstPlaylistItem=" + firstPlaylistItem + ", secondPlaylistItem="
                + secondPlaylistItem + ", thirdPlaylistItem=" + thirdPlaylistItem + "]";
    }

}
