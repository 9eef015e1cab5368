/*
 * Maps a model class to the parser that produces it. Every parser is a field filled by Guice field
 * injection, so a factory obtained from the injector holds one instance of each. getParser hands
 * out those shared instances rather than new ones. getParser walks an identity chain over Class
 * objects, and getParserWithParams reuses it, narrowing the result to parsers that also implement
 * ParserWithParams. Callers choose the generic type themselves; nothing checks it against the
 * class argument.
 */
package com.mirabex.tunekast3.parsers;

import com.mirabex.tunekast3.models.AdCellItem;
import com.mirabex.tunekast3.models.AdCellMaster;
import com.mirabex.tunekast3.models.AdInterstitialData;
import com.mirabex.tunekast3.models.AdSyncData;
import com.mirabex.tunekast3.models.AlarmSetup;
import com.mirabex.tunekast3.models.BreakingNews;
import com.mirabex.tunekast3.models.CommonCellItem;
import com.mirabex.tunekast3.models.CommonCellMaster;
import com.mirabex.tunekast3.models.CurrentMaster;
import com.mirabex.tunekast3.models.CurrentMasterItem;
import com.mirabex.tunekast3.models.DownloadItem;
import com.mirabex.tunekast3.models.DownloadMaster;
import com.mirabex.tunekast3.models.Episode;
import com.mirabex.tunekast3.models.EpisodeHistoryMaster;
import com.mirabex.tunekast3.models.GeoIpInfo;
import com.mirabex.tunekast3.models.InitMaster;
import com.mirabex.tunekast3.models.Lyrics;
import com.mirabex.tunekast3.models.LyricsHelperData;
import com.mirabex.tunekast3.models.MultistationItem;
import com.mirabex.tunekast3.models.MultistationMaster;
import com.mirabex.tunekast3.models.NavigationControl;
import com.mirabex.tunekast3.models.PageMaster;
import com.mirabex.tunekast3.models.PageMasterItem;
import com.mirabex.tunekast3.models.Playlist;
import com.mirabex.tunekast3.models.Podcast;
import com.mirabex.tunekast3.models.PodcastEpisode;
import com.mirabex.tunekast3.models.PodcastItem;
import com.mirabex.tunekast3.models.PrerollAudio;
import com.mirabex.tunekast3.models.Schedule;
import com.mirabex.tunekast3.models.SliderMaster;
import com.mirabex.tunekast3.models.SongInfo;
import com.mirabex.tunekast3.models.StationProfile;
import com.mirabex.tunekast3.models.TextStation;
import com.mirabex.tunekast3.models.Ticker;
import com.mirabex.tunekast3.models.UserInfo;
import com.mirabex.tunekast3.models.WeatherAudio;
import com.mirabex.tunekast3.models.WebViewCellItem;
import com.mirabex.tunekast3.models.WebViewCellMaster;
import com.mirabex.tunekast3.models.YoutubeChannel;
import com.google.inject.Inject;

/**
 * Holds no state besides the injected parsers, and returns the same parser objects on every call,
 * so any state those parsers keep is shared by all callers.
 */
public class ParserFactory {

    /**
     * All of these fields stay null when the factory is created with new instead of through the
     * injector, and getParser would then return null for every mapped type.
     */
    @Inject
    private InitMasterParser initMasterParser;
    @Inject
    private StationProfileParser stationProfileParser;
    @Inject
    private NavigationControlParser navigationControlParser;
    @Inject
    private CurrentMasterParser currentMasterParser;
    @Inject
    private CurrentMasterItemParser currentMasterItemParser;
    @Inject
    private TickerParser tickerParser;
    @Inject
    private SliderMasterParser sliderMasterParser;
    @Inject
    private PlaylistParser playlistParser;
    @Inject
    private LyricsParser lyricsParser;
    @Inject
    private SongInfoParser songInfoParser;
    @Inject
    private PodcastParser podcastParser;
    @Inject
    private PodcastEpisodeParser podcastEpisodeParser;
    @Inject
    private PodcastItemParser podcastItemParser;
    @Inject
    private EpisodeParser episodeParser;
    @Inject
    private ScheduleParser scheduleParser;
    @Inject
    private PrerollAudioParser prerollAudioParser;
    @Inject
    private LyricsHelperDataParser lyricsHelperDataParser;
    @Inject
    private TextStationParser textStationParser;
    @Inject
    private AlarmSetupParser alarmSetupParser;
    @Inject
    private MultistationMasterParser multistationMasterParser;
    @Inject
    private MultistationItemParser multistationItemParser;
    @Inject
    private BreakingNewsParser breakingNewsParser;
    @Inject
    private AdInterstitialDataParser adInterstitialDataParser;
    @Inject
    private DownloadItemParser downloadItemParser;
    @Inject
    private DownloadMasterParser downloadMasterParser;
    @Inject
    private WeatherAudioParser weatherAudioParser;
    @Inject
    private YoutubeChannelParser youtubeChannelParser;
    @Inject
    private PageMasterItemParser pageMasterItemParser;
    @Inject
    private PageMasterParser pageMasterParser;
    @Inject
    private CommonCellItemParser commonCellItemParser;
    @Inject
    private CommonCellMasterParser commonCellMasterParser;
    @Inject
    private WebViewCellItemParser webViewCellItemParser;
    @Inject
    private WebViewCellMasterParser webViewCellMasterParser;
    @Inject
    private AdCellItemParser adCellItemParser;
    @Inject
    private AdCellMasterParser adCellMasterParser;
    @Inject
    private GeoIpInfoParser geoIpInfoParser;
    @Inject
    private UserInfoParser userInfoParser;
    @Inject
    private UploadAudioResultParser uploadAudioResultParser;
    @Inject
    private AdSyncParser adSyncParser;
    @Inject
    private EpisodeHistoryMasterParser episodeHistoryMasterParser;

    /**
     * Public no-argument constructor, which lets Guice build the factory and then fill the
     * annotated fields.
     */
    public ParserFactory() {
    }

    /**
     * Matching uses ==, so only the exact class listed selects a parser; a subclass of Playlist,
     * for example, matches no branch and gets null. Each branch compares a different class, so
     * their order has no effect on the result.
     */
    @SuppressWarnings("unchecked")
    public <T> Parser<T> getParser(Class<?> type) {
        // Stays null when no branch matches, including for a null type argument, and that null is
        // returned to the caller.
        Parser<?> parser = null;

        if (type == InitMaster.class) {
            parser = initMasterParser;
        } else if (type == StationProfile.class) {
            parser = stationProfileParser;
        } else if (type == NavigationControl.class) {
            parser = navigationControlParser;
        } else if (type == CurrentMaster.class) {
            parser = currentMasterParser;
        } else if (type == CurrentMasterItem.class) {
            parser = currentMasterItemParser;
        } else if (type == Ticker.class) {
            parser = tickerParser;
        } else if (type == SliderMaster.class) {
            parser = sliderMasterParser;
        } else if (type == Playlist.class) {
            parser = playlistParser;
        } else if (type == Lyrics.class) {
            parser = lyricsParser;
        } else if (type == SongInfo.class) {
            parser = songInfoParser;
        } else if (type == Podcast.class) {
            parser = podcastParser;
        } else if (type == PodcastEpisode.class) {
            parser = podcastEpisodeParser;
        } else if (type == PodcastItem.class) {
            parser = podcastItemParser;
        } else if (type == Episode.class) {
            parser = episodeParser;
        } else if (type == Schedule.class) {
            parser = scheduleParser;
        } else if (type == PrerollAudio.class) {
            parser = prerollAudioParser;
        } else if (type == TextStation.class) {
            parser = textStationParser;
        } else if (type == LyricsHelperData.class) {
            parser = lyricsHelperDataParser;
        } else if (type == AlarmSetup.class) {
            parser = alarmSetupParser;
        } else if (type == MultistationMaster.class) {
            parser = multistationMasterParser;
        } else if (type == MultistationItem.class) {
            parser = multistationItemParser;
        } else if (type == AdInterstitialData.class) {
            parser = adInterstitialDataParser;
        } else if (type == BreakingNews.class) {
            parser = breakingNewsParser;
        } else if (type == DownloadMaster.class) {
            parser = downloadMasterParser;
        } else if (type == DownloadItem.class) {
            parser = downloadItemParser;
        } else if (type == WeatherAudio.class) {
            parser = weatherAudioParser;
        } else if (type == YoutubeChannel.class) {
            parser = youtubeChannelParser;
        } else if (type == PageMasterItem.class) {
            parser = pageMasterItemParser;
        } else if (type == PageMaster.class) {
            parser = pageMasterParser;
        }else if (type == CommonCellItem.class) {
            parser = commonCellItemParser;
        }else if (type == CommonCellMaster.class) {
            parser = commonCellMasterParser;
        }else if (type == WebViewCellItem.class) {
            parser = webViewCellItemParser;
        }else if (type == WebViewCellMaster.class) {
            parser = webViewCellMasterParser;
        }else if (type == AdCellItem.class) {
            parser = adCellItemParser;
        }else if (type == AdCellMaster.class) {
            parser = adCellMasterParser;
        }else if (type == GeoIpInfo.class) {
            parser = geoIpInfoParser;
        }else if (type == UserInfo.class) {
            parser = userInfoParser;
        }else if (type == UploadAudioResultParser.UploadAudioResult.class) {
            parser = uploadAudioResultParser;
        } else if (type == AdSyncData.class) {
            parser = adSyncParser;
        } else if (type == EpisodeHistoryMaster.class) {
            parser = episodeHistoryMasterParser;
        }

        // The cast is unchecked because of erasure. getParser(Playlist.class) assigned to a
        // Parser<PageMaster> compiles, and the mismatch only shows up as a ClassCastException when
        // a parse result is used as a PageMaster.
        return (Parser<T>) parser;
    }

    /**
     * Returns the same shared instance as getParser when that parser implements ParserWithParams.
     * It returns null both for unmapped types and for mapped parsers without that interface, so
     * callers cannot tell the two cases apart from the result.
     */
    @SuppressWarnings("unchecked")
    public <T> ParserWithParams<T> getParserWithParams(Class<?> type) {
        Parser<?> parser = getParser(type);
        // The instanceof test is false for null, so an unmapped type falls through to null without
        // an exception.
        return (ParserWithParams<T>) ((parser instanceof ParserWithParams) ? parser : null);
    }

}
