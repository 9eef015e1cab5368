/*
 * Builds a PageMaster from a JSON page description. parse checks the string, keeps the raw text on
 * the page and calls parseJson. parseJson copies the page and ad fields, then passes each element
 * of "items" to a PageMasterItemParser. When the injected TestingHelper enables the test-block
 * feature, a synthetic item is written into the items array before the loop. loadComplete is set
 * only once parseJson reaches its end.
 */
package com.mirabex.tunekast3.parsers;

import android.text.TextUtils;

import com.mirabex.tunekast3.models.PageMaster;
import com.mirabex.tunekast3.models.PageMasterItem;
import com.mirabex.tunekast3.modules.TestingHelper;
import com.axhive.logging.LogFactory;
import com.google.inject.Inject;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class PageMasterParser implements Parser<PageMaster> {

    /**
     * Read in parseJson whenever an items array is present, so instances must come from the
     * injector for that path.
     */
    @Inject
    private TestingHelper testingHelper;

    public void parseJson(PageMaster page, JSONObject jsonObject) {
        if (jsonObject == null) {
            return;
        }
        page.setPageId(jsonObject.optString("page_id", ""));
        page.setPageName(jsonObject.optString("page_name", ""));
        page.setAdSiteId(jsonObject.optString("ad_site_id", ""));
        page.setAdPartnerId(jsonObject.optString("ad_partner_id", ""));
        page.setAdParamaters(jsonObject.optString("ad_parameters", ""));
        page.setAdWidth(jsonObject.optString("ad_width", ""));
        page.setAdHeight(jsonObject.optString("ad_height", ""));
        // Defaults to -1 when absent, unlike the zero defaults in the item parser.
        page.setAdPoll(jsonObject.optInt("ad_poll", -1));

        page.setAdVideoSiteId(jsonObject.optString("ad_pre_roll_video_site_id", ""));
        page.setAdVideoPartnerId(jsonObject.optString("ad_pre_roll_video_partner_id", ""));
        page.setAdVideoParameters(jsonObject.optString("ad_pre_roll_video_parameters", ""));

        JSONArray jsonArray = jsonObject.optJSONArray("items");
        PageMasterItemParser itemParser = new PageMasterItemParser();

        if (jsonArray != null) {
            if (testingHelper.isEnabled(TestingHelper.FEATURE_TEST_BLOCK)) {
                JSONObject testingBlock = new JSONObject();
                try {
                    testingBlock.put("layout_title", "Testing block");
                    testingBlock.put("layout_content", "testing");
                    testingBlock.put("layout_style", "1");
                    testingBlock.put("layout_pause_duration", "30");
                    // put with an index overwrites slot 1 rather than inserting, and pads with
                    // nulls if needed. A one-element array grows to two, while an empty array
                    // becomes [null, block], and that null slot later yields an item with only
                    // defaults. The pause duration is the string "30", which optInt in
                    // PageMasterItemParser reads as 30.
                    jsonArray.put(1, testingBlock);
                } catch (JSONException e) {
                    LogFactory.get().e(PageMasterParser.class, "fail to create Testing block Json");
                }
            }
            for (int i = 0; i < jsonArray.length(); i++) {
                PageMasterItem item = new PageMasterItem();

                // optJSONObject returns null for non-object elements; parseJson then returns
                // early, and a default item is still added.
                itemParser.parseJson(item, jsonArray.optJSONObject(i));

                page.addPageItem(item);
            }
        }

        page.setLoadComplete(true);
    }

    @Override
    public PageMaster parse(String jsonData) {
        PageMaster page = new PageMaster();

        if (!TextUtils.isEmpty(jsonData)) {
            try {
                JSONObject jsonObject = new JSONObject(jsonData);

                // Stored only after the text parsed as a JSON object, so malformed input leaves
                // jsonData unset.
                page.setJsonData(jsonData);
                parseJson(page, jsonObject);

            } catch (JSONException e) {
                LogFactory.get().e(PageMasterParser.class, "PageMasterItem Parser error ", e);
            }
        } else {
            LogFactory.get().e(PageMasterParser.class, "PageMasterItem Parser error: Input data is empty!");
        }

        System.gc();

        return page;
    }
}
