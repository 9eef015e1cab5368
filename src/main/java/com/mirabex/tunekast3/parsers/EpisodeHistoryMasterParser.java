/*
 * Reads saved playback history into an EpisodeHistoryMaster. Each element of items becomes an
 * EpisodeHistoryItem holding an episode id, play position and saved time; entries that cannot be
 * read are dropped. Items are added with false as the second argument, and the collection is
 * sorted by time once after the loop. The sort runs only when an items array exists.
 */
package com.mirabex.tunekast3.parsers;

import android.text.TextUtils;

import com.mirabex.tunekast3.models.CurrentMaster;
import com.mirabex.tunekast3.models.EpisodeHistoryItem;
import com.mirabex.tunekast3.models.EpisodeHistoryMaster;
import com.axhive.logging.LogFactory;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class EpisodeHistoryMasterParser implements Parser<EpisodeHistoryMaster> {
    @Override
    public EpisodeHistoryMaster parse(String json) {
        EpisodeHistoryMaster episodeHistoryMaster = new EpisodeHistoryMaster();

        if (!TextUtils.isEmpty(json)) {
            try {
                JSONObject jsonObject = new JSONObject(json);
                JSONArray array = jsonObject.optJSONArray("items");
                if (array != null) {
                    for (int i = 0; i < array.length(); i++) {
                        // getJSONObject throws when an element is not an object. That ends the
                        // loop and skips the sort, while items already added stay in the master.
                        JSONObject object = array.getJSONObject(i);
                        EpisodeHistoryItem item = parseItem(object);
                        if (item != null) {
                            episodeHistoryMaster.addItem(item, false);
                        }
                    }
                    // Sorting once here, after all additions, gives the final time order.
                    episodeHistoryMaster.sortByTime();
                }

            } catch (JSONException e) {
                LogFactory.get().e(CurrentMaster.class, "CurrentMaster Parser error ", e);
            }
        }
        System.gc();

        return episodeHistoryMaster;
    }

    /**
     * Returns null when any of the three keys is absent or cannot be converted. org.json coerces
     * numeric strings, so "42" is read as position 42, but "abc" makes getInt throw.
     */
    private EpisodeHistoryItem parseItem(JSONObject item) {
        EpisodeHistoryItem episodeHistoryItem;

        try {
            episodeHistoryItem = new EpisodeHistoryItem();
            episodeHistoryItem.setEpisodeId(item.getString("episodeId"));
            episodeHistoryItem.setPlayPosition(item.getInt("position"));
            episodeHistoryItem.setSavedTime(item.getLong("time"));
        } catch (JSONException e) {
            // incomplete entries are skipped by the caller
            episodeHistoryItem = null;
        }

        return episodeHistoryItem;
    }


}
