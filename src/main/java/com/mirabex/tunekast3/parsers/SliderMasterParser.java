/*
 * Parses a slider definition from JSON into a SliderMaster: header fields, a polling interval and
 * URL, then up to a capped number of cell objects, each copied field by field into a
 * SliderMasterItem. Apart from poll and poll_url, every header and cell field is read with
 * getString. One missing key therefore throws, ends parsing, and leaves the SliderMaster partly
 * filled with load-complete never set. The injected Config supplies the cell cap through its
 * maxSliderItems property.
 */
package com.mirabex.tunekast3.parsers;

import android.text.TextUtils;

import com.mirabex.tunekast3.models.SliderMaster;
import com.mirabex.tunekast3.models.SliderMasterItem;
import com.mirabex.tunekast3.utils.Config;
import com.axhive.logging.LogFactory;
import com.google.inject.Inject;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SliderMasterParser implements Parser<SliderMaster> {
    /**
     * If this field is not injected, getProperty throws NullPointerException, which the catch-all
     * below turns into the default cap of 15.
     */
    @Inject
    private Config config;

    @Override
    public SliderMaster parse(String input) {

        SliderMaster sliderMaster = new SliderMaster();

        if (!TextUtils.isEmpty(input)) {

            try {
                JSONObject jsonObject = new JSONObject(input);
                sliderMaster.setJsonData(input);
                // Numeric values come back as their text, so ids and flags sent as numbers are
                // still accepted.
                sliderMaster.setSliderId(jsonObject.getString("slider_id"));
                sliderMaster.setCity(jsonObject.getString("city"));
                sliderMaster.setState(jsonObject.getString("state"));
                sliderMaster.setDateTime(jsonObject.getString("datetime"));
                sliderMaster.setSliderType(jsonObject.getString("slider_type"));
                sliderMaster.setSecondContent(jsonObject.getString("s_content"));
                sliderMaster.setViewType(jsonObject.getString("view_type"));
                sliderMaster.setPauseDuration(jsonObject.getString("pause_duration"));
                sliderMaster.setContOnInteract(jsonObject.getString("cont_on_interact"));
                sliderMaster.setPauseOnInteract(jsonObject.getString("pause_on_interact"));
                // poll is in seconds and is stored in milliseconds: 30 becomes 30000, while a
                // missing or non-numeric value becomes 0.
                sliderMaster.setPollingTime(jsonObject.optInt("poll", 0) * 1000);
                sliderMaster.setPollingUrl(jsonObject.optString("poll_url", ""));
                sliderMaster.setItemsMD5(jsonObject.getString("items_md5"));

                JSONArray arrayJSON = jsonObject.getJSONArray("items");

                // The cap stays at 15 when maxSliderItems cannot be read or is not an integer; a
                // value of "20" keeps at most 20 cells.
                int maxCount = 15;
                try {
                    maxCount = Integer.parseInt(config.getProperty("maxSliderItems"));
                } catch (Exception e) {
                    LogFactory.get().w(SliderMasterParser.class, "can't convert maxSliderItems", e);
                }

                // Items beyond the cap are ignored: with 40 entries and a cap of 15, only the
                // first 15 are kept, and a zero or negative cap keeps none.
                for (int i = 0; i < Math.min(arrayJSON.length(), maxCount); i++) {
                    SliderMasterItem itemSliderMaster = new SliderMasterItem();
                    // The cast requires each entry to be an object; any other value raises
                    // ClassCastException, which the JSONException handler below does not catch.
                    JSONObject item = (JSONObject) arrayJSON.get(i);
                    itemSliderMaster.setSliderCellId(item.getString("slider_cell_id"));
                    itemSliderMaster.setCellImg(item.getString("cell_img"));
                    itemSliderMaster.setCellImgMd5(item.getString("cell_img_md5"));
                    itemSliderMaster.setCellImgWidth(item.getString("cell_img_width"));
                    itemSliderMaster.setCellImgHeight(item.getString("cell_img_height"));
                    itemSliderMaster.setLine1(item.getString("line1"));
                    itemSliderMaster.setLine1Color(item.getString("line1_color"));
                    itemSliderMaster.setLine1Alpha(item.getString("line1_alpha"));
                    itemSliderMaster.setLine2(item.getString("line2"));
                    itemSliderMaster.setLine2Color(item.getString("line2_color"));
                    itemSliderMaster.setLine2Alpha(item.getString("line2_alpha"));
                    itemSliderMaster.setLine3(item.getString("line3"));
                    itemSliderMaster.setLine3Color(item.getString("line3_color"));
                    itemSliderMaster.setLine3Alpha(item.getString("line3_alpha"));
                    itemSliderMaster.setLine4(item.getString("line4"));
                    itemSliderMaster.setLine4Color(item.getString("line4_color"));
                    itemSliderMaster.setLine4Alpha(item.getString("line4_alpha"));
                    itemSliderMaster.setCellBarImg(item.getString("cell_bar_img"));
                    itemSliderMaster.setCellBarImgMd5(item.getString("cell_bar_img_md5"));
                    itemSliderMaster.setCellBarImgWidth(item.getString("cell_bar_img_width"));
                    itemSliderMaster.setCellBarImgHeight(item.getString("cell_bar_img_height"));
                    itemSliderMaster.setCellAtnImg(item.getString("cell_atn_img"));
                    itemSliderMaster.setCellAtnImgMd5(item.getString("cell_atn_img_md5"));
                    itemSliderMaster.setCellAtnImgWidth(item.getString("cell_atn_img_width"));
                    itemSliderMaster.setCellAtnImgHeigh(item.getString("cell_atn_img_height"));
                    itemSliderMaster.setCellAtnType(item.getString("cell_atn_type"));
                    itemSliderMaster.setCellAtnUrl(item.getString("cell_atn_url"));
                    itemSliderMaster.setCellType(item.getString("cell_type"));
                    itemSliderMaster.setCellMd5(item.getString("cell_md5"));
                    sliderMaster.addSliderMenuItem(itemSliderMaster);
                }
                // Reached only when every header field and every kept cell had all its keys.
                sliderMaster.setLoadComplete(true);

            } catch (JSONException exception) {
                // The failure is only printed, and the partly filled SliderMaster is still
                // returned.
                exception.printStackTrace();
            }

        }
        System.gc();

        return sliderMaster;
    }

}
