/*
 * Builds the navigation bar configuration from JSON. It reads polling settings at the top level,
 * then from the htaskbar object an element count, a display time and four pairs of background
 * image url and checksum. One MenuItem is then built per listed entry. Entries named ad get only
 * ad size and placement fields and go only into the full menu list. Other entries get screen,
 * image and view fields and go into both lists. A missing required key aborts parsing and prints
 * the exception.
 */
package com.mirabex.tunekast3.parsers;

import android.text.TextUtils;

import com.mirabex.tunekast3.activities.SplashActivity;
import com.mirabex.tunekast3.models.MenuItem;
import com.mirabex.tunekast3.models.NavigationControl;
import com.mirabex.tunekast3.modules.TestingHelper;
import com.axhive.logging.LogFactory;
import com.google.inject.Inject;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class NavigationControlParser implements Parser<NavigationControl> {
	@Inject
	TestingHelper testingHelper;

	@Override
	public NavigationControl parse(String data) {
		NavigationControl temp = new NavigationControl();

		if (!TextUtils.isEmpty(data)) {
			try {
				JSONObject jsonObject = new JSONObject(data);

				temp.setJsonData(data);
				// polling is multiplied by 1000, so 60 becomes 60000; an absent key gives 0 and an
				// absent url gives "".
				temp.setPollingTime(jsonObject.optInt("polling", 0) * 1000);
				temp.setPollingUrl(jsonObject.optString("polling_url", ""));

				// htaskbar is required; when it is missing, only the raw text and polling fields
				// are set and no menu item is built.
				JSONObject htaskbarJSONObject = jsonObject.getJSONObject("htaskbar");

				temp.setElementCount(htaskbarJSONObject.getInt("count"));
				temp.setDisplayTime(htaskbarJSONObject.getInt("display_time"));
				temp.setBackgroundUrl(htaskbarJSONObject.getString("nav_cntrl_bg_url"));
				temp.setBackgroundMd5(htaskbarJSONObject.getString("nav_cntrl_bg_md5"));
				temp.setSemiBackgroundUrl(htaskbarJSONObject.getString("nav_cntrl_semi_open_bg_url"));
				temp.setSemiBackgroundMd5(htaskbarJSONObject.getString("nav_cntrl_semi_open_bg_md5"));
				temp.setCloseBackgroundUrl(htaskbarJSONObject.getString("nav_cntrl_close_bg_url"));
				temp.setCloseBackgroundMd5(htaskbarJSONObject.getString("nav_cntrl_close_bg_md5"));
				temp.setControlBackgroundUrl(htaskbarJSONObject.getString("nav_cntrl_control_bg_url"));
				temp.setControlBackgroundMd5(htaskbarJSONObject.getString("nav_cntrl_control_bg_md5"));

				JSONArray arrayWithItems = htaskbarJSONObject.getJSONArray("items");
				// The loop runs to the declared count rather than the array length. A count larger
				// than the array makes get(i) throw JSONException, ending the parse with the items
				// built so far.
				for (int i = 0; i < temp.getElementCount(); i++) {
					JSONObject tempItem = (JSONObject) arrayWithItems.get(i);
					// getString makes name required, so an entry without it stops parsing.
					if (!tempItem.getString("name").equals("ad")) {
						MenuItem tempMenuItem = new MenuItem();
						tempMenuItem.setName(tempItem.getString("name"));
						tempMenuItem.setNextScreenTitle(tempItem.getString("nxt_scrn_title"));

						String enableUrl = tempItem.getString("enabled_url");
						String enableMd5 = tempItem.getString("enabled_md5");

						// actionType records which of the enabled and focus urls are empty, only
						// for the log message below.
						boolean isHaveEnabledUrls = false;
						StringBuilder actionType = new StringBuilder();
						if (!TextUtils.isEmpty(enableUrl)) {
							tempMenuItem.setEnableUrl(enableUrl);
							tempMenuItem.setEnableMd5(enableMd5);
							isHaveEnabledUrls = true;
						} else {
							actionType.append("Enabled");
						}

						String focusUrl = tempItem.getString("focus_url");
						// When focus_url is empty but enabled_url is set, the enabled image and
						// checksum double as the focus image.
						if (!TextUtils.isEmpty(focusUrl)) {
							tempMenuItem.setFocusUrl(focusUrl);
							tempMenuItem.setFocusMd5(tempItem.getString("focus_md5"));
						} else {
							actionType.append(" Focus");
							if (isHaveEnabledUrls) {
								tempMenuItem.setFocusUrl(enableUrl);
								tempMenuItem.setFocusMd5(enableMd5);
							}
						}

						// Fires when either url is empty; when both are empty, the message lists
						// "Enabled Focus".
						if (!TextUtils.isEmpty(actionType)) {
							LogFactory
									.get()
									.e(SplashActivity.class,
											new StringBuilder("Parse navigation controll - no urls(").append(actionType).append("). Item Index=").append(i)
													.append(", item=").append(tempItem).toString());
						}

						tempMenuItem.setNextScreenUrl(tempItem.getString("nxt_scrn_url"));

						// view_scrn and view_type are optional and default to "".
						tempMenuItem.setViewScreen(tempItem.optString("view_scrn"));
						tempMenuItem.setViewType(tempItem.optString("view_type"));

						temp.getMenuItems().add(tempMenuItem);
                        // The same MenuItem instance goes into both lists, so later changes to it
                        // show in each.
                        temp.getMenuItemsWithoutAd().add(tempMenuItem);
					} else {
						MenuItem tempMenuItem = new MenuItem();
						tempMenuItem.setName(tempItem.getString("name"));
						tempMenuItem.setAdHeight(tempItem.getString("ad_height"));
						tempMenuItem.setAdWidth(tempItem.getString("ad_width"));
						tempMenuItem.setAdParameters(tempItem.getString("ad_parameters"));
						tempMenuItem.setAdPartnerId(tempItem.getString("ad_partner_id"));
						tempMenuItem.setAdSiteId(tempItem.getString("ad_site_id"));
						// Ad entries are left out of the list without ads, so the two lists differ
						// in length by the number of ad entries.
						temp.getMenuItems().add(tempMenuItem);
					}

					// Set inside the loop, so it becomes true after the first entry is built. A
					// count of 0 never sets it, and a later failing entry leaves it true.
					temp.setLoadComplete(true);

				}
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}

		System.gc();

		return temp;
	}
}
