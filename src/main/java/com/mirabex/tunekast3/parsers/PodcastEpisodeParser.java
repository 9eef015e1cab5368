/*
 * Parses one page of a podcast's episode list into a PodcastEpisode. Header and ad fields are
 * copied first. Each element of items is then serialized again and handed to a new EpisodeParser,
 * and the resulting episodes are added in order. The end-of-list flag is set last, so it can fall
 * back on the item count.
 */
package com.mirabex.tunekast3.parsers;

import android.text.TextUtils;

import com.mirabex.tunekast3.models.Episode;
import com.mirabex.tunekast3.models.PodcastEpisode;
import com.axhive.logging.LogFactory;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class PodcastEpisodeParser implements Parser<PodcastEpisode> {

	@Override
	public PodcastEpisode parse(String jsonData) {
	    PodcastEpisode podcastEpisode = new PodcastEpisode();
		
		if (!TextUtils.isEmpty(jsonData)) {
			try {
	    		JSONObject jsonObject = new JSONObject(jsonData);
	    		
	    		podcastEpisode.setJsonData(jsonData);
	    		podcastEpisode.setAdInterstitialImageSiteId(jsonObject.optString("ad_interstitial_image_site_id"));
	    		podcastEpisode.setAdInterstitialImagePartnerId(jsonObject.optString("ad_interstitial_image_partner_id"));
	    		podcastEpisode.setAdInterstitialImageParameters(jsonObject.optString("ad_interstitial_image_parameters"));
	    		podcastEpisode.setAdInterstitialImageWidth(jsonObject.optString("ad_interstitial_image_width"));
	    		podcastEpisode.setAdInterstitialImageHeight(jsonObject.optString("ad_interstitial_image_height"));
	    		podcastEpisode.setAdListSiteId(jsonObject.optString("ad_list_site_id"));
	    		podcastEpisode.setAdListPartnerId(jsonObject.optString("ad_list_partner_id"));
	    		podcastEpisode.setAdListParameters(jsonObject.optString("ad_list_parameters"));
	    		podcastEpisode.setAdListWidth(jsonObject.optString("ad_list_width"));
	    		podcastEpisode.setAdListHeight(jsonObject.optString("ad_list_height"));
				podcastEpisode.setAdListPollTime(jsonObject.optString("ad_list_poll", ""));
	    		podcastEpisode.setPodcastId(jsonObject.optString("podcast_id"));
	    		podcastEpisode.setPodcastName(jsonObject.optString("line1"));
	    		podcastEpisode.setPodcastDescription(jsonObject.optString("line2"));
	    		podcastEpisode.setImgUrl(jsonObject.optString("img_url"));
	    		podcastEpisode.setImgUrlMd5(jsonObject.optString("img_md5"));
	    		podcastEpisode.setImgWidth(jsonObject.optString("img_width"));
	    		podcastEpisode.setImgHeight(jsonObject.optString("img_height"));
	    		podcastEpisode.setNextListUrl(jsonObject.optString("nxt_lst_url"));
				podcastEpisode.setName(jsonObject.optString("internal_name", ""));
				podcastEpisode.setVideo(jsonObject.optBoolean("internal_video", false));

	    		// The null fallback makes an absent key distinguishable from an empty string,
	    		// which the rule below relies on.
	    		String eol = jsonObject.optString("eol", null);
	    		// Unlike the opt reads above, this throws JSONException when items is missing,
	    		// ending the parse before eol and loadComplete are set.
	    		JSONArray items = jsonObject.getJSONArray("items");

                for (int i = 0; i < items.length(); i++) {
                	// A non-object element also throws here; episodes already added for earlier
                	// elements stay on the result.
                	JSONObject jsonItem = items.getJSONObject(i);
                    EpisodeParser episodeParser = new EpisodeParser();
                    // Each element is turned back into text because EpisodeParser only accepts a
                    // string; an EpisodeParser built with new receives no injected fields.
                    Episode episode = episodeParser.parse(jsonItem.toString());

                    podcastEpisode.addEpisode(episode);
                }

				// without an explicit "eol", an empty page marks the end of the list
				if (eol == null) {
					// For example, no eol with four items gives "0", and no eol with zero items
					// gives "1".
					eol = items.length() > 0 ? "0" : "1";
				}

				podcastEpisode.setEol(eol);
	    		podcastEpisode.setLoadComplete(true);
			} catch(JSONException e) {
            	LogFactory.get().e(PodcastParser.class, "PodcastEpisode Parser error ", e);
	        }
		}

        System.gc();
        
        return podcastEpisode;
	}
}
