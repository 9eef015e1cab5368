/*
 * Builds request URLs for a radio-station backend, fetches and parses the responses, and delivers
 * them to callbacks; it also converts files to and from Base64 and uploads a recorded audio clip
 * as a multipart form. Most public getters decorate a URL with setCommonDynamicParameters, and the
 * station-profile calls also apply setCommonStaticParameters first. Both rely on replaceParameter,
 * which drops any earlier value of a key and appends the new one, before the URL goes to getData.
 * getData runs on a new thread, reads the body or test data, parses it with the ParserFactory
 * parser for the requested class, and reports onReady, onTimeout or onError through the
 * HandlerWrapper when one is given. The instance caches carrier, network, session and device
 * identifiers in fields, and holds a one-shot flag that adds multi_station to only the next
 * decorated request.
 */
package com.mirabex.tunekast3.utils;

import android.content.Context;
import android.content.SharedPreferences;
import android.net.Uri;
import android.preference.PreferenceManager;
import android.telephony.TelephonyManager;
import android.text.TextUtils;
import android.util.Base64;
import android.util.Base64InputStream;
import android.util.Base64OutputStream;
import android.util.DisplayMetrics;

import com.mirabex.media.MediaServiceAccessor;
import com.mirabex.media.MediaServiceFacade;
import com.mirabex.tunekast3.location.LocationProvider;
import com.mirabex.tunekast3.models.AdCellMaster;
import com.mirabex.tunekast3.models.AdSyncData;
import com.mirabex.tunekast3.models.BreakingNews;
import com.mirabex.tunekast3.models.CommonCellMaster;
import com.mirabex.tunekast3.models.CurrentMaster;
import com.mirabex.tunekast3.models.GeoIpInfo;
import com.mirabex.tunekast3.models.Lyrics;
import com.mirabex.tunekast3.models.MultistationMaster;
import com.mirabex.tunekast3.models.NavigationControl;
import com.mirabex.tunekast3.models.PageMaster;
import com.mirabex.tunekast3.models.Playlist;
import com.mirabex.tunekast3.models.Podcast;
import com.mirabex.tunekast3.models.PodcastEpisode;
import com.mirabex.tunekast3.models.PrerollAudio;
import com.mirabex.tunekast3.models.RssChannel;
import com.mirabex.tunekast3.models.Schedule;
import com.mirabex.tunekast3.models.SliderMaster;
import com.mirabex.tunekast3.models.SongInfo;
import com.mirabex.tunekast3.models.StationProfile;
import com.mirabex.tunekast3.models.TextStation;
import com.mirabex.tunekast3.models.Ticker;
import com.mirabex.tunekast3.models.UserInfo;
import com.mirabex.tunekast3.models.WeatherAudio;
import com.mirabex.tunekast3.models.WebViewCellMaster;
import com.mirabex.tunekast3.models.YoutubeChannel;
import com.mirabex.tunekast3.modules.AdIdProviderHelper;
import com.mirabex.tunekast3.modules.TestingHelper;
import com.mirabex.tunekast3.parsers.Parser;
import com.mirabex.tunekast3.parsers.ParserFactory;
import com.mirabex.tunekast3.parsers.RssChannelParser;
import com.mirabex.tunekast3.parsers.UploadAudioResultParser;
import com.axhive.logging.LogFactory;
import com.axhive.utils.StringUtils;
import com.google.inject.Inject;
import com.google.inject.Singleton;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLEncoder;
import java.nio.charset.Charset;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;
import java.util.Random;
import java.util.UUID;

import org.apache.http.entity.mime.MultipartEntity;
import org.apache.http.entity.mime.content.StringBody;

/**
 * One instance per injector, so the cached identifiers, the session id and the multistation flag
 * are shared by every caller that injects this class.
 */
@Singleton
public class MirabexHttpUtils {
    /**
     * Query-string keys used with replaceParameter and as multipart part names. The string values
     * are the literal names sent on the wire, so changing one changes what every request carries.
     */
    public static final String STATION_ID_PARAMETR = "sid";
    public static final String STATION_GROUP_PARAMETR = "sgrpid";
    public static final String SCREEN_PARAMETR = "scrn";
    public static final String DEVICE_ID_PARAMENT = "did";
    public static final String UNIQUE_ID_PARAMETR = "uid";
    public static final String APP_VER_PARAMETR = "app_ver";
    public static final String LATITUDE_PARAMETR = "lat";
    public static final String LONGTITUDE_PARAMETR = "lon";
    public static final String LANGUAGE_PARAMETR = "lang";
    public static final String CARRIER_WIRELESS_PARAMETR = "car";

    /**
     * Keys for the mobile network fields filled by getMCCValue, getMNCValue and getMisoccValue,
     * plus the session id from getSessValue.
     */
    public static final String MOBILE_COUNTRY_CODE_PARAMETR = "mcc";
    public static final String MOBILE_NETWORK_CODE_PARAMETR = "mnc";
    public static final String MOBILE_NETWORK_ISO_PARAMETR = "misocc";
    public static final String SESSTION_ID_PARAMETR = "sess";
    public static final String RADIO_PARAMETR = "radio";
    /**
     * The lts value is Unix time in whole seconds, set by setCommonDynamicParameters or passed in
     * by getLocalSchedule.
     */
    public static final String LOCAL_TIME_PARAMETR = "lts";
    public static final String ORDER_BY_PARAMETR = "order_by";
    public static final String STREAM_META = "stream_meta";

    /**
     * Timeouts in milliseconds: 25 s to connect and 40 s to read. getData, downloadString and
     * getUrlStream apply them to the first connection they open.
     */
    private static final int CONNECTION_TIMEOUT = 25 * 1000;
    private static final int READ_TIMEOUT = 40 * 1000;
    /**
     * Station-profile endpoint used when FEATURE_USE_DEV1_STATION is enabled and no
     * customStationProfileUrl is configured.
     */
    private static final String STATION_PROFILE_DEV1_URL = "http://dev1.radiohub.example/ws/getStationPrflMaster.php";

    /**
     * Fallback station-profile endpoint when neither a custom URL nor the dev1 feature applies.
     * UPLOAD_AUDIO_URL is likewise the fallback when customUploadAudioUrl is empty.
     */
    private static final String DEFAULT_STATION_PROFILE_URL = "https://ws.radiohub.example/ws/getStationPrflMaster.php";
    private static final String UPLOAD_AUDIO_URL = "https://radioadmin.radiohub.example/ws/setAudioMessageMaster.php";

    /**
     * Guice injects these fields after the constructor returns, so none of them may be used inside
     * the constructor.
     */
    @Inject
    private ParserFactory parserFactory;

    @Inject
    private Config config;

    @Inject
    private LocationProvider locationProvider;

    @Inject
    private TestingHelper testingHelper;

    /**
     * Lazily filled identifiers. Each getter treats null or an empty string as not yet computed,
     * so a value that resolves to empty is looked up again on every call.
     */
    private String car;
    private String mcc;
    private String mnc;
    private String misocc;
    private String sess;
    private String uid;

    @Inject
    private AdIdProviderHelper adIdProviderHelper;


    private Context context;

    MediaServiceAccessor mediaServiceAccessor;

    @Inject
    private MediaServiceFacade mediaServiceFacade;

    /**
     * One-shot flag: the next decorated URL or multipart entity gets multi_station and clears it.
     * setFirstRequestForMultistation(true) re-arms it.
     */
    private boolean isFirstRequestForMultistation = true;
    private boolean needAddAdIdToRequest = false;

    /**
     * Cache for the "store" config property. It stays null, and is re-read on each call, while the
     * property itself is null.
     */
    private String store = null;

    /**
     * Pass true to make the next setCommonDynamicParameters call add multi_station again.
     */
    public void setFirstRequestForMultistation(boolean firstRequestForMultistation) {
        isFirstRequestForMultistation = firstRequestForMultistation;
    }

    public void setFirstRequestForAdId(boolean firstRequestForAdId) {
        needAddAdIdToRequest= firstRequestForAdId;
    }

    /**
     * Guice calls this constructor with the Context. The field injections listed above happen only
     * after it returns.
     */
    @Inject
    public MirabexHttpUtils(Context context) {
        this.context = context;
    }

    /**
     * Typical fetch: stamp the per-request parameters onto the URL, then let getData load and
     * parse it on a worker thread and report through the callback.
     */
    public void getCurrentMaster(String currentMastedUrl, final HandlerWrapper handlerWrapper, final DataCallback<CurrentMaster> currentMasterDataCallback) {
        getData(setCommonDynamicParameters(currentMastedUrl), CurrentMaster.class, handlerWrapper, currentMasterDataCallback);
    }


    /**
     * Unlike most getters, the ad-sync URL is fetched exactly as given, with no common parameters
     * added.
     */
    public void getAdSync(String adsUrl, final HandlerWrapper handlerWrapper, final DataCallback<AdSyncData> pageMasterDataCallback){
        getData(adsUrl, AdSyncData.class, handlerWrapper, pageMasterDataCallback);
    }

    public void getPageMaster(String pageMasterUrl, final HandlerWrapper handlerWrapper, final DataCallback<PageMaster> pageMasterDataCallback) {
        getData(setCommonDynamicParameters(pageMasterUrl), PageMaster.class, handlerWrapper, pageMasterDataCallback);
    }

    public void getBreakingNews(String breakingNewsUrl, final HandlerWrapper handlerWrapper, final DataCallback<BreakingNews> breakingNewsDataCallback) {
        getData(setCommonDynamicParameters(breakingNewsUrl), BreakingNews.class, handlerWrapper, breakingNewsDataCallback);
    }

    /**
     * The weather-audio URL is also used as given, without common parameters.
     */
    public void getWratherAudio(String wratherAudioUrl, final HandlerWrapper handlerWrapper, final DataCallback<WeatherAudio> weatherAudioDataCallback){
        getData(wratherAudioUrl, WeatherAudio.class, handlerWrapper, weatherAudioDataCallback);
    }

    public void getSliderMaster(String sliderMasterUrl, final HandlerWrapper handlerWrapper, final DataCallback<SliderMaster> dataCallback){
        getData(setCommonDynamicParameters(sliderMasterUrl), SliderMaster.class, handlerWrapper, dataCallback);
    }

    public void getLyrics(String lyricsUrl, final HandlerWrapper handlerWrapper, final DataCallback<Lyrics> dataCallback){
        getData(setCommonDynamicParameters(lyricsUrl), Lyrics.class, handlerWrapper, dataCallback);
    }

    public void getSchedule(String scheduleUrl, final HandlerWrapper handlerWrapper, final DataCallback<Schedule> dataCallback){
        getData(setCommonDynamicParameters(scheduleUrl), Schedule.class, handlerWrapper, dataCallback);
    }

    public void getMultistations(String multistationsUrl, final HandlerWrapper handlerWrapper, final DataCallback<MultistationMaster> multistationMasterDataCallback){
        getData(setCommonDynamicParameters(multistationsUrl), MultistationMaster.class, handlerWrapper, multistationMasterDataCallback);
    }


    /**
     * Same request as getMultistations but with data=md5. Because replaceParameter drops an
     * existing data value, any data setting already in the URL is replaced.
     */
    public void getMultistationsMD5(String multistationsUrl, final HandlerWrapper handlerWrapper, final DataCallback<MultistationMaster> multistationMasterDataCallback){
        getData(replaceParameter(setCommonDynamicParameters(multistationsUrl), "data", "md5"), MultistationMaster.class, handlerWrapper, multistationMasterDataCallback);
    }

    public void getPrerollAudio(String audioUrl, final HandlerWrapper handlerWrapper, final DataCallback<PrerollAudio> prerollAudioDataCallback){
        getData(setCommonDynamicParameters(audioUrl), PrerollAudio.class, handlerWrapper, prerollAudioDataCallback);
    }



    /**
     * The common parameters come first, so the explicit lon, lat and lts arguments then replace
     * the device location and current time they set. The argument values are appended without URL
     * encoding.
     */
    public void getLocalSchedule(String scheduleUrl, String lon, String lat, String lts, final HandlerWrapper handlerWrapper, final DataCallback<Schedule> dataCallback){
        String localScheduleUrl = replaceParameter(setCommonDynamicParameters(scheduleUrl), LONGTITUDE_PARAMETR, lon);
        localScheduleUrl = MirabexHttpUtils.replaceParameter(localScheduleUrl, LATITUDE_PARAMETR, lat);
        localScheduleUrl = MirabexHttpUtils.replaceParameter(localScheduleUrl, LOCAL_TIME_PARAMETR, lts);
        // sel=localTime is added last, replacing any sel already present in the stored URL.
        localScheduleUrl = MirabexHttpUtils.replaceParameter(localScheduleUrl, "sel", "localTime");

        LogFactory.get().i(MirabexHttpUtils.class, "local schedule = " +localScheduleUrl);

        getData(localScheduleUrl, Schedule.class, handlerWrapper, dataCallback);
    }

    public void getLocalMultistations(String multistationsUrl, String lon, String lat, final HandlerWrapper handlerWrapper, final DataCallback<MultistationMaster> multistationMasterDataCallback){
        String localMultistationUrl = replaceParameter(setCommonDynamicParameters(multistationsUrl), LONGTITUDE_PARAMETR, lon);
        localMultistationUrl = MirabexHttpUtils.replaceParameter(localMultistationUrl, LATITUDE_PARAMETR, lat);
        // order_by=dist is appended after the caller's coordinates replace the device location.
        localMultistationUrl = MirabexHttpUtils.replaceParameter(localMultistationUrl, ORDER_BY_PARAMETR, "dist");

        LogFactory.get().i(MirabexHttpUtils.class, "local multistation url = " +localMultistationUrl);

        getData(localMultistationUrl, MultistationMaster.class, handlerWrapper, multistationMasterDataCallback);
    }

    /**
     * Reads the "store" property once and keeps it. A null result is not cached, and
     * replaceParameter then leaves the URL without a store parameter.
     */
    private String getStore(){
        if (store == null){
            store = config.getProperty("store");
        }
        return store;

    }

    private String getCustomStationProfileUrl(){
        return config.getProperty("customStationProfileUrl");
    }


    /**
     * Picks the base URL in this order: the value saved under SHARED_GET_STATION_PROFILE_URL; else
     * customStationProfileUrl; else the dev1 URL when that test feature is on; else the default.
     * It then stamps store, the static parameters and the dynamic parameters, and returns the URL
     * without fetching it.
     */
    public String getLastStationProfileUrl(){
        String url = PreferenceManager.getDefaultSharedPreferences(context).getString("SHARED_GET_STATION_PROFILE_URL", "");
        if(TextUtils.isEmpty(url)){
            //First run or some bag, change default url
            if (StringUtils.isNotEmpty(getCustomStationProfileUrl())){
                url = getCustomStationProfileUrl();
            }else if (testingHelper.isEnabled(TestingHelper.FEATURE_USE_DEV1_STATION)) {
                url = STATION_PROFILE_DEV1_URL;
            }else{
                url = DEFAULT_STATION_PROFILE_URL;
            }
        }

        url = replaceParameter(url, "store", getStore());

        // Static parameters go before dynamic ones. The dynamic pass then re-sets build_number,
        // lat and lon, and replaceParameter keeps one copy of each.
        url = setCommonStaticParameters(url);
        return setCommonDynamicParameters(url);
    }

    /**
     * Precedence here differs from getLastStationProfileUrl: no saved preference is consulted, and
     * a non-empty custom URL overrides the dev1 test feature because it is checked last.
     */
    public void getStationProfile(final HandlerWrapper handlerWrapper, final DataCallback<StationProfile> stationProfileDataCallback) {
        String url;
        if (testingHelper.isEnabled(TestingHelper.FEATURE_USE_DEV1_STATION)) {
            url = STATION_PROFILE_DEV1_URL;
        }else{
            url = DEFAULT_STATION_PROFILE_URL;
        }

        if (StringUtils.isNotEmpty(getCustomStationProfileUrl())){
            url = getCustomStationProfileUrl();
        }

        url = replaceParameter(url, "store", getStore());

        url = setCommonStaticParameters(url);
        url = setCommonDynamicParameters(url);

        getData(url, StationProfile.class, handlerWrapper, stationProfileDataCallback);
    }

    /**
     * Uses the caller's URL as the base but decorates it the same way as getStationProfile.
     */
    public void getStationProfileNoInitMaster(String url, final HandlerWrapper handlerWrapper, final DataCallback<StationProfile> stationProfileDataCallback) {

        url = replaceParameter(url, "store", getStore());

        url = setCommonStaticParameters(url);
        url = setCommonDynamicParameters(url);

        getData(url, StationProfile.class, handlerWrapper, stationProfileDataCallback);
    }

    public void getNavigationControlUrl(String ncUrl, final HandlerWrapper handlerWrapper, final DataCallback<NavigationControl> navigationControlDataCallback){
        getData(setCommonDynamicParameters(ncUrl), NavigationControl.class, handlerWrapper, navigationControlDataCallback);
    }

    /**
     * Starts its own thread instead of using getData. The ticker parser receives the raw URL and
     * the headline limit, and there is no onError or onTimeout path: only onReady is ever called.
     * Without a handler, the callback runs on the worker thread.
     */
    public void getTicker(final String url, final HandlerWrapper handlerWrapper, final DataCallback<Ticker> dataCallback, final int rssHeadlines){
        Runnable runnable =  new Runnable() {
            @Override
            public void run() {
                final Ticker ticker = parserFactory.<Ticker>getParserWithParams(Ticker.class).parseWithParams(url, rssHeadlines);
                if (handlerWrapper != null){
                    handlerWrapper.post(new Runnable() {
                        @Override
                        public void run() {
                            dataCallback.onReady(ticker);
                        }
                    });
                } else {
                    dataCallback.onReady(ticker);
                }
            }
        };
        new Thread(runnable).start();
    }

    /**
     * Opens the feed with getUrlStream, parses up to rssHeadlines items into a new RssChannel, and
     * closes the stream. It returns null when the connection could not be opened.
     */
    private RssChannel internalGetRssChannel(String rssUrl, int rssHeadlines) {
        final InputStream inputStream = getUrlStream(rssUrl);
        RssChannel rssChannel = null;
        if (inputStream != null) {
            RssChannelParser rssChannelParser = new RssChannelParser();
            rssChannel = new RssChannel();
            rssChannelParser.parserChannelFromStream(inputStream, rssUrl, rssChannel, rssHeadlines);

            try {
                inputStream.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        } else {
            LogFactory.get().e(MirabexHttpUtils.class, "GetRssChannel: stream is null, url=" + rssUrl);
        }
        return rssChannel;
    }

    /**
     * Fetches a single feed on a new thread and always posts onReady through handlerWrapper, with
     * null when the stream could not be opened. handlerWrapper must therefore be non-null.
     */
    public void getRssChannel(final String rssUrl, final HandlerWrapper handlerWrapper, final DataCallback<RssChannel> dataCallback, final int rssHeadlines) {
        Runnable runnable = new Runnable() {
            @Override
            public void run() {
                final RssChannel rssChannel = internalGetRssChannel(rssUrl, rssHeadlines);

                if (rssChannel != null) {
                    handlerWrapper.post(new Runnable() {
                        @Override
                        public void run() {
                            dataCallback.onReady(rssChannel);
                        }
                    });

                } else {
                    handlerWrapper.post(new Runnable() {
                        @Override
                        public void run() {
                            dataCallback.onReady(rssChannel);
                        }
                    });
                }
            }
        };

        new Thread(runnable).start();
    }

    /**
     * Fetches each feed in array order on one worker thread and concatenates their items into a
     * single channel. Null or empty URLs and feeds that fail are skipped.
     */
    public void getRssFromChannels(final String[] rssUrls, final HandlerWrapper handlerWrapper, final DataCallback<RssChannel> dataCallback, final int rssHeadlines){

        Runnable runnable = new Runnable() {
            @Override
            public void run() {

                // The result is never null. If every URL fails, or rssUrls is null, the callback
                // gets a channel with no items.
                final RssChannel resultChannel = new RssChannel();

                if (rssUrls != null) {

                    for (String rssUrl : rssUrls) {
                        if (!TextUtils.isEmpty(rssUrl)) {
                            RssChannel rssChannel = internalGetRssChannel(rssUrl, rssHeadlines);
                            if (rssChannel != null) {
                                // Items keep per-feed order. For example, feeds A with 2 items and
                                // B with 3 give A1, A2, B1, B2, B3. Each feed is capped separately
                                // by rssHeadlines.
                                resultChannel.getItems().addAll(rssChannel.getItems());
                            }
                        }
                    }
                }

                    // handlerWrapper must be non-null here as well, since the result is always
                    // posted.
                    handlerWrapper.post(new Runnable() {
                        @Override
                        public void run() {
                            dataCallback.onReady(resultChannel);
                        }
                    });

            }
        };

        new Thread(runnable).start();
    }

    public void getPlaylist(String playlistUrl, final HandlerWrapper handler, final DataCallback<Playlist> playlistCallback) {
        getData(setCommonDynamicParameters(playlistUrl), Playlist.class, handler, playlistCallback);
    }

    public void getCommonCells(String commonCellUrl, final HandlerWrapper handler, final DataCallback<CommonCellMaster> commonCellMasterDataCallback) {
        getData(setCommonDynamicParameters(commonCellUrl), CommonCellMaster.class, handler, commonCellMasterDataCallback);
    }

    public void getWebViewCells(String webViewCellUrl, final HandlerWrapper handler, final DataCallback<WebViewCellMaster> webViewCellMasterDataCallback) {
        getData(setCommonDynamicParameters(webViewCellUrl), WebViewCellMaster.class, handler, webViewCellMasterDataCallback);
    }

    public void getAdItemsCells(String adItemsUrl, final HandlerWrapper handler, final DataCallback<AdCellMaster> adCellMasterDataCallback) {
        getData(setCommonDynamicParameters(adItemsUrl), AdCellMaster.class, handler, adCellMasterDataCallback);
    }

    public void getSongInfo(String songInfoUrl, final HandlerWrapper handler, final DataCallback<SongInfo> songInfoDataCallback) {
        getData(setCommonDynamicParameters(songInfoUrl), SongInfo.class, handler, songInfoDataCallback);
    }

    //podcasts
    public void getPodcast(String podcastUrl, final HandlerWrapper handler, final DataCallback<Podcast> podcastDataCallback){
        getData(setCommonDynamicParameters(podcastUrl), Podcast.class, handler, podcastDataCallback);
    }

    public void getPodcastEpisodes(String episodesUrl, final HandlerWrapper handler, final DataCallback<PodcastEpisode> podcastEpisodeDataCallback){
        getData(setCommonDynamicParameters(episodesUrl), PodcastEpisode.class, handler, podcastEpisodeDataCallback);
    }

    public void getYoutubeChannel(String url, final HandlerWrapper handler, final DataCallback<YoutubeChannel> youtubeChannelDataCallback){
        getData(url, YoutubeChannel.class, handler, youtubeChannelDataCallback);
    }


    /**
     * Adds msg and c_datetime as URL-encoded values, and email exactly as given, then sends the
     * request through getData like any other fetch.
     */
    public void sendText(String textUrl,String message, String email, final HandlerWrapper handler, final DataCallback<TextStation> textStationDataCallback) {
        String url = replaceParameter(setCommonDynamicParameters(textUrl), "msg", encodeParameter(message));
        // Local device time in the pattern yyyy-MM-dd HH:mm:ss. Locale.US keeps the digits ASCII
        // whatever the device locale.
        SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US);
        String data = dateFormat.format(new Date());
        url = replaceParameter(url, "c_datetime", encodeParameter(data));
        url =replaceParameter(url, "email", email);

        getData(url, TextStation.class, handler, textStationDataCallback);
    }

    // Drops any existing value of the parameter and appends the new one
    public static String replaceParameter(String url, String paramName, String paramValue) {
        if (url != null && StringUtils.isNotEmpty(paramName) && paramValue != null) {
            String resultUrl = url;
            if (!resultUrl.contains("?")) {
                resultUrl += "?";
            }

            String paramNameEquals = paramName + "=";
            // Plain substring search for "name=", so it finds the first occurrence anywhere in the
            // URL. Only that one occurrence is removed.
            int paramIndex = url.indexOf(paramNameEquals);
            if (paramIndex > -1) {
                // The cut runs from the key through its trailing '&', which removes the separator
                // as well. When no '&' follows, everything from the key to the end of the URL is
                // dropped.
                int endParam = url.indexOf("&", paramIndex);
                if (endParam == -1) {
                    resultUrl = resultUrl.substring(0, paramIndex);
                } else {
                    resultUrl = resultUrl.substring(0, paramIndex) + resultUrl.substring(endParam + 1);
                }
            }

            resultUrl += "&" + paramName + "=" + paramValue;
            return resultUrl;
        }
        return url;
    }

    /**
     * Synchronous GET that returns the whole body as a string, or null after any failure. The
     * failure is logged rather than thrown, so callers must check for null and must not run this
     * on the main thread.
     */
    public static String downloadString(String url) {
        InputStream in = null;
        String result = null;
        try {
            URL urlToRequest = new URL(url);
            HttpURLConnection urlConnection = (HttpURLConnection) urlToRequest.openConnection();
            urlConnection.setConnectTimeout(CONNECTION_TIMEOUT);
            urlConnection.setReadTimeout(READ_TIMEOUT);

            int responseCode = urlConnection.getResponseCode();

            // Follows a single 301 or 302 hop to the Location header. A second redirect is not
            // followed.
            if (responseCode == 301 || responseCode == 302) {
                String alternateUrl = urlConnection.getHeaderField("location");
                url = alternateUrl;
                urlConnection = (HttpURLConnection) new URL(url).openConnection();
            }

            in = urlConnection.getInputStream();

            try {
                // Decodes with the platform default charset.
                InputStreamReader reader = new InputStreamReader(in);
                try {
                    StringBuilder sb = new StringBuilder();
                    char[] buffer = new char[1024];
                    int charsRead;
                    while ((charsRead = reader.read(buffer)) != -1) {
                        sb.append(buffer, 0, charsRead);
                    }
                    result = sb.toString();
                } finally {
                    reader.close();
                }
            } finally {
                in.close();
            }
        } catch (SocketTimeoutException se) {
            LogFactory.get().e(MirabexHttpUtils.class, "download string: Timeout", se);
        } catch (Exception e) {
            LogFactory.get().e(MirabexHttpUtils.class, "download string: Error", e);
        }
        return result;
    }

    /**
     * Returns the open response stream, or null on any failure. The caller owns the stream and
     * must close it, as internalGetRssChannel does. Only one 301 or 302 redirect is followed.
     */
    public static InputStream getUrlStream(String rssUrl) {
        InputStream result = null;

        try {

            URL urlToRequest = new URL(rssUrl);

            HttpURLConnection urlConnection = (HttpURLConnection) urlToRequest.openConnection();
            urlConnection.setConnectTimeout(CONNECTION_TIMEOUT);
            urlConnection.setReadTimeout(READ_TIMEOUT);

            int responseCode = urlConnection.getResponseCode();

            if (responseCode == 301 || responseCode == 302) {
                String alternateUrl = urlConnection.getHeaderField("location");
                rssUrl = alternateUrl;
                urlConnection = (HttpURLConnection) new URL(rssUrl).openConnection();
            }

            result = urlConnection.getInputStream();

        }catch(SocketTimeoutException e) {
            LogFactory.get().e(MirabexHttpUtils.class, "Get url stream: Timeout", e);
        } catch (Exception ex) {
            LogFactory.get().e(MirabexHttpUtils.class, "Get url stream: Error", ex);
        }
        return result;
    }

    /**
     * Core loader. Each call starts one new thread, reads the full body, parses it with the parser
     * registered for dataClass, and delivers exactly one of onReady, onTimeout or onError. With a
     * null handlerWrapper, callbacks run on the loader thread itself.
     */
    private <T> void getData(final String url, final Class<T> dataClass, final HandlerWrapper handlerWrapper, final DataCallback<T> dataCallback) {

        Runnable runnable = new Runnable() {
            @Override
            public void run() {
                try {
                    StringBuilder stringBuilder = new StringBuilder();
                    // Test URIs never touch the network. The integer "point" query value selects
                    // which prepared test data fills the builder.
                    if (testingHelper.isTestUri(url)) {
                        LogFactory.get().i(MirabexHttpUtils.class, "Use internalTest url = " + url);
                        Uri uri = Uri.parse(url);
                        String pointValue = uri.getQueryParameter("point");
                        // A missing or non-numeric point value throws NumberFormatException, which
                        // ends in onError like any other failure.
                        int point = Integer.parseInt(pointValue);
                        stringBuilder = (StringBuilder)testingHelper.prepareTestData(point, stringBuilder, url);
                    } else {
                        URLConnection urlConnection;
                        String plainUrl = url;
                        // Under FEATURE_USE_HTTP_IN_REQUESTS, only https URLs containing the dev1
                        // host are switched to plain http. All other URLs are opened unchanged.
                        if (testingHelper.isEnabled(TestingHelper.FEATURE_USE_HTTP_IN_REQUESTS)) {
                            if (plainUrl.startsWith("https") && plainUrl.contains("dev1.radiohub.example")) {
                                plainUrl = plainUrl.replace("https://", "http://");
                            }

                            URL urlToRequest = new URL(plainUrl);
                            urlConnection = urlToRequest.openConnection();
                        } else {
                            URL urlToRequest = new URL(url);
                            urlConnection = urlToRequest.openConnection();
                        }

                        urlConnection.setConnectTimeout(CONNECTION_TIMEOUT);
                        urlConnection.setReadTimeout(READ_TIMEOUT);

                        // No explicit response-code check: for HTTP error statuses
                        // HttpURLConnection throws from getInputStream, which leads to onError.
                        InputStream inputStream = urlConnection.getInputStream();


                        try {
                            // Reads with the platform default charset in 1024-char chunks. Both
                            // finally blocks close the stream even when reading fails.
                            InputStreamReader reader = new InputStreamReader(inputStream);
                            try {

                                char[] buffer = new char[1024];
                                int charsRead;
                                while ((charsRead = reader.read(buffer)) != -1) {
                                    stringBuilder.append(buffer, 0, charsRead);
                                }
                            } finally {
                                reader.close();

                            }
                        } finally {
                            inputStream.close();
                        }
                    }

                    // Parsing happens on the loader thread. A parser exception is reported through
                    // onError, and a null parse result is passed to onReady as is.
                    final T result = parserFactory.<T>getParser(dataClass).parse(stringBuilder.toString());

                    if (handlerWrapper != null) {
                        handlerWrapper.post(new Runnable() {

                            @Override
                            public void run() {
                                dataCallback.onReady(result);
                            }
                        });
                    } else {
                        // Without a handler, an exception thrown by onReady itself is caught below
                        // and reported again through onError.
                        dataCallback.onReady(result);
                    }
                } catch (final SocketTimeoutException se) {
                    if (handlerWrapper != null) {
                        handlerWrapper.post(new Runnable() {
                            @Override
                            public void run() {
                                dataCallback.onTimeout(se);
                            }
                        });
                    } else {
                        dataCallback.onTimeout(se);
                    }
                } catch (final Exception e) {
                    if (handlerWrapper != null) {
                        handlerWrapper.post(new Runnable() {

                            @Override
                            public void run() {
                                dataCallback.onError(e);
                            }
                        });
                    } else {
                        dataCallback.onError(e);
                    }

                }

            }
        };

        // Each call spawns its own unpooled thread, so parallel requests run concurrently and
        // their callbacks may arrive in any order.
        Thread loaderThread = new Thread(runnable);
        loaderThread.start();

    }


    /**
     * Adds the per-device and per-install parameters: station and group ids, screen size class,
     * platform tag, unique id, app version, build number, location when known, json format,
     * language, carrier, network codes and session id. Each goes through encodeParameter, so null
     * values become empty strings.
     */
    public String setCommonStaticParameters(String url) {
        String resultUrl = replaceParameter(url, STATION_ID_PARAMETR, encodeParameter(getStationId()));
        resultUrl = replaceParameter(resultUrl, STATION_GROUP_PARAMETR, encodeParameter(getStationGroupId()));

        // The raw pixel size is mapped by MirabexAppUtils.convertToSupportSize to one of the
        // supported size values, which is sent as scrn.
        DisplayMetrics displayMetrics = context.getResources().getDisplayMetrics();
        MirabexAppUtils.SupportSreenSize supportSreenSize = MirabexAppUtils.convertToSupportSize(displayMetrics.widthPixels, displayMetrics.heightPixels);
        resultUrl = replaceParameter(resultUrl, SCREEN_PARAMETR, encodeParameter(supportSreenSize.size));

        resultUrl = replaceParameter(resultUrl, DEVICE_ID_PARAMENT, encodeParameter("andr"));
        resultUrl = replaceParameter(resultUrl, UNIQUE_ID_PARAMETR, encodeParameter(getUIDValue()));
        resultUrl = replaceParameter(resultUrl, APP_VER_PARAMETR, encodeParameter(MirabexAppUtils.getVersionForHttpUtils(context)));
        resultUrl = replaceParameter(resultUrl, "build_number", encodeParameter(MirabexAppUtils.getAppBuildNumber(context)));

        // lat and lon are added only when the location provider has a fix. Otherwise any lat or
        // lon already in the URL is left alone.
        if (locationProvider.getLastestLocationPair() != null) {
            resultUrl = replaceParameter(resultUrl, LATITUDE_PARAMETR, encodeParameter(locationProvider.getLastestLocationPair().getLat()));
            resultUrl = replaceParameter(resultUrl, LONGTITUDE_PARAMETR, encodeParameter(locationProvider.getLastestLocationPair().getLon()));
        }

        resultUrl = replaceParameter(resultUrl, "msg_fmt", encodeParameter("json"));

        // The language is always the fixed value eng, not the device locale.
        resultUrl = replaceParameter(resultUrl, "lang", encodeParameter("eng"));
        resultUrl = replaceParameter(resultUrl, CARRIER_WIRELESS_PARAMETR, encodeParameter(getCarValue()));
        resultUrl = replaceParameter(resultUrl, MOBILE_COUNTRY_CODE_PARAMETR, encodeParameter(getMCCValue()));
        resultUrl = replaceParameter(resultUrl, MOBILE_NETWORK_CODE_PARAMETR, encodeParameter(getMNCValue()));
        resultUrl = replaceParameter(resultUrl, MOBILE_NETWORK_ISO_PARAMETR, encodeParameter(getMisoccValue()));
        resultUrl = replaceParameter(resultUrl, SESSTION_ID_PARAMETR, encodeParameter(getSessValue()));

        // The finished URL is logged at warning level.
        LogFactory.get().w(getClass(), resultUrl);

        return resultUrl;
    }

    private String getStationId() {
        return config.getProperty("stationId");
    }

    private String getStationGroupId() {
        return config.getProperty("stationGroupId");
    }

    /**
     * Adds values that can change between requests: build number, current Unix seconds, radio
     * state, background flag, location when known, multi_station on the first call only, and the
     * advertising id. It is called on every fetch, so the one-shot flag is consumed by whichever
     * request runs first.
     */
    public String setCommonDynamicParameters(String url) {
        String resultUrl = replaceParameter(url, "build_number", encodeParameter(MirabexAppUtils.getAppBuildNumber(context)));
        // Milliseconds are divided down to whole seconds, for example 12345678 ms gives lts=12345.
        // The value is numeric, so it is not encoded.
        resultUrl = MirabexHttpUtils.replaceParameter(resultUrl, LOCAL_TIME_PARAMETR, Long.toString(System.currentTimeMillis() / 1000));
        resultUrl = replaceParameter(resultUrl, RADIO_PARAMETR, encodeParameter(getRadio()));
        resultUrl = replaceParameter(resultUrl, "bg", encodeParameter(String.valueOf(MirabexAppUtils.getRadioInBackground())));

        if (locationProvider.getLastestLocationPair() != null) {
            resultUrl = replaceParameter(resultUrl, LATITUDE_PARAMETR, encodeParameter(locationProvider.getLastestLocationPair().getLat()));
            resultUrl = replaceParameter(resultUrl, LONGTITUDE_PARAMETR, encodeParameter(locationProvider.getLastestLocationPair().getLon()));
        }

        // The check and the clear are not synchronized. Two threads decorating at once could both
        // see true and both send multi_station.
        if(isFirstRequestForMultistation){
            isFirstRequestForMultistation = false;
            resultUrl = replaceParameter(resultUrl, "multi_station", encodeParameter(getIsMultistation()));

        }

        // adid is added to every decorated URL. A null id from the helper becomes an empty value
        // through encodeParameter.
        resultUrl = replaceParameter(resultUrl, "adid", encodeParameter(adIdProviderHelper.getAdId()));

        LogFactory.get().w(getClass(), ""+resultUrl);

        return resultUrl;

    }

    /**
     * UTF-8 form encoding, for example "a b&c" becomes "a+b%26c". Any failure, including the
     * NullPointerException URLEncoder throws for a null value, is logged and yields "".
     */
    private String encodeParameter(String paramValue) {

        String resultParam = "";
        try {
            resultParam = URLEncoder.encode(paramValue, "utf-8");
        } catch (UnsupportedEncodingException e) {
            LogFactory.get().e(getClass(), "", e);
        } catch (Exception e) {
            LogFactory.get().e(getClass(), "encodeParameter problem.", e);
        }
        return resultParam;
    }

    /**
     * The carrier is fetched from MirabexAppUtils once and then reused for the lifetime of this
     * instance.
     */
    public String getCarValue() {
        if (StringUtils.isEmpty(car)) {
            car = MirabexAppUtils.getCarValue(context);
        }
        return car;
    }

    /**
     * Takes the first three characters of the network operator code, so "31026" gives mcc "310".
     * Codes shorter than 4 characters give "", and an empty result is looked up again on the next
     * call.
     */
    public String getMCCValue() {
        TelephonyManager tel = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
        if (StringUtils.isEmpty(mcc)) {
            String mccMnc = tel.getNetworkOperator();
            if (mccMnc != null && mccMnc.length() >= 4) {
                mcc = mccMnc.substring(0, 3);
            } else {
                mcc = "";
            }
        }
        return mcc;
    }

    /**
     * The remainder after the first three characters: "31026" gives mnc "26", and a 6-character
     * code gives a 3-digit mnc.
     */
    public String getMNCValue() {
        TelephonyManager tel = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
        if (StringUtils.isEmpty(mnc)) {
            String mccMnc = tel.getNetworkOperator();
            if (mccMnc != null && mccMnc.length() >= 4) {
                mnc = mccMnc.substring(3);
            } else {
                mnc = "";
            }
        }
        return mnc;
    }

    /**
     * The network country ISO code from TelephonyManager. A null result is stored as "".
     */
    public String getMisoccValue() {
        TelephonyManager tel = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
        if (StringUtils.isEmpty(misocc)) {
            misocc = tel.getNetworkCountryIso();
            if (misocc == null) {
                misocc = "";
            }
        }
        return misocc;
    }

    /**
     * One random UUID per instance. Since the class is a singleton, every request from the same
     * injector shares this session id until the process ends.
     */
    public String getSessValue() {
        if (StringUtils.isEmpty(sess)) {
            sess = UUID.randomUUID().toString();
            if (sess == null) {
                sess = "";
            }
        }
        return sess;
    }

    /**
     * Returns the "multistation" config value as a string, with "0" when it is unset or empty.
     */
    public String getIsMultistation(){
        String isMsultistation = config.getProperty("multistation");

        if (TextUtils.isEmpty(isMsultistation)){
            isMsultistation = "0";
        }
        return isMsultistation;
    }

    /**
     * Prefers the telephony device id. When that is null, it falls back to an id stored in default
     * preferences, creating and saving a random one on first use so the value survives restarts.
     */
    public String getUIDValue() {
        TelephonyManager telephonyManager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
        if (StringUtils.isEmpty(uid)) {
            uid = telephonyManager.getDeviceId();
            if (uid == null) {
                SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(context);

                uid = sharedPreferences.getString("generated_device_id", "");
                if (StringUtils.isEmpty(uid)) {
                    Random randomGenerator = new Random();
                    // nextInt(Integer.MAX_VALUE) yields 0 to 2147483646, so the stored id is a
                    // non-negative decimal string of up to 10 digits.
                    uid = String.valueOf(randomGenerator.nextInt(Integer.MAX_VALUE));

                    SharedPreferences.Editor editor = sharedPreferences.edit();
                    editor.putString("generated_device_id", uid);
                    // commit writes synchronously, so the id is on disk before this method
                    // returns.
                    editor.commit();

                }
            }
        }
        return uid;
    }

    /**
     * Reports "1" or "0" for whether the radio is playing. The facade state is read twice, so it
     * can change between the two comparisons.
     */
    public String getRadio(){
        String res = "0";
        // facade states 2 and 1 count as the radio being on
        if (mediaServiceFacade.getState() == 2
                || mediaServiceFacade.getState() == 1){
            res = "1";
        }
        return res;
    }

    /**
     * Fetches geo data from a fixed public endpoint with the IP appended to the path. No common
     * parameters are added.
     */
    public void getGeoIpInfo_freegeoip(String ip, final HandlerWrapper handlerWrapper,  final DataCallback<GeoIpInfo> geoIpInfoDataCallback) {
        String url = "https://freegeoip.net/json/" + ip;
        MirabexHttpUtils.this.getData(url, GeoIpInfo.class, handlerWrapper, geoIpInfoDataCallback);
    }

    /**
     * Same as above with a fixed endpoint and no IP argument. The service resolves the caller's
     * own address.
     */
    public void getGeoIpInfo_telize(final HandlerWrapper handlerWrapper,  final DataCallback<GeoIpInfo> geoIpInfoDataCallback) {
        String url = "http://www.telize.com/geoip";
        MirabexHttpUtils.this.getData(url, GeoIpInfo.class, handlerWrapper, geoIpInfoDataCallback);
    }

    /**
     * Synchronously streams the input file into a Base64 text file, overwriting the output, and
     * then runs exactly one of the two callbacks on the calling thread. If either file cannot be
     * opened, errorEncode runs immediately.
     */
    public void encodeFileToBase64(String inFilePath, String outFilePath, final Runnable successEncode, final Runnable errorEncode){
        FileInputStream inFile = null;
        FileOutputStream outFile = null;

        try {
            inFile = new FileInputStream(inFilePath);
            outFile = new FileOutputStream(outFilePath, false);
        }catch (FileNotFoundException ex){
            errorEncode.run();
            return;
        }

        // NO_WRAP writes one unbroken Base64 line, which uploadFile then embeds as a single form
        // value.
        Base64OutputStream b64OutFile = new Base64OutputStream(outFile, Base64.NO_WRAP);


        boolean error = false;

        try {
            byte bytes[] = new byte[1024];
            int readBytesCount = inFile.read(bytes);
            while (readBytesCount != -1) {
                b64OutFile.write(bytes, 0, readBytesCount);
                readBytesCount = inFile.read(bytes);
            }

            // Closing the Base64 stream flushes the final partial group and its padding into the
            // output file. Until then the file is incomplete, so this must finish before success
            // is reported.
            b64OutFile.close();
        }catch (IOException ex){
            LogFactory.get().e(MirabexHttpUtils.class, "Encode file to base 64 error", ex);
            error = true;
        }
        finally {
            try {
                inFile.close();
                // outFile is also closed by the Base64 stream above, and closing a
                // FileOutputStream a second time has no effect.
                outFile.close();
            }catch (IOException ex){
                LogFactory.get().e(MirabexHttpUtils.class, "Encode file to base 64 error (at close)", ex);
                error = true;
            }
        }

        // A failure while closing also counts as an error, so success runs only when both copying
        // and closing succeeded.
        if (error){
            if (errorEncode != null){
                errorEncode.run();
            }
        }else{
            if (successEncode != null){
                successEncode.run();
            }
        }


    }

    /**
     * Inverse of encodeFileToBase64: reads Base64 text through a decoding stream and writes the
     * raw bytes to the output file, with the same callback contract. The log messages reuse the
     * encode wording.
     */
    public void decodeFileFromBase64(String inFilePath, String outFilePath, final Runnable successDecode, final Runnable errorDecode){
        FileInputStream inFile = null;
        FileOutputStream outFile = null;

        try {
            inFile = new FileInputStream(inFilePath);
            outFile = new FileOutputStream(outFilePath, false);
        }catch (FileNotFoundException ex){
            errorDecode.run();
            return;
        }

        // NO_WRAP here expects input without line breaks, as produced by encodeFileToBase64.
        Base64InputStream b64InFile = new Base64InputStream(inFile, Base64.NO_WRAP);

        boolean error = false;

        try {
            byte bytes[] = new byte[1024];
            int readBytesCount = b64InFile.read(bytes);
            while (readBytesCount != -1) {
                outFile.write(bytes, 0, readBytesCount);
                readBytesCount = b64InFile.read(bytes);
            }

            b64InFile.close();
        }catch (IOException ex){
            LogFactory.get().e(MirabexHttpUtils.class, "Encode file to base 64 error", ex);
            error = true;
        }
        finally {
            try {
                outFile.close();
                inFile.close();
            }catch (IOException ex){
                LogFactory.get().e(MirabexHttpUtils.class, "Encode file to base 64 error (at close)", ex);
                error = true;
            }
        }

        if (error){
            if (errorDecode != null){
                errorDecode.run();
            }
        }else{
            if (successDecode != null){
                successDecode.run();
            }
        }
    }


    /**
     * Multipart counterpart of the URL version. It sends the same keys as parts, except
     * build_number, and each value is still URL-encoded inside its UTF-8 part.
     */
    public void setCommonStaticParameters(MultipartEntity multipartEntity) throws UnsupportedEncodingException {

        final Charset charset = Charset.forName("utf-8");
        multipartEntity.addPart(MirabexHttpUtils.STATION_ID_PARAMETR, new StringBody(encodeParameter(getStationId()), charset));
        multipartEntity.addPart(MirabexHttpUtils.STATION_GROUP_PARAMETR, new StringBody(encodeParameter(getStationGroupId()), charset));

        DisplayMetrics displayMetrics = context.getResources().getDisplayMetrics();
        MirabexAppUtils.SupportSreenSize supportSreenSize = MirabexAppUtils.convertToSupportSize(displayMetrics.widthPixels, displayMetrics.heightPixels);
        multipartEntity.addPart(MirabexHttpUtils.SCREEN_PARAMETR, new StringBody(encodeParameter(supportSreenSize.size), charset));

        multipartEntity.addPart(MirabexHttpUtils.DEVICE_ID_PARAMENT, new StringBody(encodeParameter("andr"), charset));
        multipartEntity.addPart(MirabexHttpUtils.UNIQUE_ID_PARAMETR, new StringBody(encodeParameter(getUIDValue()), charset));
        multipartEntity.addPart(MirabexHttpUtils.APP_VER_PARAMETR, new StringBody(encodeParameter(MirabexAppUtils.getVersionForHttpUtils(context)), charset));

        if (locationProvider.getLastestLocationPair() != null) {
            multipartEntity.addPart(MirabexHttpUtils.LATITUDE_PARAMETR, new StringBody(encodeParameter(locationProvider.getLastestLocationPair().getLat()), charset));
            multipartEntity.addPart(MirabexHttpUtils.LONGTITUDE_PARAMETR, new StringBody(encodeParameter(locationProvider.getLastestLocationPair().getLon()), charset));
        }

        multipartEntity.addPart("msg_fmt", new StringBody(encodeParameter("json"), charset));

        multipartEntity.addPart(MirabexHttpUtils.LANGUAGE_PARAMETR, new StringBody(encodeParameter("eng"), charset));
        multipartEntity.addPart(MirabexHttpUtils.CARRIER_WIRELESS_PARAMETR, new StringBody(encodeParameter(getCarValue()), charset));
        multipartEntity.addPart(MirabexHttpUtils.MOBILE_COUNTRY_CODE_PARAMETR, new StringBody(encodeParameter(getMCCValue()), charset));
        multipartEntity.addPart(MirabexHttpUtils.MOBILE_NETWORK_CODE_PARAMETR, new StringBody(encodeParameter(getMNCValue()), charset));
        multipartEntity.addPart(MirabexHttpUtils.MOBILE_NETWORK_ISO_PARAMETR, new StringBody(encodeParameter(getMisoccValue()), charset));
        multipartEntity.addPart(MirabexHttpUtils.SESSTION_ID_PARAMETR, new StringBody(encodeParameter(getSessValue()), charset));
    }

    /**
     * Multipart counterpart of the dynamic URL parameters. It omits build_number and adid, but it
     * consumes the same one-shot multistation flag.
     */
    public void setCommonDynamicParameters(MultipartEntity multipartEntity) throws UnsupportedEncodingException {
        Charset charset = Charset.forName("utf-8");

        multipartEntity.addPart(MirabexHttpUtils.LOCAL_TIME_PARAMETR, new StringBody(Long.toString(System.currentTimeMillis() / 1000), charset));
        multipartEntity.addPart(MirabexHttpUtils.RADIO_PARAMETR, new StringBody(encodeParameter(getRadio()), charset));
        multipartEntity.addPart("bg", new StringBody(encodeParameter(String.valueOf(MirabexAppUtils.getRadioInBackground())), charset));

        if (locationProvider.getLastestLocationPair() != null) {
            multipartEntity.addPart(MirabexHttpUtils.LATITUDE_PARAMETR, new StringBody(encodeParameter(locationProvider.getLastestLocationPair().getLat()), charset));
            multipartEntity.addPart(MirabexHttpUtils.LONGTITUDE_PARAMETR, new StringBody(encodeParameter(locationProvider.getLastestLocationPair().getLon()), charset));
        }

        if (isFirstRequestForMultistation) {
            isFirstRequestForMultistation = false;
            multipartEntity.addPart("multi_station", new StringBody(encodeParameter(getIsMultistation()), charset));
        }
    }

    /**
     * On a named background thread, this Base64-encodes the cached recording and posts it with the
     * user's details. Outcomes are posted through handlerWrapper: onFileError if encoding fails,
     * onSuccess or onNetworkError from the server result, and onNetworkError for transport
     * failures.
     */
    public void uploadRecordedAudio(final HandlerWrapper handlerWrapper, final UserInfo userInfo,  final Runnable onSuccess, final Runnable onFileError, final Runnable onNetworkError){

        Runnable uploadThread = new Runnable() {
            @Override
            public void run() {

                // Both files live in the app's external cache directory. The .base64 file is
                // overwritten on each upload.
                File audioSrcFile = new File(context.getExternalCacheDir(), "record_for_upload.m4a");
                final File audioDstFile = new File(context.getExternalCacheDir(), "record_for_upload.base64");

                // encodeFileToBase64 runs synchronously, so its callbacks, and with them the whole
                // upload, run on this upload thread.
                encodeFileToBase64(audioSrcFile.getAbsolutePath(), audioDstFile.getAbsolutePath(), new Runnable() {
                            @Override
                            public void run() {

                                // These fields become form parts in this order, ahead of the audio
                                // part. audio_fmt is always aac.
                                final ArrayList<Pair<String, String>> userParameters = new ArrayList<>();
                                userParameters.add(new Pair<String, String>("fname", userInfo.getFirstName()));
                                userParameters.add(new Pair<String, String>("lname", userInfo.getLastName()));
                                userParameters.add(new Pair<String, String>("email", userInfo.getEmail()));
                                userParameters.add(new Pair<String, String>("phone", userInfo.getTelephone()));
                                 userParameters.add(new Pair<String, String>("audio_fmt", "aac"));


                                // A non-empty customUploadAudioUrl config value overrides the
                                // built-in upload endpoint.
                                String url = StringUtils.isNotEmpty(config.getProperty("customUploadAudioUrl"))
                                        ? config.getProperty("customUploadAudioUrl") : UPLOAD_AUDIO_URL;

                                // uploadFile posts this runnable through the handler, so its body
                                // runs on the handler's thread and then posts onSuccess or
                                // onNetworkError from there.
                                uploadFile(url, userParameters, audioDstFile, handlerWrapper, new RunnableWithParams<UploadAudioResultParser.UploadAudioResult>() {
                                    @Override
                                    public void run() {
                                        UploadAudioResultParser.UploadAudioResult result = getParam();

                                        if (result.isSuccess()){
                                            handlerWrapper.post(onSuccess);
                                        }else{
                                            LogFactory.get().e(MirabexHttpUtils.class, "Failt to upload audio, error: " + result.getResultDescription());
                                            handlerWrapper.post(onNetworkError);
                                        }


                                    }
                                }, onNetworkError);

                            }
                        },
                        new Runnable() {
                            @Override
                            public void run() {
                                handlerWrapper.post(onFileError);
                            }
                        }
                );

            }
        };

        Thread t = new Thread(uploadThread, "UploadAudioThread");
        t.start();
    }

    /**
     * Reads a whole file as UTF-8 text. It returns null when the file is missing or a read fails,
     * which callers must handle.
     */
    public static String readFileData(String fileName){

        InputStream inputStream;
        try {
            inputStream = new FileInputStream(fileName);
        } catch (FileNotFoundException e) {
            return null;
        }

        String result = null;
        try {
            InputStreamReader reader = new InputStreamReader(inputStream, Charset.forName("utf-8"));
            try {
                StringBuilder sb = new StringBuilder();
                char[] buffer = new char[1024];
                int charsRead;
                while ((charsRead = reader.read(buffer)) != -1) {
                    sb.append(buffer, 0, charsRead);
                }
                result = sb.toString();
            } finally {
                reader.close();
            }
        } catch (IOException e) {
            result = null;
        }finally {
            try {
                inputStream.close();
            } catch (IOException e) {}
        }

        return result;
    }

    /**
     * Blocking POST on the calling thread. The common static and dynamic parameters go in the
     * query string, and the user fields plus the file contents go in a hand-built
     * multipart/form-data body. Exactly one of runnableWithResult or runnableWithError is posted
     * through handlerWrapper, which must be non-null.
     */
    public void uploadFile(String url, ArrayList<Pair<String, String>> userParameters, File fileToSend, HandlerWrapper handlerWrapper, final RunnableWithParams<UploadAudioResultParser.UploadAudioResult> runnableWithResult, Runnable runnableWithError){

        url = setCommonStaticParameters(url);
        url = setCommonDynamicParameters(url);

        try {
            HttpURLConnection conn= (HttpURLConnection) new URL(url).openConnection();
            conn.setDoInput(true);
            conn.setDoOutput(true);
            conn.setRequestMethod("POST");

            // The boundary is "Asrf" followed by the current epoch milliseconds. It only has to be
            // absent from the part contents; Base64 text has no such prefix.
            String boundary = "Asrf" + Calendar.getInstance().getTimeInMillis();
            String lineEnd = "\r\n";

            conn.setRequestProperty("Connection", "Keep-Alive");
            conn.setRequestProperty("Content-Type", "multipart/form-data; boundary=" + boundary);

            OutputStream outputStream = conn.getOutputStream();


            // Body layout: "--B", then for each field a Content-Disposition line, a blank line,
            // the value, and "--B". Next comes the audio part with the Base64 text, and finally
            // "--B--". Every line ends in CRLF.
            StringBuilder stringBuilder = new StringBuilder();
            stringBuilder.append("--" + boundary + lineEnd);


            for (Pair<String, String> parameter : userParameters){
                stringBuilder.append("Content-Disposition: form-data; name=\"" + parameter.getLeftValue() + "\"" + lineEnd);
                stringBuilder.append(lineEnd);
                // Field values are written raw, with no escaping, so a value containing CRLF
                // followed by the boundary would split the part.
                stringBuilder.append(parameter.getRightValue());
                stringBuilder.append(lineEnd);
                stringBuilder.append("--" + boundary + lineEnd);
            }
            // The whole Base64 file is loaded into memory and built into one string, so memory use
            // grows with the recording's length.
            final String audioData = readFileData(fileToSend.getAbsolutePath());
            stringBuilder.append("Content-Disposition: form-data; name=\"audio\"" + lineEnd);
            stringBuilder.append(lineEnd);
            stringBuilder.append(audioData);
            stringBuilder.append(lineEnd + "--" + boundary + "--" + lineEnd);

            // getBytes uses the platform default charset. The body is sent in one write without a
            // Content-Length header.
            byte[] outAudioData = stringBuilder.toString().getBytes();
            outputStream.write(outAudioData);


            outputStream.flush();


            // Only HTTP 200 is parsed. Any other status is logged and reported through
            // runnableWithError.
            if (conn.getResponseCode() == HttpURLConnection.HTTP_OK){
                InputStream inputStream = conn.getInputStream();
                InputStreamReader reader = new InputStreamReader(inputStream);
                try {
                    StringBuilder sb = new StringBuilder();
                    char[] buffer = new char[1024];
                    int charsRead;

                    try {
                        while ((charsRead = reader.read(buffer)) != -1) {
                            sb.append(buffer, 0, charsRead);
                        }
                        String responce = sb.toString();

                        // The reply is decoded with the default charset and parsed into an
                        // UploadAudioResult. Read or parse failures post runnableWithError
                        // instead.
                        Parser<?> parser = parserFactory.getParser(UploadAudioResultParser.UploadAudioResult.class);
                        UploadAudioResultParser.UploadAudioResult parseResult = (UploadAudioResultParser.UploadAudioResult) parser.parse(responce);

                        // The parsed result is attached to the runnable before posting, so
                        // getParam returns it when the runnable runs on the handler's thread.
                        runnableWithResult.setParam(parseResult);
                        handlerWrapper.post(runnableWithResult);

                    }catch (Exception ex){
                        LogFactory.get().e(MirabexHttpUtils.class, "Upload file problem: read error", ex);
                        handlerWrapper.post(runnableWithError);
                    }
                    finally {
                        reader.close();
                    }
                } catch (Exception ex){
                    LogFactory.get().e(MirabexHttpUtils.class, "Upload file problem: open input stream", ex);
                }   finally {
                    inputStream.close();
                }
            }else{
                LogFactory.get().e(MirabexHttpUtils.class, "Upload file problem: Http responce !=OK, = " + conn.getResponseCode());
                handlerWrapper.post(runnableWithError);
            }

        } catch (Exception exc) {
            LogFactory.get().e(MirabexHttpUtils.class, "Upload file problem", exc);
            handlerWrapper.post(runnableWithError);
        }
    }


}
