/*
 * Turns a station profile JSON reply into a StationProfile, copying each known key with a fixed
 * default when it is missing. The live stream URL is built by applying the key=value pairs from
 * stream_params to stream_src_url. When loadStreamUrls is true, a URL containing ".pls" is
 * downloaded and its File entries become the stream list; otherwise the list is read back from a
 * stored "stream_urls" array. The injected TestingHelper can replace the input text, the parsed
 * JSON object and the finished profile, and it is told about each of them.
 */
package com.mirabex.tunekast3.parsers;

import android.text.TextUtils;

import com.mirabex.tunekast3.models.StationProfile;
import com.mirabex.tunekast3.modules.TestingHelper;
import com.mirabex.tunekast3.test.TestPoint;
import com.mirabex.tunekast3.utils.MirabexHttpUtils;
import com.axhive.logging.LogFactory;
import com.axhive.utils.StringUtils;
import com.google.inject.Inject;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Both parse entry points go through parseInternal; only the loadStreamUrls flag differs.
 */
public class StationProfileParser implements ParserWithParams<StationProfile> {

    /**
     * Must be injected before any parse call, because parseInternal calls it unconditionally at
     * three points.
     */
    @Inject
    private TestingHelper helper;

    @Override
    public StationProfile parse(String data) {
        // Defaults to loadStreamUrls = true, so a playlist URL in the reply triggers a network
        // download on the calling thread.
        return this.parseInternal(data, true);
    }

    @Override
    public StationProfile parseWithParams(String data, Object params) {

        // Anything other than a Boolean, including null, falls back to true, just as parse does.
        if (params != null && params instanceof Boolean) {
            boolean loadStreamUrls = ((Boolean) params).booleanValue();
            return this.parseInternal(data, loadStreamUrls);
        } else {
            return this.parseInternal(data, true);
        }

    }

    private StationProfile parseInternal(String data, boolean loadStreamUrls) {

        // The helper may substitute the input, and the empty check below runs on whatever it
        // returns.
        data = (String) helper.prepareTestData(TestPoint.Data.STATION_PROFILE_PARSER_INPUT, data, loadStreamUrls);
        helper.test(TestPoint.Data.STATION_PROFILE_PARSER_INPUT, data);

        StationProfile stationProfile = new StationProfile();

        // Empty or null input returns a fresh profile with no fields set and load completion not
        // marked.
        if (!TextUtils.isEmpty(data)) {
            try {

                JSONObject jsonObject = new JSONObject(data);
                // The helper can swap the parsed object before any field is read, but jsonData
                // below still stores the text.
                jsonObject = (JSONObject) helper.prepareTestData(TestPoint.Data.STATION_PROFILE_PARSER_JSON, jsonObject, data, loadStreamUrls);

                stationProfile.setJsonData(data);
                stationProfile.setDisplayStationName(jsonObject.optString("display_station_name", ""));
                stationProfile.setWebSiteUrl(jsonObject.optString("website_url", ""));
                stationProfile.setStationType(jsonObject.optString("station_type", ""));
                stationProfile.setStreamType(jsonObject.optString("stream_type", ""));
                stationProfile.setStreamParameters(jsonObject.optString("stream_params", ""));
                stationProfile.setStreamUrlSrc(jsonObject.optString("stream_src_url", ""));
                // Must come after the two setters above, since it reads their values back; e.g.
                // params "?sid=2&fmt=aac" applies replaceParameter for sid=2 and then fmt=aac to
                // the source URL.
                stationProfile.setStreamUrl(this.parseAndApplyStreamParams(stationProfile.getStreamUrlSrc(), stationProfile.getStreamParameters()));
                stationProfile.setRssUrl(jsonObject.optString("rss_url", ""));
                stationProfile.setSplashScreenUlr(jsonObject.optString("splash_scrn_url", ""));
                stationProfile.setSplashScreenMd5(jsonObject.optString("splash_scrn_md5", ""));
                stationProfile.setSplashDuration(jsonObject.optString("splash_duration", ""));

                stationProfile.setLogoUrl(jsonObject.optString("logo_url", ""));
                stationProfile.setLogoMd5(jsonObject.optString("logo_md5", ""));
                stationProfile.setIconUrl(jsonObject.optString("icon_url", ""));
                stationProfile.setIconMd5(jsonObject.optString("icon_md5", ""));
                stationProfile.setNoCoverUrl(jsonObject.optString("no_cover_url", ""));
                stationProfile.setNoCoverMd5(jsonObject.optString("no_cover_md5", ""));
                stationProfile.setListBackgroundUrl(jsonObject.optString("list_bg_url", ""));
                stationProfile.setListBackgroundMd5(jsonObject.optString("list_bg_md5", ""));
                stationProfile.setMainBackgroundUrl(jsonObject.optString("main_bg_url", ""));
                stationProfile.setMainBackgroundMd5(jsonObject.optString("main_bg_md5", ""));
                stationProfile.setAppVersion(jsonObject.optString("app_ver", ""));
                stationProfile.setAppSharingUrl(jsonObject.optString("app_sharing_url", ""));
                stationProfile.setAppVersionUrl(jsonObject.optString("app_ver_url", ""));
                // Unlike most string keys, this one defaults to "0" rather than an empty string.
                stationProfile.setAppVersionCtrl(jsonObject.optString("app_ver_ctrl", "0"));
                stationProfile.setAppVersionText(jsonObject.optString("app_ver_text", ""));
                stationProfile.setAdPrerollVideoSiteId(jsonObject.optString("ad_pre_roll_video_site_id", ""));
                stationProfile.setAdPrerollVideoPartnerId(jsonObject.optString("ad_pre_roll_video_partner_id", ""));
                stationProfile.setAdPrerollVideoParameters(jsonObject.optString("ad_pre_roll_video_parameters", ""));
                stationProfile.setAdPrerollVideoWidth(jsonObject.optString("ad_pre_roll_video_width", ""));
                stationProfile.setAdPrerollVideoHeight(jsonObject.optString("ad_pre_roll_video_height", ""));
                stationProfile.setAdPrerollVideoRestartInBackground(jsonObject.optLong("ad_pre_roll_video_restart", 0));
                stationProfile.setAdInerstitialDelay(jsonObject.optInt("ad_interstitial_delay", 0));

                String ad_interstitial_skip = jsonObject.optString("ad_interstitial_skip", "");
                // Only "1" or "true", in any case, gives true; "yes" or a missing key gives false.
                stationProfile.setAdInerstitialSkip("1".equalsIgnoreCase(ad_interstitial_skip) || "true".equalsIgnoreCase(ad_interstitial_skip));
                String ad_interstitial_bg_skip = jsonObject.optString("ad_interstitial_bg_skip", "");
                stationProfile.setAdInerstitialBackgroundSkip("1".equalsIgnoreCase(ad_interstitial_bg_skip) || "true".equalsIgnoreCase(ad_interstitial_bg_skip));

                stationProfile.setPrerollAudioUrl(jsonObject.optString("pre_roll_audio_url", ""));
                // The flag is true when the key is absent or 0, and any other number gives false.
                stationProfile.setPrerollVideoPrerollAudioEnabled(jsonObject.optInt("pre_roll_video_pre_roll_audio", 0) == 0);

                stationProfile.setNavigationControlUrl(jsonObject.optString("nav_cntrl_url", ""));
                stationProfile.setNavigationControlMd5(jsonObject.optString("nav_cntrl_md5", ""));
                stationProfile.setPromoUrl(jsonObject.optString("promo_url", ""));
                stationProfile.setCurrentUrl(jsonObject.optString("get_curr_url", ""));

                stationProfile.setPageMasterUrl(jsonObject.optString("page_url", ""));
                stationProfile.setHdLineUrl(jsonObject.optString("hdline_url", ""));
                stationProfile.setSliderUrl(jsonObject.optString("slider_url", ""));
                stationProfile.setAlertUrl(jsonObject.optString("alert_url", ""));
                stationProfile.setAlarmIntro(jsonObject.optString("alarm_intro", ""));
                stationProfile.setNextScreenUrl(jsonObject.optString("nxt_scrn_url", ""));

                stationProfile.setStationListUrl(jsonObject.optString("station_list_url", ""));
                stationProfile.setMenuOpen(jsonObject.optString("menu_open", ""));
                stationProfile.setAdWifiCheck(jsonObject.optString("ad_wifi_check", ""));
                stationProfile.setAnalyticsCode(jsonObject.optString("analytics_code", ""));
                // -1 marks a sample rate or channel count that the reply did not give.
                stationProfile.setSampleRate(jsonObject.optInt("sample_rate", -1));
                stationProfile.setChannelCount(jsonObject.optInt("channel_count", -1));
                stationProfile.setAlarmUrl(jsonObject.optString("alarm_url", ""));
                stationProfile.setGroupName(jsonObject.optString("group_name", ""));
                // Only the exact value 1 turns on the full menu.
                stationProfile.setFullMultistationMenu(jsonObject.optInt("ms_full_menu", 0) == 1);
                stationProfile.setCallSign(jsonObject.optString("call_sign", ""));
                stationProfile.setMultistationCallSign(jsonObject.optString("multi_master_call_sign", ""));
                stationProfile.setAdSync(jsonObject.optString("ad_sync", "0"));
                stationProfile.setAdSyncPoll(jsonObject.optLong("ad_sync_poll", 0));
                stationProfile.setAdSyncUrl(jsonObject.optString("ad_sync_url", ""));

                stationProfile.setBreakingNewsUrl(jsonObject.optString("breaking_audio_url", ""));
                stationProfile.setStreamAlertUrl(jsonObject.optString("stream_alert_url", ""));
                int rssHeadlines = jsonObject.optInt("rss_headlines", 0);
                // A missing or zero headline count means no limit, stored as Integer.MAX_VALUE.
                if (rssHeadlines == 0) {
                    rssHeadlines = Integer.MAX_VALUE;
                }
                stationProfile.setRssHeadlines(rssHeadlines);
                // Seconds are converted to milliseconds, e.g. 30 becomes 30000.
                long audioMessageDuration = jsonObject.optInt("audio_message_duration", 0) * 1000;
                stationProfile.setAudioMessageDuration(audioMessageDuration);

                // True fetches the playlist live; false relies on a "stream_urls" array saved in
                // the JSON from an earlier load.
                if (loadStreamUrls) {
                    String url = stationProfile.getStreamUrl();
                    if (StringUtils.isNotEmpty(url)) {
                        // The ".pls" test matches anywhere in the string, including the query
                        // part.
                        if (url.indexOf(".pls") != -1) {
                            List<String> streamUrls = this.parseStreamUrls(url, stationProfile.getStreamParameters());
                            stationProfile.addStreamUrls(streamUrls);
                        } else {
                            List<String> streamUrls = new ArrayList<String>();
                            streamUrls.add(url);
                            stationProfile.addStreamUrls(streamUrls);
                        }
                    }
                } else {
                    // If the array is absent, no stream URLs are added.
                    JSONArray array = jsonObject.optJSONArray("stream_urls");
                    if (array != null) {
                        List<String> streamUrls = new ArrayList<String>();
                        for (int i = 0; i < array.length(); i++) {
                            String url = array.getString(i);
                            streamUrls.add(url);
                        }
                        stationProfile.addStreamUrls(streamUrls);
                    }
                }

                // Reached only when no JSONException occurred above.
                stationProfile.setLoadComplete(true);

                // The helper may hand back a different profile object, and that object is the one
                // returned.
                stationProfile = (StationProfile) helper.prepareTestData(TestPoint.Parser.STATION_PROFILE_PARSER, stationProfile, data, loadStreamUrls, jsonObject);
                helper.test(TestPoint.Parser.STATION_PROFILE_PARSER, stationProfile, data, loadStreamUrls, jsonObject);

            } catch (JSONException e) {
                // Fields set before the failing call stay set, but load completion is not marked.
                e.printStackTrace();
            }
        }

        System.gc();
        return stationProfile;

    }

    /**
     * Splits params on '&' and then each pair on '='. Only pairs with exactly two parts, at least
     * one of them non-empty, are applied. "a=b=c" (three parts) and "a=" (one part after split
     * drops the trailing empty) are skipped, while "=b" is applied. Empty params leaves the URL
     * unchanged. params must not be null because of trim.
     */
    private String parseAndApplyStreamParams(String url, String params) {
        params = params.trim();
        if (params.startsWith("?")) {
            params = params.substring(1);
        }

        String[] paramList = params.split("&");
        for (String param : paramList) {
            String[] keyValue = param.split("=");
            if (keyValue.length == 2 && (StringUtils.isNotEmpty(keyValue[0]) || StringUtils.isNotEmpty(keyValue[1]))) {
                url = MirabexHttpUtils.replaceParameter(url, keyValue[0], keyValue[1]);
            }
        }

        return url;
    }

    private List<String> parseStreamUrls(String urlStr, String parameters) {

        List<String> streamUrls = new ArrayList<String>();
        BufferedReader reader = null;

        try {

            URL url = new URL(urlStr);
            // Reads with the platform default charset.
            reader = new BufferedReader(new InputStreamReader(url.openStream()));

            String line = null;

            while ((line = reader.readLine()) != null) {
                int totalSysmols = line.length();
                // Capping at the line length keeps substring from running past short lines such as
                // "[".
                totalSysmols = Math.min(4, totalSysmols);

                String part = line.substring(0, totalSysmols);
                // Playlist entries look like "FileN=<url>"
                if ("File".equalsIgnoreCase(part) && line.indexOf("=") > -1) {
                    int i = line.indexOf('=');
                    String streamUrl = line.substring(i + 1).trim();
                    streamUrl = this.parseAndApplyStreamParams(streamUrl, parameters);
                    streamUrls.add(streamUrl);
                }
            }

        } catch (Exception ex) {
            LogFactory.get().e(StationProfileParser.class, "Error in load .pls file", ex);
        } finally {
            try {
                // If opening failed, reader is still null, and whatever close throws is caught and
                // logged rather than propagated.
                reader.close();
            } catch (Exception ex) {
                LogFactory.get().e(StationProfileParser.class, "Error in playlist parsing", ex);
            }
        }

        return streamUrls;

    }

}
