/*
 * Holds every setting of one station as plain fields filled one by one through setters, plus the
 * raw stored text they came from. setJsonData only keeps that text and fills no field, so
 * restoring a profile means setting the text and the fields separately. getJsonData later merges
 * the two, with the fields taking precedence. The load flag from JsonStorable lives only in
 * memory.
 */
package com.mirabex.tunekast3.models;

import android.text.TextUtils;

import com.mirabex.tunekast3.utils.JsonStorable;
import com.axhive.logging.LogFactory;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The station's profile: its names, images, app version data, ad settings and the URLs of every
 * other request (navigation, page master, current master, slider, ticker RSS, breaking news,
 * pre-roll, station list, ad sync) plus the stream URLs. getJsonData writes the current values
 * under the keys StationProfileParser reads, the expanded stream URLs included, so a stored
 * profile is restored without fetching the .pls again.
 */
public class StationProfile implements JsonStorable {

    /**
     * The base that getJsonData builds on. It is returned unchanged when it cannot be parsed.
     */
    private String jsonData;
    /**
     * Never written to JSON, so it does not survive a store-and-restore cycle.
     */
    private boolean isLoadComplete;

    private String displayStationName;
    private String webSiteUrl;
    private String stationType;
    private String streamType;
    private String streamParameters;
    private String streamUrlSrc;
    /**
     * Unlike streamUrlSrc and streamUrls, this field gets no key in getJsonData, so changing it
     * does not change the stored text.
     */
    private String streamUrl;
    private String rssUrl;
    private String splashScreenUlr;
    private String splashScreenMd5;
    /**
     * Kept as text; nothing here checks that it is a number.
     */
    private String splashDuration;
    private String logoUrl;
    private String logoMd5;
    private String iconUrl;
    private String iconMd5;
    private String noCoverUrl;
    private String noCoverMd5;
    private String listBackgroundUrl;
    private String listBackgroundMd5;
    private String mainBackgroundUrl;
    private String mainBackgroundMd5;
    private String appVersion;
    private String appSharingUrl;
    private String appVersionUrl;
    private String appVersionCtrl;
    private String appVersionText;
    private String adPrerollVideoSiteId;
    private String adPrerollVideoPartnerId;
    private String adPrerollVideoParameters;
    private String adPrerollVideoWidth;
    private String adPrerollVideoHeight;
    /**
     * Written back as the raw long under "ad_pre_roll_video_restart", with no unit conversion,
     * unlike audioMessageDuration.
     */
    private long adPrerollVideoRestartInBackground;
    private int adInerstitialDelay;
    /**
     * Both skip flags are stored as the strings "1" and "0", not as JSON booleans, while
     * fullMultistationMenu is stored as the number 1 or 0.
     */
    private boolean adInerstitialSkip;
    private boolean adInerstitialBackgroundSkip;
    private String prerollAudioUrl;
    private boolean prerollVideoPrerollAudioEnabled;
    private String navigationControlUrl;
    private String navigationControlMd5;
    private String promoUrl;
    private String currentUrl;
    private String pageMasterUrl;
    private String hdLineUrl;
    private String sliderUrl;
    private String alertUrl;
    private String alarmIntro;
    private String nextScreenUrl;
    private String stationListUrl;
    private String menuOpen;
    private String adWifiCheck;
    private String analyticsCode;
    /**
     * sampleRate and channelCount are 0 until their setters run, and getJsonData then stores 0
     * rather than leaving the key out.
     */
    private int sampleRate;
    private int channelCount;
    private String alarmUrl;
    private String groupName;
    private boolean fullMultistationMenu;
    private String callSign;
    private String multistationCallSign;
    private String adSync;
    private long adSyncPoll;
    private String adSyncUrl;
    private String breakingNewsUrl;
    private String streamAlertUrl;
    private int rssHeadlines;
    /**
     * Held in milliseconds; getJsonData divides it by 1000 when writing.
     */
    private long audioMessageDuration;

    /**
     * The final stream URLs (a .pls expanded to its File entries), in playlist order.
     */
    private List<String> streamUrls = new ArrayList<String>();

    @Override
    public boolean getLoadComplete() {
        return isLoadComplete;
    }

    @Override
    public void setLoadComplete(boolean isLoadComplete) {
        this.isLoadComplete = isLoadComplete;
    }

    /**
     * Lays the current field values over the stored text (keys this class does not know are
     * kept) in the form StationProfileParser reads: the flags are written back as the numbers
     * or strings the parser tests, the audio message duration in seconds, and the stream URLs as
     * the "stream_urls" array read when the profile is parsed without loading stream URLs.
     */
    @Override
    public String getJsonData() {
        JSONObject json = null;
        try {
            // TextUtils.isEmpty covers both null and "", so a profile never given stored text
            // still produces a complete object. Otherwise the stored text is parsed, and malformed
            // text throws JSONException into the catch.
            json = TextUtils.isEmpty(jsonData) ? new JSONObject() : new JSONObject(jsonData);

            // org.json removes a key when put receives null. A field that is null here therefore
            // deletes its key instead of leaving the stored value behind.
            json.put("display_station_name", displayStationName);
            json.put("website_url", webSiteUrl);
            json.put("station_type", stationType);
            json.put("stream_type", streamType);
            json.put("stream_params", streamParameters);
            json.put("stream_src_url", streamUrlSrc);
            json.put("rss_url", rssUrl);
            json.put("splash_scrn_url", splashScreenUlr);
            json.put("splash_scrn_md5", splashScreenMd5);
            json.put("splash_duration", splashDuration);
            json.put("logo_url", logoUrl);
            json.put("logo_md5", logoMd5);
            json.put("icon_url", iconUrl);
            json.put("icon_md5", iconMd5);
            json.put("no_cover_url", noCoverUrl);
            json.put("no_cover_md5", noCoverMd5);
            json.put("list_bg_url", listBackgroundUrl);
            json.put("list_bg_md5", listBackgroundMd5);
            json.put("main_bg_url", mainBackgroundUrl);
            json.put("main_bg_md5", mainBackgroundMd5);
            json.put("app_ver", appVersion);
            json.put("app_sharing_url", appSharingUrl);
            json.put("app_ver_url", appVersionUrl);
            json.put("app_ver_ctrl", appVersionCtrl);
            json.put("app_ver_text", appVersionText);
            json.put("ad_pre_roll_video_site_id", adPrerollVideoSiteId);
            json.put("ad_pre_roll_video_partner_id", adPrerollVideoPartnerId);
            json.put("ad_pre_roll_video_parameters", adPrerollVideoParameters);
            json.put("ad_pre_roll_video_width", adPrerollVideoWidth);
            json.put("ad_pre_roll_video_height", adPrerollVideoHeight);
            json.put("ad_pre_roll_video_restart", adPrerollVideoRestartInBackground);
            json.put("ad_interstitial_delay", adInerstitialDelay);
            json.put("ad_interstitial_skip", adInerstitialSkip ? "1" : "0");
            json.put("ad_interstitial_bg_skip", adInerstitialBackgroundSkip ? "1" : "0");
            json.put("pre_roll_audio_url", prerollAudioUrl);
            json.put("pre_roll_video_pre_roll_audio", prerollVideoPrerollAudioEnabled ? 0 : 1);
            json.put("nav_cntrl_url", navigationControlUrl);
            json.put("nav_cntrl_md5", navigationControlMd5);
            json.put("promo_url", promoUrl);
            json.put("get_curr_url", currentUrl);
            json.put("page_url", pageMasterUrl);
            json.put("hdline_url", hdLineUrl);
            json.put("slider_url", sliderUrl);
            json.put("alert_url", alertUrl);
            json.put("alarm_intro", alarmIntro);
            json.put("nxt_scrn_url", nextScreenUrl);
            json.put("station_list_url", stationListUrl);
            json.put("menu_open", menuOpen);
            json.put("ad_wifi_check", adWifiCheck);
            json.put("analytics_code", analyticsCode);
            // Numeric keys are always present in the output, because an unset int or long writes
            // 0; only null strings make keys disappear.
            json.put("sample_rate", sampleRate);
            json.put("channel_count", channelCount);
            json.put("alarm_url", alarmUrl);
            json.put("group_name", groupName);
            // The boolean becomes 1 or 0 as a JSON number.
            json.put("ms_full_menu", fullMultistationMenu ? 1 : 0);
            json.put("call_sign", callSign);
            json.put("multi_master_call_sign", multistationCallSign);
            json.put("ad_sync", adSync);
            json.put("ad_sync_poll", adSyncPoll);
            json.put("ad_sync_url", adSyncUrl);
            json.put("breaking_audio_url", breakingNewsUrl);
            json.put("stream_alert_url", streamAlertUrl);
            json.put("rss_headlines", rssHeadlines);
            // Integer division truncates: 2500 ms is stored as 2, and anything under 1000 ms as 0,
            // so sub-second parts are lost on a round trip.
            json.put("audio_message_duration", audioMessageDuration / 1000);

            // A new array is built on every call and replaces any stored one, so URLs removed from
            // streamUrls do not linger. An empty list is stored as [].
            JSONArray urls = new JSONArray();
            for (String url : streamUrls) {
                urls.put(url);
            }
            json.put("stream_urls", urls);
        } catch (JSONException e) {
            LogFactory.get().e(StationProfile.class, "fail to get json", e);
            // Returns the unparsable stored text unchanged, or null if none was set, so none of
            // the current field values reach storage in that case.
            return jsonData;
        }
        return json.toString();
    }

    @Override
    public void setJsonData(String jsonData) {
        // Only stores the text and reads no field from it, so fields set before or after this call
        // still win when getJsonData runs.
        this.jsonData = jsonData;
    }

    /**
     * Appends to the URLs already held; the parser calls it once per parse.
     */
    public void addStreamUrls(List<String> urls) {
        // Appends rather than replaces: two calls with [a, b] leave [a, b, a, b]. A null argument
        // makes ArrayList.addAll throw NullPointerException.
        streamUrls.addAll(urls);
    }

    public List<String> getStreamUrls() {
        // Returns the live list, so a caller's edits change what getJsonData writes under
        // "stream_urls".
        return streamUrls;
    }

    public String getDisplayStationName() {
        return displayStationName;
    }

    public void setDisplayStationName(String displayStationName) {
        this.displayStationName = displayStationName;
    }

    public String getWebSiteUrl() {
        return webSiteUrl;
    }

    public void setWebSiteUrl(String webSiteUrl) {
        this.webSiteUrl = webSiteUrl;
    }

    public void setStationType(String stationType) {
        this.stationType = stationType;
    }

    public void setStreamType(String streamType) {
        this.streamType = streamType;
    }

    public String getStreamParameters() {
        return streamParameters;
    }

    public void setStreamParameters(String streamParameters) {
        this.streamParameters = streamParameters;
    }

    public String getStreamUrlSrc() {
        return streamUrlSrc;
    }

    public void setStreamUrlSrc(String streamUrlSrc) {
        this.streamUrlSrc = streamUrlSrc;
    }

    public String getStreamUrl() {
        return streamUrl;
    }

    public void setStreamUrl(String streamUrl) {
        this.streamUrl = streamUrl;
    }

    public String getRssUrl() {
        return rssUrl;
    }

    public void setRssUrl(String rssUrl) {
        this.rssUrl = rssUrl;
    }

    public String getSplashScreenUlr() {
        return splashScreenUlr;
    }

    public void setSplashScreenUlr(String splashScreenUlr) {
        this.splashScreenUlr = splashScreenUlr;
    }

    public String getSplashScreenMd5() {
        return splashScreenMd5;
    }

    public void setSplashScreenMd5(String splashScreenMd5) {
        this.splashScreenMd5 = splashScreenMd5;
    }

    public void setSplashDuration(String splashDuration) {
        this.splashDuration = splashDuration;
    }

    public String getLogoUrl() {
        return logoUrl;
    }

    public void setLogoUrl(String logoUrl) {
        this.logoUrl = logoUrl;
    }

    public String getLogoMd5() {
        return logoMd5;
    }

    public void setLogoMd5(String logoMd5) {
        this.logoMd5 = logoMd5;
    }

    public void setIconUrl(String iconUrl) {
        this.iconUrl = iconUrl;
    }

    public void setIconMd5(String iconMd5) {
        this.iconMd5 = iconMd5;
    }

    public String getNoCoverUrl() {
        return noCoverUrl;
    }

    public void setNoCoverUrl(String noCoverUrl) {
        this.noCoverUrl = noCoverUrl;
    }

    public String getNoCoverMd5() {
        return noCoverMd5;
    }

    public void setNoCoverMd5(String noCoverMd5) {
        this.noCoverMd5 = noCoverMd5;
    }

    public void setListBackgroundUrl(String listBackgroundUrl) {
        this.listBackgroundUrl = listBackgroundUrl;
    }

    public void setListBackgroundMd5(String listBackgroundMd5) {
        this.listBackgroundMd5 = listBackgroundMd5;
    }

    public void setMainBackgroundUrl(String mainBackgroundUrl) {
        this.mainBackgroundUrl = mainBackgroundUrl;
    }

    public void setMainBackgroundMd5(String mainBackgroundMd5) {
        this.mainBackgroundMd5 = mainBackgroundMd5;
    }

    public void setAppVersion(String appVersion) {
        this.appVersion = appVersion;
    }

    public String getAppSharingUrl() {
        return appSharingUrl;
    }

    public void setAppSharingUrl(String appSharingUrl) {
        this.appSharingUrl = appSharingUrl;
    }

    public void setAppVersionUrl(String appVersionUrl) {
        this.appVersionUrl = appVersionUrl;
    }

    public void setAppVersionCtrl(String appVersionCtrl) {
        this.appVersionCtrl = appVersionCtrl;
    }

    public void setAppVersionText(String appVersionText) {
        this.appVersionText = appVersionText;
    }

    public String getAdPrerollVideoSiteId() {
        return adPrerollVideoSiteId;
    }

    public void setAdPrerollVideoSiteId(String adPrerollVideoSiteId) {
        this.adPrerollVideoSiteId = adPrerollVideoSiteId;
    }

    public String getAdPrerollVideoPartnerId() {
        return adPrerollVideoPartnerId;
    }

    public void setAdPrerollVideoPartnerId(String adPrerollVideoPartnerId) {
        this.adPrerollVideoPartnerId = adPrerollVideoPartnerId;
    }

    public String getAdPrerollVideoParameters() {
        return adPrerollVideoParameters;
    }

    public void setAdPrerollVideoParameters(String adPrerollVideoParameters) {
        this.adPrerollVideoParameters = adPrerollVideoParameters;
    }

    public void setAdPrerollVideoWidth(String adPrerollVideoWidth) {
        this.adPrerollVideoWidth = adPrerollVideoWidth;
    }

    public void setAdPrerollVideoHeight(String adPrerollVideoHeight) {
        this.adPrerollVideoHeight = adPrerollVideoHeight;
    }

    public long getAdPrerollVideoRestartInBackground() {
        return adPrerollVideoRestartInBackground;
    }

    public void setAdPrerollVideoRestartInBackground(long adPrerollVideoRestartInBackground) {
        this.adPrerollVideoRestartInBackground = adPrerollVideoRestartInBackground;
    }

    public void setAdInerstitialDelay(int adInerstitialDelay) {
        this.adInerstitialDelay = adInerstitialDelay;
    }

    public void setAdInerstitialSkip(boolean adInerstitialSkip) {
        this.adInerstitialSkip = adInerstitialSkip;
    }

    public void setAdInerstitialBackgroundSkip(boolean adInerstitialBackgroundSkip) {
        this.adInerstitialBackgroundSkip = adInerstitialBackgroundSkip;
    }

    public String getPrerollAudioUrl() {
        return prerollAudioUrl;
    }

    public void setPrerollAudioUrl(String prerollAudioUrl) {
        this.prerollAudioUrl = prerollAudioUrl;
    }

    public void setPrerollVideoPrerollAudioEnabled(boolean prerollVideoPrerollAudioEnabled) {
        this.prerollVideoPrerollAudioEnabled = prerollVideoPrerollAudioEnabled;
    }

    public String getNavigationControlUrl() {
        return navigationControlUrl;
    }

    public void setNavigationControlUrl(String navigationControlUrl) {
        this.navigationControlUrl = navigationControlUrl;
    }

    public void setNavigationControlMd5(String navigationControlMd5) {
        this.navigationControlMd5 = navigationControlMd5;
    }

    public void setPromoUrl(String promoUrl) {
        this.promoUrl = promoUrl;
    }

    public String getCurrentUrl() {
        return currentUrl;
    }

    public void setCurrentUrl(String currentUrl) {
        this.currentUrl = currentUrl;
    }

    public String getPageMasterUrl() {
        return pageMasterUrl;
    }

    public void setPageMasterUrl(String pageMasterUrl) {
        this.pageMasterUrl = pageMasterUrl;
    }

    public void setHdLineUrl(String hdLineUrl) {
        this.hdLineUrl = hdLineUrl;
    }

    public void setSliderUrl(String sliderUrl) {
        this.sliderUrl = sliderUrl;
    }

    public void setAlertUrl(String alertUrl) {
        this.alertUrl = alertUrl;
    }

    public String getAlarmIntro() {
        return alarmIntro;
    }

    public void setAlarmIntro(String alarmIntro) {
        this.alarmIntro = alarmIntro;
    }

    public void setNextScreenUrl(String nextScreenUrl) {
        this.nextScreenUrl = nextScreenUrl;
    }

    public String getStationListUrl() {
        return stationListUrl;
    }

    public void setStationListUrl(String stationListUrl) {
        this.stationListUrl = stationListUrl;
    }

    public void setMenuOpen(String menuOpen) {
        this.menuOpen = menuOpen;
    }

    public void setAdWifiCheck(String adWifiCheck) {
        this.adWifiCheck = adWifiCheck;
    }

    public void setAnalyticsCode(String analyticsCode) {
        this.analyticsCode = analyticsCode;
    }

    public int getSampleRate() {
        return sampleRate;
    }

    public void setSampleRate(int sampleRate) {
        this.sampleRate = sampleRate;
    }

    public int getChannelCount() {
        return channelCount;
    }

    public void setChannelCount(int channelCount) {
        this.channelCount = channelCount;
    }

    public String getAlarmUrl() {
        return alarmUrl;
    }

    public void setAlarmUrl(String alarmUrl) {
        this.alarmUrl = alarmUrl;
    }

    public void setGroupName(String groupName) {
        this.groupName = groupName;
    }

    public void setFullMultistationMenu(boolean fullMultistationMenu) {
        this.fullMultistationMenu = fullMultistationMenu;
    }

    public String getCallSign() {
        return callSign;
    }

    public void setCallSign(String callSign) {
        this.callSign = callSign;
    }

    public String getMultistationCallSign() {
        return multistationCallSign;
    }

    public void setMultistationCallSign(String multistationCallSign) {
        this.multistationCallSign = multistationCallSign;
    }

    public String getAdSync() {
        return adSync;
    }

    public void setAdSync(String adSync) {
        this.adSync = adSync;
    }

    public long getAdSyncPoll() {
        return adSyncPoll;
    }

    public void setAdSyncPoll(long adSyncPoll) {
        this.adSyncPoll = adSyncPoll;
    }

    public String getAdSyncUrl() {
        return adSyncUrl;
    }

    public void setAdSyncUrl(String adSyncUrl) {
        this.adSyncUrl = adSyncUrl;
    }

    public String getBreakingNewsUrl() {
        return breakingNewsUrl;
    }

    public void setBreakingNewsUrl(String breakingNewsUrl) {
        this.breakingNewsUrl = breakingNewsUrl;
    }

    public String getStreamAlertUrl() {
        return streamAlertUrl;
    }

    public void setStreamAlertUrl(String streamAlertUrl) {
        this.streamAlertUrl = streamAlertUrl;
    }

    public int getRssHeadlines() {
        return rssHeadlines;
    }

    public void setRssHeadlines(int rssHeadlines) {
        this.rssHeadlines = rssHeadlines;
    }

    public void setAudioMessageDuration(long audioMessageDuration) {
        this.audioMessageDuration = audioMessageDuration;
    }

}
