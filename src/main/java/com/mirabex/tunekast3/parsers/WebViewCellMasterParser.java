/*
 * Builds a WebViewCellMaster from JSON whose "items" array holds cell objects. parse keeps the raw
 * text, and parseJson delegates each array element to WebViewCellItemParser.parseJson. The master
 * is then marked loaded.
 */
package com.mirabex.tunekast3.parsers;

import android.text.TextUtils;

import com.mirabex.tunekast3.models.WebViewCellItem;
import com.mirabex.tunekast3.models.WebViewCellMaster;
import com.axhive.logging.LogFactory;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * WebViewCellMaster parser
 * 
 */
public class WebViewCellMasterParser implements Parser<WebViewCellMaster> {

    /**
     * Items are added in array order. A null object adds nothing and does not set the loaded flag.
     */
    public void parseJson(WebViewCellMaster master, JSONObject jsonObject) {
        if (jsonObject != null) {

            JSONArray arr = jsonObject.optJSONArray("items");
            WebViewCellItemParser parser = new WebViewCellItemParser();
            if (arr != null) {
                for (int i = 0; i < arr.length(); i++) {
                    WebViewCellItem item = new WebViewCellItem();
                    // A non-object element makes optJSONObject return null, so an empty item is
                    // still added at that index.
                    parser.parseJson(item, arr.optJSONObject(i));
                    master.addItem(item);
                }
            }
            // This is set even when "items" is absent, so an empty loaded master can result.
            master.setLoadComplete(true);
        }
    }

    @Override
    public WebViewCellMaster parse(String value) {
        WebViewCellMaster master = new WebViewCellMaster();
        if (!TextUtils.isEmpty(value)) {
            try {
                JSONObject jsonObject = new JSONObject(value);
                // The raw text is stored only after it has parsed as JSON.
                master.setJsonData(value);
                parseJson(master, jsonObject);
            } catch (JSONException e) {
                LogFactory.get().e(PageMasterParser.class, "WebViewMasterItem Parser error ", e);
            }
        } else {
            LogFactory.get().e(PageMasterParser.class,
                    "WebViewMasterItem Parser error: Input data is empty!");
        }
        System.gc();
        return master;
    }
}
