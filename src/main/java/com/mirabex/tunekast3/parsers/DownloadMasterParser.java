/*
 * Parses a document whose items array lists saved downloads into a DownloadMaster. Each entry
 * fills a new DownloadItem through DownloadItemParser.parseJson and is appended to the master's
 * item list. One item parser instance is reused for every entry, since that class holds no fields.
 */
package com.mirabex.tunekast3.parsers;

import android.text.TextUtils;

import com.mirabex.tunekast3.models.DownloadItem;
import com.mirabex.tunekast3.models.DownloadMaster;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class DownloadMasterParser implements Parser<DownloadMaster> {

    @Override
    public DownloadMaster parse (String data) {
        DownloadMaster temp = new DownloadMaster();
        if (!TextUtils.isEmpty(data)) {
            try {
                JSONObject jsonObject = new JSONObject(data);

                // optJSONArray returns null when items is absent or not an array, leaving the list
                // empty.
                JSONArray itemsArray = jsonObject.optJSONArray("items");
                if (itemsArray != null) {
                    DownloadItemParser cellItemParser = new DownloadItemParser();

                    for (int i = 0; i < itemsArray.length(); i++) {
                        JSONObject tempItemJson = (JSONObject) itemsArray.get(i);
                        DownloadItem downloadItem = new DownloadItem();
                        cellItemParser.parseJson(downloadItem, tempItemJson);
                        temp.getItems().add(downloadItem);
                    }
                }

                // Also reached with an empty list when items is absent. Invalid JSON throws before
                // this point, so such a document returns incomplete.
                temp.setLoadComplete(true);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        System.gc();

        return temp;
    }

}
