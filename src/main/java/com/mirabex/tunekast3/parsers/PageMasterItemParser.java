/*
 * Builds a PageMasterItem from one JSON object. parse turns a raw string into a JSONObject and
 * hands it to parseJson. parseJson copies each layout field with an empty-string or zero default,
 * collects the poll and more URL lists, then calls parseProperties on the filled item.
 * PageMasterParser also calls parseJson directly for each element of a page's items array, so it
 * must accept a null object.
 */
package com.mirabex.tunekast3.parsers;

import android.text.TextUtils;

import com.mirabex.tunekast3.models.PageMasterItem;
import com.axhive.logging.LogFactory;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class PageMasterItemParser implements Parser<PageMasterItem> {
    static boolean was3 = false;



    /**
     * Missing keys never throw here because every read uses an opt method; a null object leaves
     * the item untouched.
     */
    public void parseJson(PageMasterItem item, JSONObject jsonObject) {
        if (jsonObject == null) {
            return;
        }
        item.setLayoutNxtScrnTitle(jsonObject.optString("layout_nxt_scrn_title", ""));
        item.setLayoutTitle(jsonObject.optString("layout_title", ""));
        item.setLayoutTitleImageUrl(jsonObject.optString("layout_img_url", ""));
        item.setLayoutTitleImageMd5(jsonObject.optString("layout_img_url_md5", ""));
        item.setLayoutContent(jsonObject.optString("layout_content", ""));
        item.setLayoutStyle(jsonObject.optString("layout_style", ""));
        item.setLayoutAlign(jsonObject.optString("layout_align", ""));
        item.setLayoutPoll(jsonObject.optInt("layout_poll", 0));
        item.setLayoutPauseDuration(jsonObject.optInt("layout_pause_duration", 0));
        item.setLayoutPollUrl(jsonObject.optString("layout_poll_url", ""));

        // Each entry is added through getLayoutPollUrls, one per array slot and in array order; an
        // absent key adds nothing.
        JSONArray urlArray = jsonObject.optJSONArray("layout_poll_urls");
        if (urlArray != null) {
            for (int i = 0; i < urlArray.length(); i++) {
                item.getLayoutPollUrls().add(urlArray.optString(i, ""));
            }
        }

        // "layout_more_url" may be either a single value or an array of urls
        Object moreUrl = jsonObject.opt("layout_more_url");
        if (moreUrl != null) {
            if (moreUrl instanceof JSONArray) {
                urlArray = (JSONArray) moreUrl;
                for (int i = 0; i < urlArray.length(); i++) {
                    item.getLayoutMoreUrls().add(urlArray.optString(i, ""));
                }
            } else {
                // A scalar value such as the number 5 is stored through toString as "5"; in the
                // array branch above, layoutMoreUrl is not set at all.
                item.setLayoutMoreUrl(moreUrl.toString());
            }
        } else {
            item.setLayoutMoreUrl("");
        }


        item.setLayoutMoreDest(jsonObject.optString("layout_more_dest", ""));
        // Runs after every setter above, so it sees the fully populated item.
        item.parseProperties();
    }


    @Override
    public PageMasterItem parse(String jsonData) {
        PageMasterItem item = new PageMasterItem();

        if (!TextUtils.isEmpty(jsonData)) {
            try {
                JSONObject jsonObject = new JSONObject(jsonData);
                parseJson(item, jsonObject);

            } catch (JSONException e) {
                LogFactory.get().e(PageMasterItemParser.class, "PageMasterItem Parser error ", e);
            }
        } else {
            LogFactory.get().e(PageMasterItemParser.class, "PageMasterItem Parser error: Input data is empty!");
        }

        System.gc();

        return item;
    }
}
