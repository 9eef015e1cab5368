/*
 * Parses one web-view cell from a JSON string into a WebViewCellItem. parse turns the text into a
 * JSONObject and hands it to parseJson, which copies eight string fields. Other parsers also call
 * parseJson directly on objects they have already parsed.
 */
package com.mirabex.tunekast3.parsers;

import android.text.TextUtils;

import com.mirabex.tunekast3.models.WebViewCellItem;
import com.axhive.logging.LogFactory;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * WebViewCellItem Parser
 * 
 */
public class WebViewCellItemParser implements Parser<WebViewCellItem> {

    /**
     * Copies each cell field, using "" for any missing key. A null object leaves the item exactly
     * as it was passed in.
     */
    public void parseJson(WebViewCellItem cellItem, JSONObject jsonObject) {
        if (jsonObject != null) {
        	
        	cellItem.setCellId(jsonObject.optString("cell_id", ""));
        	cellItem.setCellImg(jsonObject.optString("cell_img", ""));
        	cellItem.setCellImageWidth(jsonObject.optString("cell_img_width", ""));
        	cellItem.setCellImageHeight(jsonObject.optString("cell_img_height", ""));
        	cellItem.setCellImgMd5(jsonObject.optString("cell_img_md5", ""));
        	cellItem.setCellText(jsonObject.optString("cell_text", ""));
        	cellItem.setCellAtnUrl(jsonObject.optString("cell_atn_url", ""));
        	cellItem.setCellAtnDest(jsonObject.optString("cell_atn_dest", ""));
        }
    }

    @Override
    public WebViewCellItem parse(String value) {
    	WebViewCellItem cellItem = new WebViewCellItem();
        // If the input is empty or is not valid JSON, the error is logged and a default item is
        // still returned, never null.
        if (!TextUtils.isEmpty(value)) {
            try {
                JSONObject jsonObject = new JSONObject(value);
                parseJson(cellItem, jsonObject);
            } catch (JSONException e) {
                LogFactory.get().e(WebViewCellItemParser.class, "WebViewCellItemParser error ", e);
            }
        } else {
            LogFactory.get().e(WebViewCellItemParser.class,
                    "WebViewCellItemParser error: Input data is empty!");
        }
        // Requests a collection pass before returning on every path.
        System.gc();
        return cellItem;
    }
}
