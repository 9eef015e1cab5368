/*
 * Turns a JSON podcast document into a Podcast. The raw text is kept, ad and display fields are
 * copied with empty-string defaults, and each object in the items array goes through
 * PodcastItemParser and is appended in array order. Empty input skips all parsing and returns a
 * bare Podcast. Any JSONException is logged, including one from a missing items array. The Podcast
 * is then returned with only the fields set before the failure, and setLoadComplete(true) is never
 * called.
 */
package com.mirabex.tunekast3.parsers;

import android.text.TextUtils;

import com.mirabex.tunekast3.models.Podcast;
import com.mirabex.tunekast3.models.PodcastItem;
import com.axhive.logging.LogFactory;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class PodcastParser implements Parser<Podcast> {
    @Override
    public Podcast parse(String input) {

        Podcast podcast = new Podcast();

        if (!TextUtils.isEmpty(input)) {
            try {
                JSONObject jsonObject = new JSONObject(input);

                podcast.setJsonData(input);

                podcast.setAdInterstitialImageSiteId(jsonObject.optString("ad_interstitial_image_site_id", ""));
                podcast.setAdInterstitialImagePartnerId(jsonObject.optString("ad_interstitial_image_partner_id", ""));
                podcast.setAdInterstitialImageParameters(jsonObject.optString("ad_interstitial_image_parameters", ""));
                podcast.setAdInterstitialImageWidth(jsonObject.optString("ad_interstitial_image_width", ""));
                podcast.setAdInterstitialImageHeight(jsonObject.optString("ad_interstitial_image_height", ""));

                podcast.setAdListSiteId(jsonObject.optString("ad_list_site_id", ""));
                podcast.setAdListPartnerId(jsonObject.optString("ad_list_partner_id", ""));
                podcast.setAdListParameters(jsonObject.optString("ad_list_parameters", ""));
                podcast.setAdListWidth(jsonObject.optString("ad_list_width", ""));
                podcast.setAdListHeight(jsonObject.optString("ad_list_height", ""));
                podcast.setAdListPollTime(jsonObject.optString("ad_list_poll", ""));

                podcast.setUrl(jsonObject.optString("internal_url", ""));
                podcast.setTitle(jsonObject.optString("internal_title", ""));
                podcast.setVideo(jsonObject.optBoolean("internal_video", false));
                podcast.setNextListUrl(jsonObject.optString("nxt_lst_url", ""));

                // The null fallback makes eol null only when the key is absent, so a value the
                // server sent is kept and only a missing one gets the default below.
                String eol = jsonObject.optString("eol", null);

                // getJSONArray throws when items is missing or not an array, which skips the item
                // loop, the eol value and the load-complete flag.
                JSONArray jsonArray = jsonObject.getJSONArray("items");
                PodcastItemParser podcastItemParser = new PodcastItemParser();

                for (int i = 0; i < jsonArray.length(); i++) {
                    JSONObject podcastItemJsonObject = jsonArray.getJSONObject(i);
                    // PodcastItemParser takes text, so each entry is serialised back to a string;
                    // a non-object entry makes getJSONObject throw and abandons the remaining
                    // items.
                    PodcastItem podcastItem = podcastItemParser.parse(podcastItemJsonObject.toString());
                    podcast.addPodcastItem(podcastItem);
                }

                // A missing eol is derived from the page size: 12 items gives "0", and an empty
                // items array gives "1".
                if (eol == null) {
                    if (jsonArray.length() > 0) {
                        eol = "0";
                    } else {
                        eol = "1";
                    }
                }
                podcast.setEol(eol);
                // Reached only when every step above succeeded.
                podcast.setLoadComplete(true);
            } catch (JSONException parseEx) {
                LogFactory.get().e(PodcastParser.class, "Podcast Parser error ", parseEx);
            }
        }
        System.gc();
        return podcast;
    }

}
