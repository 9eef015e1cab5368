/*
 * Singleton that drives the media playback service and turns its broadcasts into UI state.
 * Commands go out through MediaServiceFacade. The service's broadcasts come back to
 * serviceReceiver, which picks the MediaServiceFilter registered for the broadcast's play context.
 * Each filter is built with this controller, whose public step methods (runNextPlay,
 * playBreakingNews, continuePlayAudioWeather, continueAlarmIntro) advance a sequence. The radio
 * start sequence keeps its progress in StateController and drops stale asynchronous answers by
 * comparing startSequenceId. configure supplies the URLs, initialize must run before any playback
 * call, and dispose undoes initialize.
 */
package com.mirabex.tunekast3.controllers;

import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.AssetFileDescriptor;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.text.TextUtils;
import android.util.SparseArray;

import com.mirabex.media.MediaPlayerService;
import com.mirabex.media.MediaServiceFacade;
import com.mirabex.tunekast3.R;
import com.mirabex.tunekast3.broadcastfilters.MediaServiceAdBeforeStreamFilter;
import com.mirabex.tunekast3.broadcastfilters.MediaServiceAlarmIntroFilter;
import com.mirabex.tunekast3.broadcastfilters.MediaServiceBreakingNewsFilter;
import com.mirabex.tunekast3.broadcastfilters.MediaServiceEpisodeFilter;
import com.mirabex.tunekast3.broadcastfilters.MediaServiceFilter;
import com.mirabex.tunekast3.broadcastfilters.MediaServiceRadioFilter;
import com.mirabex.tunekast3.broadcastfilters.MediaServiceWeatherAudioFilter;
import com.mirabex.tunekast3.models.BreakingNews;
import com.mirabex.tunekast3.models.BreakingNewsItem;
import com.mirabex.tunekast3.models.PrerollAudio;
import com.mirabex.tunekast3.models.WeatherAudio;
import com.mirabex.tunekast3.modules.NielsenHelper;
import com.mirabex.tunekast3.utils.ClosableEntity;
import com.mirabex.tunekast3.utils.DataCallback;
import com.mirabex.tunekast3.utils.DownloadsAudioIdGenerator;
import com.mirabex.tunekast3.utils.HandlerWrapper;
import com.mirabex.tunekast3.utils.MirabexHttpUtils;
import com.mirabex.tunekast3.utils.RunnableWithParams;
import com.mirabex.tunekast3.utils.StationLoaderHelper;
import com.mirabex.tunekast3.utils.TunekastReceiver;
import com.mirabex.tunekast3.utils.ads.PrerollAudioHelper;
import com.mirabex.tunekast3.utils.weather.WeatherAudioListener;
import com.mirabex.tunekast3.utils.weather.WeatherHelper;
import com.axhive.logging.LogFactory;
import com.google.inject.Inject;
import com.google.inject.Singleton;

import java.net.SocketTimeoutException;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

/**
 * Drives the media service: the radio start sequence (alarm intro, pre-roll audio, breaking news,
 * then the stream), episodes, weather audio and the alarm sound. The service's broadcasts are
 * handed to the filter of their play context, and the UI hears the result as AudioUiController
 * actions.
 */
@Singleton
public class AudioServiceController implements ObjectManager.ManagedObject, ClosableEntity {

    /**
     * Episode pre-roll states: none, requested but not started, playing, episode itself.
     */
    public static final int PREROLL_NONE = 0;
    /**
     * In this class these values are only compared for equality.
     */
    public static final int PREROLL_REQUESTED = 3;
    public static final int PREROLL_PLAYING = 4;
    public static final int PREROLL_DONE = 5;

    /**
     * What was playing when weather audio started, handed back through restoreCurrent.
     */
    private static final Integer STORED_RADIO = 0;
    private static final Integer STORED_EPISODE = 1;

    /**
     * Milliseconds between repeats of a breaking news item's metadata broadcast. The first one is
     * sent at once.
     */
    private static final long BREAKING_NEWS_UI_PERIOD = 5000;

    @Inject
    private MediaServiceFacade mediaServiceFacade;
    @Inject
    private StateController stateController;
    @Inject
    private MirabexHttpUtils mirabexHttpUtils;
    @Inject
    private PrerollAudioHelper prerollAudioHelper;
    @Inject
    private WeatherHelper weatherHelper;
    @Inject
    private NielsenHelper nielsenHelper;
    @Inject
    private EpisodeHistoryController episodeHistoryController;

    private Context appContext;
    private HandlerWrapper handlerWrapper;
    private AudioManager audioManager;
    /**
     * Guards initialize and dispose so each does its work once per cycle. isClosed returns its
     * negation.
     */
    private boolean initialized = false;

    /**
     * Set by configure. The stream step passes the whole list to the service in one call.
     */
    private List<String> streamUrls;
    private String prerollUrl;
    private String breakingNewsUrl;

    /**
     * Keyed by each filter's play context. A broadcast whose context has no entry is logged and
     * dropped, which is also what happens after dispose clears the array.
     */
    private SparseArray<MediaServiceFilter> filters = new SparseArray<MediaServiceFilter>();

    /**
     * Starts as PAUSE_RADIO, so a caller asking before any broadcast sees the radio as paused.
     */
    private String currentUiState = AudioUiController.PAUSE_RADIO;
    /**
     * Only stored and read back here. isRadioInterrupted and isStreamInterrupt both return this
     * one flag.
     */
    private boolean streamInterrupt = false;
    /**
     * Set from outside through setBreakingNewsPlaying. It decides whether the news-finish metadata
     * broadcast is sent.
     */
    private boolean breakingNewsPlaying = false;
    /**
     * Set when the intro is started, so the sequence plays it once. playAlarmLoop clears it again.
     */
    private boolean alarmIntroPlayed = false;
    /**
     * Raised whenever the radio is stopped, so answers to requests made before are dropped.
     */
    private int startSequenceId = 0;

    private BreakingNews breakingNews;
    /**
     * Index of the next item for playBreakingNews. It is advanced before the item is checked.
     */
    private int breakingNewsIndex;
    private Timer breakingNewsUiTimer;

    private EpisodeInfo episodeInfo = new EpisodeInfo(null, null);
    private EpisodeInfo previousEpisodeInfo = new EpisodeInfo(null, null);

    private WeatherAudio weatherAudio;
    private WeatherAudioListener weatherAudioListener;
    /**
     * True from the start of a weather request until one of its callbacks runs. isWeatherAudioPlay
     * counts that wait as playing.
     */
    private boolean weatherRequestPending = false;

    private MediaPlayer alarmPlayer;
    private boolean alarmPrepared = false;
    /**
     * Null when no start is waiting. Otherwise it holds the looping mode that startAlarm asked for
     * before preparation finished; onPrepared applies it.
     */
    private Boolean alarmStartLooping = null;

    private TunekastReceiver serviceReceiver = new TunekastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // Reconnect broadcasts are answered before the filter lookup, so they reach the UI
            // whatever context they carry.
            if (MediaPlayerService.RECONNECTED_STREAM_ACTION.equals(action)) {
                updateUi(AudioUiController.RECONNECTED_STREAM, null);
                return;
            }

            // -1 is the default when no context is sent; it finds no filter unless one is
            // registered under -1.
            int playContext = intent.getIntExtra(MediaPlayerService.CONTEXT, -1);
            MediaServiceFilter filter = filters.get(playContext);
            if (filter == null) {
                LogFactory.get().w(AudioServiceController.class, "No filter for context " + playContext + ", " + action);
                return;
            }

            // Read for every action with defaults, whether the action uses them or not. Each
            // branch passes on only the values it needs.
            int stopContext = intent.getIntExtra(MediaPlayerService.STOP_CONTEXT, MediaPlayerService.STOP_BY_USER);
            int position = intent.getIntExtra(MediaPlayerService.NATIVE_POSITION, MediaPlayerService.POSITION_NOT_USED);
            int percent = intent.getIntExtra(MediaPlayerService.BUFFER_PERCENT, -1);
            boolean filtered = false;
            if (MediaPlayerService.START_CLIB_ACTION.equals(action)) {
                filtered = filter.onStartClib();
            } else if (MediaPlayerService.STOP_CLIB_ACTION.equals(action)) {
                filtered = filter.onStopClib(stopContext);
            } else if (MediaPlayerService.BUFFERING_CLIB_ACTION.equals(action)) {
                filtered = filter.onBufferingClib();
            } else if (MediaPlayerService.STREAM_BUFERRING_ACTION.equals(action)) {
                filtered = filter.onStreamBuffering(percent);
            } else if (MediaPlayerService.START_NATIVE_ACTION.equals(action)) {
                filtered = filter.onStartNative();
            } else if (MediaPlayerService.STOP_NATIVE_ACTION.equals(action)) {
                filtered = filter.onStopNative(stopContext, position);
            } else if (MediaPlayerService.PAUSE_NATIVE_ACTION.equals(action)) {
                filtered = filter.onPauseNative(position);
            } else if (MediaPlayerService.RESUME_NATIVE_ACTION.equals(action)) {
                filtered = filter.onResumeNative();
            } else if (MediaPlayerService.BUFFERING_NATIVE_ACTION.equals(action)) {
                filtered = filter.onBufferingNative();
            } else if (MediaPlayerService.BUFFER_UPDATE_ACTION.equals(action)) {
                filtered = filter.onBufferingPercentNative(percent);
            }
            // A filter returns false for an action it does not act on. That is only logged; the
            // broadcast has no other effect.
            if (!filtered) {
                log(filter.getName() + " left " + action + " unhandled");
            }
        }
    };

    /**
     * The station's audio sources, as ObjectManagerHelper builds them from the profile.
     */
    public static class ControllerInitializer {
        private List<String> streamUrls;
        private String prerollUrl;
        private String breakingNewsUrl;

        public ControllerInitializer(List<String> streamUrls, String prerollUrl, String breakingNewsUrl,
                                     String streamAlertUrl) {
            this.streamUrls = streamUrls;
            this.prerollUrl = prerollUrl;
            this.breakingNewsUrl = breakingNewsUrl;
        }
    }

    /**
     * The episode the player shows: its URL, the optional pre-roll in front of it and how far
     * that pre-roll has got.
     */
    public static class EpisodeInfo {
        private String url;
        private String preRoll;
        private String episodeId;
        private int prerollRequest;

        EpisodeInfo(String url, String preRoll) {
            this.url = url;
            this.preRoll = preRoll;
            // An empty URL gives an empty id without calling the generator. The id keys the saved
            // episode position.
            this.episodeId = TextUtils.isEmpty(url) ? "" : DownloadsAudioIdGenerator.generateIdFrom(url);
            // An episode with a pre-roll starts in PREROLL_REQUESTED. playEpisode moves it on to
            // PLAYING and then DONE.
            this.prerollRequest = TextUtils.isEmpty(preRoll) ? PREROLL_NONE : PREROLL_REQUESTED;
        }

        public String getEpisodeId() {
            return episodeId;
        }

        public int getPrerollRequest() {
            return prerollRequest;
        }

        public void setPrerollRequest(int prerollRequest) {
            this.prerollRequest = prerollRequest;
        }
    }

    @Override
    public void configure(Context context, Object config) {
        // Any other config object is ignored and leaves the previous URLs in place.
        if (config instanceof ControllerInitializer) {
            ControllerInitializer initializer = (ControllerInitializer) config;
            streamUrls = initializer.streamUrls;
            prerollUrl = initializer.prerollUrl;
            breakingNewsUrl = initializer.breakingNewsUrl;
        }
    }

    @Override
    public void initialize(Context context, int initContext) {
        if (!initialized) {
            // The application context is kept rather than the caller's, so the singleton holds no
            // reference to a screen.
            appContext = context.getApplicationContext();
            audioManager = (AudioManager) appContext.getSystemService(Context.AUDIO_SERVICE);
            // Runnables posted through this wrapper run on the main looper. The wrapper is given
            // this controller as its ClosableEntity.
            handlerWrapper = new HandlerWrapper(appContext, new Handler(Looper.getMainLooper()), this);
            initialized = true;
            mediaServiceFacade.initialize(appContext);

            // One filter per play context. A second filter with the same context would replace the
            // first in the SparseArray.
            MediaServiceRadioFilter radioFilter = new MediaServiceRadioFilter(this);
            radioFilter.setNielsenHelper(nielsenHelper);
            addFilter(radioFilter);
            addFilter(new MediaServiceEpisodeFilter(this));
            addFilter(new MediaServiceAdBeforeStreamFilter(this));
            addFilter(new MediaServiceBreakingNewsFilter(this));
            addFilter(new MediaServiceWeatherAudioFilter(this));
            addFilter(new MediaServiceAlarmIntroFilter(this));

            IntentFilter intentFilter = new IntentFilter();
            intentFilter.addAction(MediaPlayerService.START_CLIB_ACTION);
            intentFilter.addAction(MediaPlayerService.STOP_CLIB_ACTION);
            intentFilter.addAction(MediaPlayerService.BUFFERING_CLIB_ACTION);
            intentFilter.addAction(MediaPlayerService.STREAM_BUFERRING_ACTION);
            intentFilter.addAction(MediaPlayerService.START_NATIVE_ACTION);
            intentFilter.addAction(MediaPlayerService.STOP_NATIVE_ACTION);
            intentFilter.addAction(MediaPlayerService.PAUSE_NATIVE_ACTION);
            intentFilter.addAction(MediaPlayerService.RESUME_NATIVE_ACTION);
            intentFilter.addAction(MediaPlayerService.BUFFERING_NATIVE_ACTION);
            intentFilter.addAction(MediaPlayerService.BUFFER_UPDATE_ACTION);
            intentFilter.addAction(MediaPlayerService.RECONNECTED_STREAM_ACTION);
            // Lists every action the receiver dispatches, plus reconnect. An action left out here
            // would never reach onReceive.
            serviceReceiver.registerReceiver(appContext, intentFilter);
        }
    }

    private void addFilter(MediaServiceFilter filter) {
        filters.put(filter.getFilterContext(), filter);
    }

    @Override
    public void dispose() {
        if (initialized) {
            initialized = false;
            // Unregistering first stops broadcasts before the filters are cleared. The news timer
            // and the alarm player are released next.
            serviceReceiver.unregisterReceiver(appContext);
            stopTimerForPeriodicallyBreakingNewsUIUpdate();
            shutdownAlarm();
            handlerWrapper.dispoce();
            filters.clear();
        }
    }

    @Override
    public boolean isInitialized() {
        return initialized;
    }

    @Override
    public boolean isClosed() {
        return !initialized;
    }

    @Override
    public int getName() {
        return ObjectManager.Names.AUDIO_SERVICE_CONTROLLER;
    }

    public void log(String message) {
        LogFactory.get().i(AudioServiceController.class, message);
    }

    /**
     * Tells every AudioUiController listener (and CarActivity) about a state; the last one, not
     * counting stream buffering progress, is kept for getCurrentUiState.
     */
    public void updateUi(String action, Bundle data) {
        // Buffering percentages arrive many times during buffering. Skipping them keeps
        // currentUiState at the last real state, such as BUFFERING_RADIO.
        if (!AudioUiController.BUFFERING_STREAM_PERCENT.equals(action)) {
            currentUiState = action;
        }
        Intent intent = new Intent(action);
        // setPackage limits the broadcast to receivers in this app.
        intent.setPackage(appContext.getPackageName());
        if (data != null) {
            intent.putExtras(data);
        }
        appContext.sendBroadcast(intent);
    }

    public String getCurrentUiState() {
        return currentUiState;
    }

    public Context getAppContext() {
        return appContext;
    }

    public StateController getStateController() {
        return stateController;
    }

    public MediaServiceFacade getMediaServiceFacade() {
        return mediaServiceFacade;
    }

    public String getPrerollAudioUrl() {
        return prerollUrl;
    }

    public boolean isServiceReady() {
        // False before initialize and after dispose, whatever the facade reports.
        return initialized && mediaServiceFacade.isReady();
    }

    public boolean getRawIsMediaServiceAvalable() {
        return isServiceReady();
    }

    public void isReadyAsync(Runnable readyListener, Handler handler) {
        mediaServiceFacade.isReadyAsync(readyListener, handler);
    }

    public int getRawAudioServiceState() {
        return mediaServiceFacade.getState();
    }

    public int getRawAudioServiceContext() {
        return mediaServiceFacade.getContext();
    }

    public String getCurrentServiceUrl() {
        return mediaServiceFacade.getUrl();
    }

    private boolean isServicePlaying(int playContext) {
        int state = getRawAudioServiceState();
        // Buffering counts as playing, but only for the given context. For example, an episode
        // buffering under CONTEXT_FILE is not radio playing.
        return getRawAudioServiceContext() == playContext
                && (state == MediaPlayerService.STATE_PLAYING || state == MediaPlayerService.STATE_BUFFERING);
    }

    public boolean isBuffering() {
        return getRawAudioServiceState() == MediaPlayerService.STATE_BUFFERING;
    }

    // ---------------------------------------------------------------- radio and start sequence

    /**
     * True while the pre-roll or the breaking news in front of the stream is being fetched or
     * played.
     */
    public boolean isPlayingNotRadio() {
        return stateController.isProcessingPreRollAudio() || stateController.isProcessingBreakingNews();
    }

    public boolean isRadioPlaying() {
        // Also true before any sound is heard, while a pre-roll or news request is still waiting
        // for its answer.
        return isPlayingNotRadio() || isServicePlaying(MediaPlayerService.CONTEXT_STREAM);
    }

    public boolean isRadioStopped() {
        return !isRadioPlaying();
    }

    public boolean isRadioInterrupted() {
        return streamInterrupt;
    }

    public boolean isStreamInterrupt() {
        return streamInterrupt;
    }

    public void setStreamInterrupt(boolean streamInterrupt) {
        this.streamInterrupt = streamInterrupt;
    }

    public void playRadio() {
        log("Play radio");
        runNextPlay();
    }

    /**
     * Plays the next step the radio still needs: the alarm intro when started for the alarm, the
     * pre-roll audio and the breaking news when their interval has passed, then the stream.
     */
    public void runNextPlay() {
        // The order of the checks is the order of the sequence. The intro, pre-roll and news steps
        // come back here when they end (continueAlarmIntro, onPreRollAudioFinished,
        // onBreakingNewsFinishPlaying), and the first check that still holds wins. With nothing
        // pending, the stream starts.
        if (needAlarmIntro()) {
            // Marked before playing, so the next runNextPlay moves past the intro even if the
            // intro fails.
            alarmIntroPlayed = true;
            log("Next play: alarm intro");
            mediaServiceFacade.playNative(StationLoaderHelper.getAlarmIntroUrl(appContext),
                    MediaPlayerService.CONTEXT_ALARM_INTRO, true);
        } else if (needPreRoll()) {
            log("Next play: pre-roll audio");
            requestPreRollAudio();
        } else if (needBreakingNews()) {
            log("Next play: breaking news");
            requestBreakingNews();
        } else {
            log("Next play: stream");
            mediaServiceFacade.play(streamUrls, MediaPlayerService.CONTEXT_STREAM, true);
        }
    }

    private boolean needAlarmIntro() {
        return stateController.isCalledForAlarm() && !alarmIntroPlayed
                && !TextUtils.isEmpty(StationLoaderHelper.getAlarmIntroUrl(appContext));
    }

    private boolean needPreRoll() {
        // All four must hold: a URL, no ad audio played yet, no request yet in this round, and the
        // interval passed. resetStartSequence reopens the round.
        return !TextUtils.isEmpty(prerollUrl) && !stateController.isAdAudioPlayed()
                && stateController.getPreRollAudioState() == StateController.STATE_NOT_REQUESTED
                && stateController.isItTimeToPreRollVIdeo();
    }

    private boolean needBreakingNews() {
        return !TextUtils.isEmpty(breakingNewsUrl)
                && stateController.getBreakingNewsState() == StateController.STATE_NOT_REQUESTED
                && stateController.isItTimeToBreakingNews();
    }

    /**
     * Called after each stop of the stream, so the next start goes through the sequence again.
     */
    public void resetStartSequence() {
        // A step still in progress keeps its state, so the next start does not send a second
        // request while the first is still waiting for its answer.
        if (!stateController.isProcessingPreRollAudio()) {
            stateController.setPreRollAudioState(StateController.STATE_NOT_REQUESTED);
        }
        if (!stateController.isProcessingBreakingNews()) {
            stateController.setBreakingNewsState(StateController.STATE_NOT_REQUESTED);
        }
    }

    public void pauseRadio() {
        log("Pause radio");
        // Raising the id makes the pre-roll and news callbacks captured before this point return
        // without acting. The pre-roll helper's request counter is raised alongside it.
        startSequenceId++;
        prerollAudioHelper.incrementRequestCounter();
        if (isServicePlaying(MediaPlayerService.CONTEXT_STREAM)) {
            mediaServiceFacade.stop(MediaPlayerService.STOP_BY_USER, true);
        } else if (isServicePlaying(MediaPlayerService.CONTEXT_AD_BEFORE_STREAM)
                || isServicePlaying(MediaPlayerService.CONTEXT_BREAKING_NEWS)
                || isServicePlaying(MediaPlayerService.CONTEXT_ALARM_INTRO)) {
            // The filters finish the alarm intro, the pre-roll or the news without going on to the stream.
            mediaServiceFacade.stopNative(MediaPlayerService.STOP_BY_USER, true);
        } else if (isPlayingNotRadio()) {
            // Only a request was pending: nothing plays, so the state is closed here.
            if (stateController.isProcessingPreRollAudio()) {
                // Closed as failed, so no time is stored, and with playNext false, because the
                // user has paused and nothing should play next.
                onPreRollAudioFinished(SystemClock.elapsedRealtime(), true, false);
            }
            if (stateController.isProcessingBreakingNews()) {
                onBreakingNewsFinishPlaying(SystemClock.elapsedRealtime(), true, false);
            }
            // A request that never played gets no service broadcast, so the paused state is
            // announced here directly.
            updateUi(AudioUiController.PAUSE_RADIO, null);
        }
    }

    private void requestPreRollAudio() {
        // Captured so the callbacks can tell whether pauseRadio ran in between. For example, a
        // request made at id 3 is followed by a pause that raises the id to 4; the answer compares
        // 3 with 4 and is dropped.
        final int sequenceId = startSequenceId;
        stateController.setPreRollAudioState(StateController.STATE_PROCESS_REQUEST);
        // The UI shows buffering while the ad request is out, since nothing is playing yet.
        updateUi(AudioUiController.BUFFERING_RADIO, null);
        prerollAudioHelper.requestPrerollAudio(appContext, handlerWrapper, new Runnable() {
            @Override
            public void run() {
                // Marked FAIL_TO_RECEIVE, then finished as failed with playNext, so the stream
                // still starts.
                if (sequenceId == startSequenceId) {
                    stateController.setPreRollAudioState(StateController.STATE_FAIL_TO_RECEIVE);
                    onPreRollAudioFinished(SystemClock.elapsedRealtime(), true, true);
                }
            }
        }, new RunnableWithParams<PrerollAudio>() {
            @Override
            public void run() {
                if (sequenceId != startSequenceId) {
                    return;
                }
                PrerollAudio audio = getParam();
                // The interval arrives in seconds and is stored in milliseconds, so 300 becomes
                // 300000.
                stateController.setUpdateIntervalForPreRollAudio(audio.getAudioInterval() * 1000);
                // An answer without audio ends the step as failed, so no time is recorded, and the
                // sequence goes on.
                if (TextUtils.isEmpty(audio.getAudioUrl())) {
                    onPreRollAudioFinished(SystemClock.elapsedRealtime(), true, true);
                } else {
                    stateController.setPreRollAudioState(StateController.STATE_PLAYING);
                    // Tracking is sent when playback is requested, not when the audio ends.
                    sendTracking(audio.getAudioTrackingUrls());
                    // Played under CONTEXT_AD_BEFORE_STREAM, so its broadcasts go to the filter
                    // registered for that context in initialize.
                    mediaServiceFacade.playNative(audio.getAudioUrl(), MediaPlayerService.CONTEXT_AD_BEFORE_STREAM, true);
                }
            }
        });
    }

    private void sendTracking(final List<String> trackingUrls) {
        // The URLs are fetched one after another on a single background thread. A null or empty
        // list starts no thread.
        if (trackingUrls != null && trackingUrls.size() > 0) {
            new Thread(new Runnable() {
                @Override
                public void run() {
                    for (String url : trackingUrls) {
                        MirabexHttpUtils.downloadString(url);
                    }
                }
            }, "PrerollTracking").start();
        }
    }

    /**
     * Closes the pre-roll step; its time counts for the interval unless the request failed.
     * With playNext the start sequence goes on.
     */
    public void onPreRollAudioFinished(long finishedAt, boolean requestFailed, boolean playNext) {
        stateController.setPreRollAudioState(StateController.STATE_FINISHED);
        if (!requestFailed) {
            // The time is recorded only on success; a failed request leaves the last time as it
            // was.
            stateController.setLastRequestPreRollAudioTime(finishedAt);
        }
        if (playNext) {
            // With playNext false, a pause closes the step without restarting playback.
            runNextPlay();
        }
    }

    private void requestBreakingNews() {
        final int sequenceId = startSequenceId;
        stateController.setBreakingNewsState(StateController.STATE_PROCESS_REQUEST);
        updateUi(AudioUiController.BUFFERING_RADIO, null);
        mirabexHttpUtils.getBreakingNews(breakingNewsUrl, handlerWrapper, new DataCallback<BreakingNews>() {
            @Override
            public void onReady(BreakingNews data) {
                if (sequenceId != startSequenceId) {
                    return;
                }
                // A null or empty answer ends the step like a failure, with no time recorded, and
                // the sequence goes on.
                if (data == null || data.itemsCount() == 0) {
                    onBreakingNewsFinishPlaying(SystemClock.elapsedRealtime(), true, true);
                } else {
                    breakingNews = data;
                    breakingNewsIndex = 0;
                    // The 1000L keeps the seconds-to-milliseconds product in long arithmetic.
                    stateController.setUpdateIntervalForBreakingNews(data.getInterval() * 1000L);
                    stateController.setBreakingNewsState(StateController.STATE_RECEIVED);
                    playBreakingNews();
                }
            }

            @Override
            public void onTimeout(SocketTimeoutException e) {
                onError(e);
            }

            @Override
            public void onError(Exception e) {
                LogFactory.get().e(AudioServiceController.class, "Fail to get breaking news", e);
                // The error is logged even for a stale request, but only a current request changes
                // state.
                if (sequenceId == startSequenceId) {
                    stateController.setBreakingNewsState(StateController.STATE_FAIL_TO_RECEIVE);
                    onBreakingNewsFinishPlaying(SystemClock.elapsedRealtime(), true, true);
                }
            }
        });
    }

    /**
     * Plays the next news item, or ends the news when all have played.
     */
    public void playBreakingNews() {
        // With no news loaded, the item is null and the news ends at once.
        BreakingNewsItem item = breakingNews != null ? breakingNews.itemAt(breakingNewsIndex) : null;
        // Advanced before the null check, so each call moves one item on whether or not that item
        // plays.
        breakingNewsIndex++;
        if (item == null) {
            // Running out of items counts as success: the time is recorded and the news is marked
            // as played.
            onBreakingNewsFinishPlaying(SystemClock.elapsedRealtime(), false, true);
        } else {
            stateController.setBreakingNewsState(StateController.STATE_PLAYING);
            startTimerForPeriodicallyBreakingNewsUIUpdate(item);
            // Played under CONTEXT_BREAKING_NEWS, so its end reaches the breaking news filter.
            mediaServiceFacade.playNative(item.getAudioUrl(), MediaPlayerService.CONTEXT_BREAKING_NEWS, true);
        }
    }

    public void setBreakingNewsPlaying(boolean breakingNewsPlaying) {
        this.breakingNewsPlaying = breakingNewsPlaying;
    }

    public void onBreakingNewsFinishPlaying(long finishedAt, boolean requestFailed, boolean playNext) {
        stopTimerForPeriodicallyBreakingNewsUIUpdate();
        stateController.setBreakingNewsState(StateController.STATE_FINISHED);
        // Played is true only when the news ran; a failed request leaves it false.
        stateController.setBreakingNewsPlayed(!requestFailed);
        if (!requestFailed) {
            stateController.setLastRequestBreakingNewsTime(finishedAt);
        }
        // The finish broadcast goes out only after setBreakingNewsPlaying(true). The flag is
        // cleared so the broadcast is sent only once.
        if (breakingNewsPlaying) {
            breakingNewsPlaying = false;
            sendCurrentMasterIntent(CurrentMasterFactory.INTENT_BREAKING_NEWS_FINISH, null);
        }
        if (playNext) {
            runNextPlay();
        }
    }

    /**
     * Shows the item in the current-master block, repeated so a block that starts listening
     * later still gets it.
     */
    private void startTimerForPeriodicallyBreakingNewsUIUpdate(final BreakingNewsItem item) {
        stopTimerForPeriodicallyBreakingNewsUIUpdate();
        breakingNewsUiTimer = new Timer("BreakingNewsUiTimer");
        // A delay of 0 sends the first broadcast at once, then one every BREAKING_NEWS_UI_PERIOD
        // ms on the timer's own thread until the timer is stopped.
        breakingNewsUiTimer.schedule(new TimerTask() {
            @Override
            public void run() {
                sendCurrentMasterIntent(CurrentMasterFactory.INTENT_BREAKING_NEWS, item.getJsonData());
            }
        }, 0, BREAKING_NEWS_UI_PERIOD);
    }

    public synchronized void stopTimerForPeriodicallyBreakingNewsUIUpdate() {
        // Does nothing when no timer runs, so finish, start and dispose can all call it.
        if (breakingNewsUiTimer != null) {
            breakingNewsUiTimer.cancel();
            breakingNewsUiTimer = null;
        }
    }

    private void sendCurrentMasterIntent(int type, String breakingNewsJson) {
        // Sent under the service's metadata action, so the receivers of track metadata also get
        // breaking news; INTENT_TYPE tells the two apart.
        Intent intent = new Intent(MediaPlayerService.METADATA_RECEIVED);
        intent.setPackage(appContext.getPackageName());
        intent.putExtra(CurrentMasterFactory.INTENT_TYPE, type);
        if (breakingNewsJson != null) {
            intent.putExtra(CurrentMasterFactory.INTENT_BREAING_NEWS_DATA, breakingNewsJson);
        }
        appContext.sendBroadcast(intent);
    }

    /**
     * After the alarm intro the radio goes on, also when the intro failed.
     */
    public void continueAlarmIntro(boolean failed) {
        log("Alarm intro finished" + (failed ? " with error" : ""));
        runNextPlay();
    }

    // ---------------------------------------------------------------- episodes

    public void changeEpisodeUrl(String url, String feedUrl, String preRoll) {
        // The previous episode is kept for callers. A new EpisodeInfo resets the pre-roll
        // progress, even for the same URL.
        previousEpisodeInfo = episodeInfo;
        episodeInfo = new EpisodeInfo(url, preRoll);
    }

    public EpisodeInfo getEpisodeInfo() {
        return episodeInfo;
    }

    public EpisodeInfo getPreviousEpisodeInfo() {
        return previousEpisodeInfo;
    }

    /**
     * Whether the service's episode is the one set by changeEpisodeUrl.
     */
    public boolean isEpisodeSame() {
        String serviceUrl = mediaServiceFacade.getEpisodeAudioUrl();
        // Case is ignored when comparing the URLs. An empty current URL never matches.
        return !TextUtils.isEmpty(episodeInfo.url) && episodeInfo.url.equalsIgnoreCase(serviceUrl);
    }

    public boolean isEpisodePlaying() {
        return isServicePlaying(MediaPlayerService.CONTEXT_FILE);
    }

    public boolean isEpisodeStopped() {
        return !isEpisodePlaying();
    }

    public boolean isEpisodeAdComplete() {
        int request = episodeInfo.getPrerollRequest();
        // True when there was no pre-roll or the pre-roll is done.
        return request != PREROLL_REQUESTED && request != PREROLL_PLAYING;
    }

    /**
     * Resumes the paused episode, or starts it: its pre-roll first when it has one, then the
     * episode from its saved position.
     */
    public void playEpisode() {
        // Only a paused episode with the same URL in the file context is resumed. Anything else
        // starts again from its saved position.
        if (isEpisodeSame() && getRawAudioServiceContext() == MediaPlayerService.CONTEXT_FILE
                && getRawAudioServiceState() == MediaPlayerService.STATE_PAUSED) {
            mediaServiceFacade.resumeNative(true);
            return;
        }
        if (TextUtils.isEmpty(episodeInfo.url)) {
            LogFactory.get().e(AudioServiceController.class, "No episode to play");
            return;
        }
        // Set before either branch, so the facade holds the episode URL even while its pre-roll
        // plays.
        mediaServiceFacade.setEpisodeAudioUrl(episodeInfo.url);
        if (episodeInfo.getPrerollRequest() == PREROLL_REQUESTED) {
            // Marked playing before the call, so the next playEpisode takes the episode branch.
            episodeInfo.setPrerollRequest(PREROLL_PLAYING);
            // The pre-roll's own position must not be saved as the episode's.
            episodeHistoryController.setCurrentPlayingEpisodeId(null);
            // The pre-roll plays under CONTEXT_FILE as well, so isEpisodePlaying is true during
            // it.
            mediaServiceFacade.playNative(episodeInfo.preRoll, MediaPlayerService.CONTEXT_FILE, true);
        } else {
            // A call made while the pre-roll is marked playing treats the pre-roll as finished.
            if (episodeInfo.getPrerollRequest() == PREROLL_PLAYING) {
                episodeInfo.setPrerollRequest(PREROLL_DONE);
            }
            // Negative stored positions are clamped, so -1 starts at 0.
            int position = Math.max(0, episodeHistoryController.getEpsiodePosition(episodeInfo.getEpisodeId()));
            // From here on, saved positions belong to this episode's id.
            episodeHistoryController.setCurrentPlayingEpisodeId(episodeInfo.getEpisodeId());
            mediaServiceFacade.playNative(appContext.getString(R.string.default_play_context), episodeInfo.url,
                    position, MediaPlayerService.CONTEXT_FILE, true);
        }
    }

    public void pauseEpisode() {
        mediaServiceFacade.pauseNative(true);
    }

    /**
     * Stops the episode (or song sample); the radio playing instead goes on.
     */
    public void stopEpisode() {
        // Other contexts, such as the radio stream, are left untouched.
        if (getRawAudioServiceContext() == MediaPlayerService.CONTEXT_FILE) {
            mediaServiceFacade.stopNative(MediaPlayerService.STOP_BY_USER, true);
        }
    }

    public void saveLastEpisodePosition(int position) {
        // Saved under whatever id playEpisode last set. While a pre-roll plays, that id is null.
        episodeHistoryController.savePositionForCurrentEpisode(position);
    }

    public int getEpisodePosition() {
        // Zero whenever something other than an episode owns the service.
        return getRawAudioServiceContext() == MediaPlayerService.CONTEXT_FILE ? mediaServiceFacade.getNativePosition() : 0;
    }

    public int getEpisodeDuration() {
        return getRawAudioServiceContext() == MediaPlayerService.CONTEXT_FILE ? mediaServiceFacade.getNativeDuration() : 0;
    }

    public void seekPlayingPosition(int position) {
        mediaServiceFacade.seekNative(position);
    }

    // ---------------------------------------------------------------- volume

    public int getMaxVolume() {
        return audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
    }

    public int getVolume() {
        return audioManager.getStreamVolume(AudioManager.STREAM_MUSIC);
    }

    public void setVolume(int volume) {
        // Clamped to 0..max: with a max of 15, 20 sets 15 and -3 sets 0. Flag 0 shows no system
        // volume UI.
        audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, Math.max(0, Math.min(volume, getMaxVolume())), 0);
    }

    public int getVolumePercent() {
        // Float division avoids integer truncation to 0. For example, volume 7 of 15 gives 46.67,
        // cut down to 46.
        return (int) (((float) getVolume()) / getMaxVolume() * 100.0f);
    }

    // ---------------------------------------------------------------- weather audio

    public boolean isWeatherAudioPlay() {
        return weatherRequestPending || isServicePlaying(MediaPlayerService.CONTEXT_WEATHER_AUDIO);
    }

    public WeatherAudio getWeatherAudio() {
        return weatherAudio;
    }

    public WeatherAudioListener getWeatherAudioListener() {
        return weatherAudioListener;
    }

    /**
     * Requests the weather for the current location and plays its lead, forecast and pre-roll.
     * What played before is handed to the listener, to come back through restoreCurrent.
     */
    public void startWeatherAudio(final WeatherAudioListener listener) {
        weatherAudioListener = listener;
        weatherAudio = null;
        weatherRequestPending = true;
        // Radio is checked first, so a pending pre-roll counts as radio. With nothing playing, the
        // stored state is null and restoreCurrent later does nothing.
        if (isRadioPlaying()) {
            listener.setStoredAudioServiceState(STORED_RADIO);
        } else if (isEpisodePlaying()) {
            listener.setStoredAudioServiceState(STORED_EPISODE);
        } else {
            listener.setStoredAudioServiceState(null);
        }
        // Each callback clears weatherRequestPending before it tells the listener.
        weatherHelper.requestWeatherAudio(appContext, handlerWrapper, new Runnable() {
            @Override
            public void run() {
                weatherRequestPending = false;
                listener.onFailReceiveLocation();
            }
        }, new Runnable() {
            @Override
            public void run() {
                weatherRequestPending = false;
                listener.onFailReceiveWeather();
            }
        }, new RunnableWithParams<String>() {
            @Override
            public void run() {
                weatherRequestPending = false;
                listener.onErrorFromService(getParam());
            }
        }, new RunnableWithParams<WeatherAudio>() {
            @Override
            public void run() {
                weatherRequestPending = false;
                weatherAudio = getParam();
                continuePlayAudioWeather();
            }
        });
    }

    /**
     * Plays the next weather part that has not started yet; with none left the listener hears
     * the end.
     */
    public void continuePlayAudioWeather() {
        // Each part's started flag is set before its URL is read, so a part that is missing or
        // fails is not tried again.
        String url = null;
        if (!weatherAudio.isLeadAudioStarted()) {
            weatherAudio.setLeadAudioStarted(true);
            url = weatherAudio.getLeadAudio();
        } else if (!weatherAudio.isForecastAudioStarted()) {
            weatherAudio.setForecastAudioStarted(true);
            url = weatherAudio.getForecastAudio();
        } else if (!weatherAudio.isPreRollAudioStarted()) {
            weatherAudio.setPreRollAudioStarted(true);
            if (weatherAudio.getPrerollAudio() != null) {
                url = weatherAudio.getPrerollAudio().getAudioUrl();
            }
        } else {
            if (weatherAudioListener != null) {
                weatherAudioListener.onAudioStopped();
                weatherAudioListener.setStoredAudioServiceState(null);
            }
            return;
        }
        // A missing part is skipped by recursing to the next one; for example, weather without a
        // forecast goes from the lead straight to the pre-roll. The recursion ends after at most
        // three parts.
        if (TextUtils.isEmpty(url)) {
            continuePlayAudioWeather();
        } else {
            mediaServiceFacade.playNative(url, MediaPlayerService.CONTEXT_WEATHER_AUDIO, true);
        }
    }

    public void restoreCurrent(Object storedState) {
        // equals on the boxed constants, so a null or unknown state matches neither and nothing is
        // resumed.
        if (STORED_RADIO.equals(storedState)) {
            playRadio();
        } else if (STORED_EPISODE.equals(storedState)) {
            playEpisode();
        }
    }

    // ---------------------------------------------------------------- alarm sound

    /**
     * Loads the alarm sound: an asset file when isLocal, otherwise a URL loaded in the background.
     * onErrorListener runs when it cannot be loaded.
     */
    public void prepareAlarm(String alarmUrl, boolean isLocal, final Runnable onErrorListener) {
        // Any previous player is released first, along with any preparation still in progress.
        shutdownAlarm();
        alarmPlayer = new MediaPlayer();
        // The alarm stream keeps the ring's volume apart from the music volume that setVolume
        // changes.
        alarmPlayer.setAudioStreamType(AudioManager.STREAM_ALARM);
        alarmPlayer.setOnErrorListener(new MediaPlayer.OnErrorListener() {
            @Override
            public boolean onError(MediaPlayer mp, int what, int extra) {
                LogFactory.get().e(AudioServiceController.class, "Alarm sound error " + what + "/" + extra);
                shutdownAlarm();
                if (onErrorListener != null) {
                    onErrorListener.run();
                }
                // Returning true marks the error as handled, so the player does not go on to call
                // a completion listener.
                return true;
            }
        });
        alarmPlayer.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
            @Override
            public void onPrepared(MediaPlayer mp) {
                // If startAlarm was called during loading, the looping mode it asked for is
                // applied now.
                alarmPrepared = true;
                if (alarmStartLooping != null) {
                    startAlarm(alarmStartLooping);
                }
            }
        });
        try {
            if (isLocal) {
                AssetFileDescriptor descriptor = appContext.getAssets().openFd(alarmUrl);
                // The offset and length select this asset inside the packed file. The descriptor
                // is closed once the source is set.
                alarmPlayer.setDataSource(descriptor.getFileDescriptor(), descriptor.getStartOffset(), descriptor.getLength());
                descriptor.close();
                alarmPlayer.prepare();
            } else {
                alarmPlayer.setDataSource(alarmUrl);
                // Network sources prepare in the background. Until onPrepared runs, startAlarm
                // only records the request.
                alarmPlayer.prepareAsync();
            }
        } catch (Exception e) {
            LogFactory.get().e(AudioServiceController.class, "Can't prepare alarm sound " + alarmUrl, e);
            shutdownAlarm();
            if (onErrorListener != null) {
                onErrorListener.run();
            }
        }
    }

    /**
     * A fraction of the alarm stream's maximum volume.
     */
    public void setAlarmVolume(float alarmVolume) {
        int max = audioManager.getStreamMaxVolume(AudioManager.STREAM_ALARM);
        // The fraction times the max, rounded: 0.5 with a max of 7 gives 4.
        audioManager.setStreamVolume(AudioManager.STREAM_ALARM, Math.round(alarmVolume * max), 0);
    }

    public void playAlarmOnce() {
        startAlarm(false);
    }

    /**
     * Rings the alarm; the radio started after this ring plays the alarm intro again.
     */
    public void playAlarmLoop() {
        alarmIntroPlayed = false;
        startAlarm(true);
    }

    private void startAlarm(boolean looping) {
        if (alarmPlayer == null) {
            LogFactory.get().e(AudioServiceController.class, "Alarm sound is not prepared");
        } else if (!alarmPrepared) {
            alarmStartLooping = looping;
        } else {
            alarmStartLooping = null;
            alarmPlayer.setLooping(looping);
            // Rewinds so each ring starts from the beginning.
            alarmPlayer.seekTo(0);
            alarmPlayer.start();
        }
    }

    public void stopPlayAlarm() {
        alarmStartLooping = null;
        if (alarmPlayer != null && alarmPrepared && alarmPlayer.isPlaying()) {
            // pause rather than stop keeps the player prepared, so the alarm can ring again
            // without a new prepare.
            alarmPlayer.pause();
        }
    }

    public void shutdownAlarm() {
        alarmStartLooping = null;
        // Reset along with the release, so startAlarm reports the sound as not prepared until
        // prepareAlarm runs again.
        alarmPrepared = false;
        if (alarmPlayer != null) {
            alarmPlayer.release();
            alarmPlayer = null;
        }
    }
}
