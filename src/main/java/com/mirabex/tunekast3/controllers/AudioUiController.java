/*
 * Connects the player views to an audio service controller. It wires the click, touch and seek
 * listeners on the radio (stream) and episode views, and repaints those views when the service
 * broadcasts a state change. initialize registers a broadcast receiver and starts a volume polling
 * timer; dispose undoes this. Views are kept in two maps keyed by their root ViewGroup, and every
 * update method loops over all registered containers, so each attached copy of the player shows
 * the same state. Several java.util.Timer instances post work to the main thread through
 * handlerWrapper: position refresh, rewind/forward counting, volume polling and auto-closing the
 * volume menu.
 */
package com.mirabex.tunekast3.controllers;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.drawable.ScaleDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.animation.RotateAnimation;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import com.mirabex.media.MediaPlayerService;
import com.mirabex.tunekast3.R;
import com.mirabex.tunekast3.models.StationProfile;
import com.mirabex.tunekast3.utils.MirabexAppUtils;
import com.mirabex.tunekast3.utils.ClosableEntity;
import com.mirabex.tunekast3.utils.HandlerWrapper;
import com.mirabex.tunekast3.utils.StorageDAO;
import com.mirabex.tunekast3.utils.TunekastReceiver;
import com.mirabex.tunekast3.utils.ViewContainer;
import com.mirabex.tunekast3.utils.animation.AnimationEndAdapter;
import com.mirabex.tunekast3.utils.calculations.UiCalculations;
import com.axhive.cache.atlas.ImageLoader;
import com.axhive.logging.LogFactory;
import com.google.inject.Inject;
import com.google.inject.Singleton;

import java.util.HashMap;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

/**
 * Guice keeps a single instance, so the view maps, timers and flags below are shared by every
 * screen that attaches player views.
 */
@Singleton
public class AudioUiController
        implements ClosableEntity, ObjectManager.ManagedObject {

    /**
     * Period in milliseconds of the position timer, which reads the service's episode position and
     * pushes it onto every episode seek bar once per second.
     */
    private final static int TIMER_PERIOD = 1000;
    /**
     * Period of the counting timer used while rewind or forward is held; each tick moves the
     * pending seek target by currentDelta, so holding forward advances 30 seconds per second.
     */
    private final static int COUNTING_TIMER_PERIOD = 1000;
    
    /**
     * Broadcast actions the service sends; getIntentFilter registers them and the receiver below
     * turns each one into radio and episode view updates.
     */
    public final static String PLAY_RADIO = "com.mirabex.WDTKAMAudioUiController.PlayRadio";
    public final static String PAUSE_RADIO = "com.mirabex.WDTKAMAudioUiController.PauseRadio";
    public final static String PAUSE_EPISODE = "com.mirabex.WDTKAMAudioUiController.PauseEpisode";
    public final static String RESUME_EPISODE = "com.mirabex.WDTKAMAudioUiController.ResumeEpisode";
    public final static String PLAY_EPISODE = "com.mirabex.WDTKAMAudioUiController.PlayEpisode";
    public final static String STOP_EPISODE = "com.mirabex.WDTKAMAudioUiController.StoppedEpisode";
    public final static String BUFFERING_RADIO = "com.mirabex.WDTKAMAudioUiController.BufferingRadio";
    public final static String BUFFERING_EPISODE = "com.mirabex.WDTKAMAudioUiController.BufferingEpisode";
    public final static String BUFFERING_EPISODE_PERCENT = "com.mirabex.WDTKAMAudioUiController.BufferingEpisodePercent";
    public final static String BUFFERING_STREAM_PERCENT = "com.mirabex.WDTKAMAudioUiController.BufferingStreamPercent";
    public final static String RECONNECTED_STREAM = "com.mirabex.WDTKAMAudioUiController.ReconnectedStream";
    public final static String STREAM_ERROR = "com.mirabex.WDTKAMAudioUiController.StreamError";
    public final static String EPISODE_INFO = "com.mirabex.WDTKAMAudioUiController.EpisodeInfo";
    /**
     * Boolean extra read from pause and stop broadcasts: true hides the time labels and disables
     * seeking, false shows and enables them.
     */
    public final static String EXTRA_EPISODE_HIDE_TRACK = "EPISODE_HIDE_TRACK";

    @Inject
    private AudioServiceController audioServiceController;

    @Inject
    private StorageDAO storageDAO;

    @Inject
    private ImageLoader imageLoader;

    @Inject
    private UiCalculations uiCalculations;

    /**
     * True while a rewind or forward button is held, so the position timer stops overwriting the
     * seek bar during the preview; always read and written under the lock on this.
     */
    private boolean stopAutoRefreshSeekBar = false;
    /**
     * Guards initialize and dispose so repeated calls do nothing until the opposite call has run.
     */
    private boolean inited = false;
    /**
     * Volume saved when the user mutes; -1 means not muted. A mute click saves and zeroes, the
     * next one restores and resets to -1, and a user drag on the volume bar also resets it to -1.
     */
    private int beforeMuteSoundLevel = -1;
    /**
     * Set by addEpisodePlayerView and read by tryToSeekOn.
     */
    private boolean isLocal = false;

    /**
     * Radio player containers keyed by the ViewGroup passed in; add and remove change it under the
     * lock on this, and the synchronized update methods iterate it.
     */
    private Map<ViewGroup, ViewContainer> radioViewContainers =
            new HashMap<ViewGroup, ViewContainer>();
    /**
     * Episode player containers keyed the same way; every episode repaint and progress update
     * loops over all of them.
     */
    private Map<ViewGroup, ViewContainer> episodeViewContainers =
            new HashMap<ViewGroup, ViewContainer>();
    private Timer positionTimer;
    private Context appContext;
    private HandlerWrapper handlerWrapper;
    private boolean isClosed;
    private Timer closeVolumeMenuTimer;
    /**
     * Pending seek target in milliseconds while a skip button is held; taken from the service
     * position on press and moved by currentDelta each counting tick.
     */
    private int currentPosition;
    /**
     * Milliseconds added per counting tick: +30000 for forward, -30000 for rewind.
     */
    private int currentDelta;
    private Timer audioUpdateTimer;
    private Timer countingTimer;
    /**
     * True while a reconnection dialog round is pending; guarded by messageBoxLocker and cleared
     * when a dialog is cancelled, so later messages are dropped until then.
     */
    private boolean isMessageShowing = false;
    private Object messageBoxLocker = new Object();
    /**
     * Last buffer percent received for a playing episode; volatile because the receiver writes it.
     */
    private volatile int maxAllowedPosition;
    
    /**
     * Maps each service broadcast to view updates; when one source plays or buffers, the other
     * source's views are shown as paused.
     */
    private TunekastReceiver audioServiceReceiver = new TunekastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String intentAction = intent.getAction();
            // Radio buffering shows the spinner on radio views and the play icon on episode views;
            // the broadcast extras pass through so a hide-track flag can apply.
            if (BUFFERING_RADIO.equals(intentAction)) {
                updateRadioUi(BUFFERING_RADIO);
                updateEpisodeUi(PAUSE_EPISODE, intent.getExtras());
            } else if (BUFFERING_EPISODE.equalsIgnoreCase(intentAction)) {
                updateEpisodeUi(BUFFERING_EPISODE, intent.getExtras());
                updateRadioUi(PAUSE_RADIO);
            }
            else if ( BUFFERING_EPISODE_PERCENT.equalsIgnoreCase( intentAction ) ) {
                // Buffer percent is only applied while an episode plays, so updates arriving after
                // a pause do not move the secondary progress.
                if ( audioServiceController.isEpisodePlaying() ) {
	                Bundle extras = intent.getExtras();
	                
	                if ( extras != null ) {
	                    // Bundle.getInt returns 0 when the key is absent, so a percent broadcast
	                    // without the value clears the buffered region.
	                    int buffer = extras.getInt( MediaPlayerService.BUFFER_PERCENT );
	                    
	                    maxAllowedPosition = buffer;
	                    
	                    updateProgressBuffer( buffer );
	                }
                }
            } else if ( BUFFERING_STREAM_PERCENT.equalsIgnoreCase( intentAction ) ) {
                // Defaults to 0 when the extra is missing; updateStreamProgress clamps the value
                // into 0..100.
                int percent = intent.getIntExtra( MediaPlayerService.BUFFER_PERCENT, 0 );
                
                updateStreamProgress( percent );
            }
            else if (PLAY_RADIO.equalsIgnoreCase(intentAction)) {
                updateRadioUi(PLAY_RADIO);
                updateEpisodeUi(PAUSE_EPISODE, intent.getExtras());
            } else if (PAUSE_RADIO.equalsIgnoreCase(intentAction)) {
                // Clears episode time labels and seek bars before the radio views are repainted as
                // paused.
                resetEpisodeProgress();
                updateRadioUi(PAUSE_RADIO);
            } else if (PLAY_EPISODE.equalsIgnoreCase(intentAction)) {
                // Starts polling first, then reads position and duration into labels and seek bar
                // max, then swaps icons; startPositionTimer replaces any timer already running.
                startPositionTimer();
                initializeEpisodeInfoIndicators();
                updateEpisodeUi(PLAY_EPISODE, intent.getExtras());
                updateRadioUi(PAUSE_RADIO);
            } else if (RESUME_EPISODE.equalsIgnoreCase(intentAction)) {
                updateEpisodeUi(RESUME_EPISODE, intent.getExtras());
                updateRadioUi(PAUSE_RADIO);
            } else if (PAUSE_EPISODE.equalsIgnoreCase(intentAction)) {
                updateEpisodeUi(PAUSE_EPISODE, intent.getExtras());
            } else if (STOP_EPISODE.equalsIgnoreCase(intentAction)) {
                // Polling stops before the reset so the timer no longer pushes positions onto the
                // cleared bars.
                stopPositionTimer();
                resetEpisodeProgress();
                updateEpisodeUi(STOP_EPISODE, intent.getExtras());
            } else if (RECONNECTED_STREAM.equalsIgnoreCase(intentAction)) {
                // Shows a dialog on the radio views; showErrorMessage drops it if an earlier
                // dialog round is still pending.
                showErrorMessage(appContext.getString(R.string.stream_reconnected));
            }
        }
    };

    @Override
    public void configure(Context context, Object config) {
        audioServiceController.configure(context, config);
    }

    @Override
    public void initialize(Context context, int flags) {
        // Only the first call does work; the application context is kept because this singleton
        // outlives any single screen.
        if (!inited) {
            appContext = context.getApplicationContext();
            isClosed = false;
            audioServiceController.initialize(appContext, flags);
            // Handler on the main looper: every timer task posts through it, so views are only
            // touched on the UI thread.
            handlerWrapper = new HandlerWrapper(appContext, new Handler(
                    Looper.getMainLooper()), this);
            audioServiceReceiver.registerReceiver(appContext, getIntentFilter());
            // Volume polling starts at once and runs every 500 ms until dispose.
            startVolumeUpdateTimer();
            inited = true;
        }
    }
    
    /**
     * Repaints radio views from the controller's current state instead of a broadcast: playing and
     * buffering shows the spinner, playing shows the play state, anything else shows paused.
     */
    public void updateViewAfterRecume() {
	 if (audioServiceController.isRadioPlaying()) {
	        if (audioServiceController.isBuffering())
	            updateRadioUi(BUFFERING_RADIO);
	        else
	            updateRadioUi(PLAY_RADIO);
	    } else
	           updateRadioUi(PAUSE_RADIO);
    }

    @Override
    public boolean isInitialized() {
        return inited;
    }

    @Override
    public void dispose() {
        // Undoes initialize; clearing both maps means any broadcast or queued tick that still
        // arrives updates no views.
        if (inited) {
            inited = false;
            audioServiceController.dispose();
            isClosed = true;            
            handlerWrapper.dispoce();
            audioServiceReceiver.unregisterReceiver(appContext);
            radioViewContainers.clear();
            episodeViewContainers.clear();
            cancelVolumeUpdateTimer();
            // These timers are cancelled and set to null here.
            stopCountingTimer();
            stopPositionTimer();
        }
    }

    public void onPlayRadio() {
        audioServiceController.playRadio();
    }

    public void onPauseRadio() {
        audioServiceController.pauseRadio();
    }

    public void onPlayEpisode() {
        audioServiceController.playEpisode();
    }

    public void prepareAlarm(String alarmUrl, boolean isLocal, Runnable onErrorListener) {
        audioServiceController.prepareAlarm(alarmUrl, isLocal, onErrorListener);
    }

    public void setAlarmVolume(float alarmVolume) {
        audioServiceController.setAlarmVolume(alarmVolume);
    }

    public void playAlarmOnce() {
        audioServiceController.playAlarmOnce();
    }

    public void playAlarmLoop() {
        audioServiceController.playAlarmLoop();
    }

    public void stopPlayAlarm() {
        audioServiceController.stopPlayAlarm();
    }

    public void shutdownAlarm() {
        audioServiceController.shutdownAlarm();
    }

    /**
     * The URL must be set on the service before playEpisode so the new episode is the one started.
     */
    public void onPlayEpisode(String url, String feedUrl, String preRoll) {
        audioServiceController.changeEpisodeUrl(url, feedUrl, preRoll);
        audioServiceController.playEpisode();
    }

    public void onPauseEpisode() {
        audioServiceController.pauseEpisode();
    }

    /**
     * Builds and wires a container for the radio player; adding the same ViewGroup again replaces
     * its earlier container.
     */
    public void addRadioPlayerView(ViewGroup viewToContainFirstTab,
                                   ViewGroup fullScreenLayout) {
        synchronized (this) {
            radioViewContainers.put(viewToContainFirstTab, createStreamViewContainer(
                    viewToContainFirstTab, fullScreenLayout));
        }
    }

    /**
     * Removing a view that was never added only logs an error.
     */
    public void removeRadioPlayerView(ViewGroup viewToRemove) {
        synchronized (this) {
            if (radioViewContainers != null) {
                ViewContainer cont = radioViewContainers.get(viewToRemove);
                if (cont != null) {
                    radioViewContainers.remove(viewToRemove);
                } else {
                    LogFactory.get().e(
                            AudioUiController.class,
                            "ViewContainer not found! "
                                    + (viewToRemove == null ? "null" : viewToRemove
                                    .toString()));
                }
            }
        }
    }

    /**
     * Chooses how to wire a new episode view from the service state: same file playing or paused
     * gets a container bound to the live episode; a different file, or a file context that is
     * neither playing nor paused, gets a container whose button switches the service to this URL;
     * any non-file context sets the URL on the service at once and gets a regular container. In
     * every case seeking is disabled while the episode ad is not complete.
     */
    public ViewContainer addEpisodePlayerView(ViewGroup viewToContainSecondTab, String url,
                                      String feedUrl, String preRoll, boolean isLocal) {
        ViewContainer result = null;
        this.isLocal = isLocal;
        String currentUrl = audioServiceController.getMediaServiceFacade()
                .getEpisodeAudioUrl();
        int playerState = audioServiceController.getRawAudioServiceState();
        int playContext = audioServiceController.getRawAudioServiceContext();
        // Buffering counts as playing, so reopening a view during buffering keeps it bound to the
        // live episode.
        boolean isPlaying = playerState == MediaPlayerService.STATE_PLAYING
                || playerState == MediaPlayerService.STATE_BUFFERING;

        boolean isPaused = playerState == MediaPlayerService.STATE_PAUSED;

        // Only the file context means an episode is loaded in the service; other contexts take the
        // final else branch.
        boolean isPlayingPodcast = playContext == MediaPlayerService.CONTEXT_FILE;

        // Both URLs must be non-empty and match ignoring case; for example "A.mp3" and "a.MP3"
        // match, while an empty current URL always falls to the "other" path.
        boolean isSameUrls = !TextUtils.isEmpty( currentUrl ) && !TextUtils.isEmpty( url ) && currentUrl.equalsIgnoreCase( url );
        if (isPlayingPodcast) {
            if (isPlaying) {
                if (isSameUrls) {
                	String action;
                	
                	// While buffering, the reattached view shows the spinner instead of the pause
                	// icon.
                	if ( playerState == MediaPlayerService.STATE_BUFFERING ) {
                		action = BUFFERING_EPISODE;
                	}
                	else {
                		action = PLAY_EPISODE;
                	}
                	
                    result = createEpisodeViewContainerForCurrent( viewToContainSecondTab );
                    episodeViewContainers.put(viewToContainSecondTab, result);
                    // PLAY and BUFFERING repaints never touch track state, so the ad check here is
                    // what keeps seeking disabled until the ad finishes.
                    if ( !audioServiceController.isEpisodeAdComplete() ) {
                    	episodeChangePlayerTrackState( false );
                    }
                    updateEpisodeUi(action, null);
                } else {
                    // Another episode is playing: this view shows zeroed progress and only
                    // switches the service to its URL when its button is clicked.
                    result = createEpisodeViewContainerForOther(viewToContainSecondTab, true, url, feedUrl, preRoll);
                    episodeViewContainers.put(viewToContainSecondTab, result);
                    if ( !audioServiceController.isEpisodeAdComplete() ) {
                    	episodeChangePlayerTrackState( false );
                    }
                }
            } else if (isPaused) {
                if (isSameUrls) {
                    result = createEpisodeViewContainerForCurrent( viewToContainSecondTab );
                    episodeViewContainers.put(viewToContainSecondTab, result);
                    // Same file paused: the view shows the play icon; null extras leave the track
                    // state to the ad check below.
                    updateEpisodeUi(PAUSE_EPISODE, null);
                    if ( !audioServiceController.isEpisodeAdComplete() ) {
                    	episodeChangePlayerTrackState( false );
                    }
                } else {
                    result = createEpisodeViewContainerForOther(viewToContainSecondTab, false, url, feedUrl, preRoll);
                    episodeViewContainers.put(viewToContainSecondTab, result);
                    if ( !audioServiceController.isEpisodeAdComplete() ) {
                    	episodeChangePlayerTrackState( false );
                    }
                }
            } else {
                // File context that is neither playing nor paused: same "other" wiring with zeroed
                // progress.
                result = createEpisodeViewContainerForOther(viewToContainSecondTab, false, url, feedUrl, preRoll);
                episodeViewContainers.put(viewToContainSecondTab, result);
                if ( !audioServiceController.isEpisodeAdComplete() ) {
                	episodeChangePlayerTrackState( false );
                }
            }
        } else {
            // Not in file context: the episode URL is set on the service right away, so this
            // view's play button starts this URL.
            audioServiceController.changeEpisodeUrl(url, feedUrl, preRoll);
            synchronized (this) {
                // createEpisodeViewContainer resets progress before the put below, so the reset
                // only reaches containers already registered.
                result = createEpisodeViewContainer(viewToContainSecondTab);
                episodeViewContainers.put(viewToContainSecondTab, result);
                if ( !audioServiceController.isEpisodeAdComplete() ) {
                	episodeChangePlayerTrackState( false );
                }
            }
        }
        
        return( result );
    }
    
    /**
     * Removing an unknown view only logs an error.
     */
    public void removeEpisodePlayerView(ViewGroup viewToRemove) {
        synchronized (this) {
            if (episodeViewContainers != null) {
                ViewContainer cont = episodeViewContainers.get(viewToRemove);
                if (cont != null) {
                    episodeViewContainers.remove(viewToRemove);
                } else {
                    LogFactory.get().e(
                            AudioUiController.class,
                            "ViewContainer not found! "
                                    + (viewToRemove == null ? "null" : viewToRemove
                                    .toString()));
                }
            }
        }
    }

    /**
     * Resumes radio only when the controller reports it was interrupted; otherwise does nothing.
     */
    public void playInterruptedRadio() {
        if (audioServiceController.isRadioInterrupted()) {
            onPlayRadio();
        }
    }

    public boolean isRadioStopped() {
        return audioServiceController.isRadioStopped();
    }

    public boolean isEpisodeStoppedy() {
        return audioServiceController.isEpisodeStopped();
    }

    public int getRawAudioServiceState() {
        return audioServiceController.getRawAudioServiceState();
    }

    public void stopEpisode() {
        audioServiceController.stopEpisode();
    }

    /**
     * Repaints radio views directly, without waiting for a service broadcast.
     */
    public void displayRadioWaiting() {
        updateRadioUi(BUFFERING_RADIO);
    }

    public void displayRadioStopped() {
        updateRadioUi(PAUSE_RADIO);
    }

    /**
     * Radio containers get their buttons, volume menu, station logo and sizes wired here, then the
     * volume bar.
     */
    private ViewContainer createStreamViewContainer(View viewToContainFirstTab,
                                            ViewGroup fullScreenLayout) {
        ViewContainer result = new ViewContainer(viewToContainFirstTab);
        initializeStreamButton(result, fullScreenLayout);
        initializeVolumeBar(result);
        return result;
    }

    /**
     * Bound to the episode the service already holds: progress starts from the service's duration
     * and position.
     */
    private ViewContainer createEpisodeViewContainerForCurrent(ViewGroup viewToContainSecondTabFrom) {
        ViewContainer result = new ViewContainer(viewToContainSecondTabFrom);
        initializeEpisodePlayButtonForCurrent(result);
        initializeEpisodeForwardButton(result);
        initializeEpisodeBackButton(result);
        initializeEpisodeProgressBarForCurrent(result);
        return result;
    }

    /**
     * Regular episode container; resetEpisodeProgress zeroes every container already in the map.
     */
    private ViewContainer createEpisodeViewContainer(View viewToContainSecondTab) {
        ViewContainer result = new ViewContainer(viewToContainSecondTab);
        initializeEpisodePlayButton(result);
        initializeEpisodeForwardButton(result);
        initializeEpisodeBackButton(result);
        initializeEpisodeProgressBar(result);
        resetEpisodeProgress();
        return result;
    }

    /**
     * For a view whose URL is not the service's episode: the play button swaps the episode in, the
     * skip buttons lose their touch listeners, and the seek bar is zeroed.
     */
    private ViewContainer createEpisodeViewContainerForOther(ViewGroup viewToContainSecondTabFrom, boolean isCurrentStream, String url, String feedUrl, String preRoll) {
        ViewContainer result = new ViewContainer(viewToContainSecondTabFrom);
        initializeEpisodePlayButtonEpisodeOther(viewToContainSecondTabFrom, result, isCurrentStream, url, feedUrl, preRoll);

        // findViewById returns null if the layout has no such button; the call then throws and is
        // logged instead of failing the setup.
        try {
            viewToContainSecondTabFrom.findViewById(R.id.episode_rewind_button).setOnTouchListener(null);
        } catch (Throwable th) {
            LogFactory.get().e(AudioUiController.class,
                    "cant clean up onTouchListener", th);
        }

        try {
            viewToContainSecondTabFrom.findViewById(R.id.episode_forward_button).setOnTouchListener(null);
        } catch (Throwable th) {
            LogFactory.get().e(AudioUiController.class,
                    "cant clean up onTouchListener", th);
        }

        initializeEpisodeProgressBarForOther(result);
        return result;
    }

    /**
     * Wires the radio controls: play and pause both toggle on the current radio state, connecting
     * and buffering controls pause, menu and share send broadcasts, the mute views toggle volume,
     * and the volume menu opens and auto-closes.
     */
    private void initializeStreamButton(final ViewContainer viewContainer,
                                        final ViewGroup fullScreenLayout) {
        viewContainer.getView(R.id.play_image_button).setOnClickListener(
                new View.OnClickListener() {
                    public void onClick(View v) {
                        // Both buttons run the same toggle, so whichever one is visible does the
                        // right thing.
                        if (audioServiceController.isRadioPlaying())
                            onPauseRadio();
                        else
                            onPlayRadio();
                    }
                });

        viewContainer.getView(R.id.pause_image_button).setOnClickListener(
                new View.OnClickListener() {
                    public void onClick(View v) {
                        if (audioServiceController.isRadioPlaying())
                            onPauseRadio();
                        else
                            onPlayRadio();
                    }
                });

        // Tapping the spinner or buffering percent while connecting cancels by pausing the radio.
        View.OnClickListener connectingClickListener = new View.OnClickListener() {
            public void onClick(View v) {
                AudioUiController.this.audioServiceController.pauseRadio();
            }
        };
        
        viewContainer.getView(R.id.connect_image_button).setOnClickListener(
                connectingClickListener);
        viewContainer.getView(R.id.buffering_image_button).setOnClickListener(
        		connectingClickListener);
        viewContainer.getView(R.id.buffering_text_view).setOnClickListener(
        		connectingClickListener);
        
        ((ImageView) viewContainer.getView(R.id.play_image_view_background))
                .setAlpha(128);

        // Opens the menu through an app broadcast rather than a direct call.
        viewContainer.getView(R.id.menu_image_view).setOnClickListener(
                new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        Intent intent = new Intent();
                        intent.setAction("com.mirabex.WDTKAM.menuItemClicked");
                        intent.putExtra(
                                "com.mirabex.WDTKAM.menuItemExtras",
                                "Open menu");
                        appContext.sendBroadcast(intent);
                    }
                });
        viewContainer.getView(R.id.volume_bar_mute_image_view)
                .setOnClickListener(new View.OnClickListener() {

                    @Override
                    public void onClick(View v) {
                        if (beforeMuteSoundLevel == -1) {
                            beforeMuteSoundLevel = audioServiceController
                                    .getVolume();
                            audioServiceController.setVolume(0);
                        } else {
                            audioServiceController
                                    .setVolume(beforeMuteSoundLevel);
                            beforeMuteSoundLevel = -1;
                        }
                        checkSoundMute((ImageView) v);

                    }
                });

        // Toggle for both mute views; for example volume 7 becomes 0 with 7 saved, and the next
        // click restores 7 and resets the saved level to -1.
        View.OnClickListener mutableClickListener = new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                if (beforeMuteSoundLevel == -1) {
                    beforeMuteSoundLevel = audioServiceController
                            .getVolume();
                    audioServiceController.setVolume(0);
                } else {
                    audioServiceController.setVolume(beforeMuteSoundLevel);
                    beforeMuteSoundLevel = -1;
                }
                // Only the clicked icon is updated here; the other one follows when the volume
                // poll moves the seek bar and its change listener checks both.
                checkSoundMute((ImageView) v);
            }
        };
        
        viewContainer.getView(R.id.volume_bar_mute_image_view)
                .setOnClickListener(mutableClickListener);
        viewContainer.getView(R.id.bottom_mute_image_view)
                .setOnClickListener(mutableClickListener);
        // Share also goes through the menu broadcast, with "Share" as the extra.
        viewContainer.getView(R.id.bottom_share_image_view).setOnClickListener(
                new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        Intent intent = new Intent();
                        intent.setAction("com.mirabex.WDTKAM.menuItemClicked");
                        intent.putExtra("com.mirabex.WDTKAM.menuItemExtras",
                                "Share");
                        appContext.sendBroadcast(intent);
                    }
                });

        // The volume menu is looked up in the full-screen layout, not in the container's own view.
        final RelativeLayout volumeMenuLayout = (RelativeLayout) fullScreenLayout
                .findViewById(R.id.volume_bar_layout);
        final RelativeLayout volumeMenuBackgroundLayout = (RelativeLayout) fullScreenLayout
                .findViewById(R.id.main_volume_menu_clickable);

        // Played when the menu opens; its end listener below starts the auto-close timer.
        final Animation showVolumeBarAnim = AnimationUtils.loadAnimation(appContext,
                R.anim.volume_bar_hide);
        // Played when the menu is closed through the background.
        final Animation hideVolumeBarAnim = AnimationUtils.loadAnimation(appContext,
                R.anim.volume_bar_show);

        // Shows the volume bar and stretches the clickable background over the rest of the screen,
        // so a tap anywhere above the bar closes the menu.
        View.OnClickListener openVolumeMenu = new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                volumeMenuLayout.setVisibility(View.VISIBLE);
                volumeMenuBackgroundLayout.setVisibility(View.VISIBLE);
                // measure(0, 0) passes UNSPECIFIED specs, so the bar reports its natural height
                // even before its first layout.
                volumeMenuLayout.measure(0, 0);
                int volumeHeight = volumeMenuLayout.getMeasuredHeight();

                int screenHeight = fullScreenLayout.getMeasuredHeight();
                // For example a 1200 px screen and a 200 px bar give a 1000 px background.
                int clickableBackgroundHeight = screenHeight - volumeHeight;

                ViewGroup.LayoutParams params = volumeMenuBackgroundLayout
                        .getLayoutParams();
                params.height = clickableBackgroundHeight;
                volumeMenuBackgroundLayout.setLayoutParams(params);

                volumeMenuLayout.startAnimation(showVolumeBarAnim);
            }
        };

        viewContainer.getView(R.id.bottom_volume_menu_image_view)
                .setOnClickListener(openVolumeMenu);
        viewContainer.getView(R.id.bottom_volume_menu_text_view)
                .setOnClickListener(openVolumeMenu);
        // The tag carries the background layout so the close timer can close the menu by clicking
        // it.
        viewContainer.getView(R.id.bottom_volume_menu_image_view).setTag(
                volumeMenuBackgroundLayout);
        // Closing hides both layouts and cancels any pending auto-close so it does not fire later.
        volumeMenuBackgroundLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                volumeMenuBackgroundLayout.setVisibility(View.GONE);
                cancelCloseVolumeMenuTimer();
                volumeMenuLayout.startAnimation(hideVolumeBarAnim);
                volumeMenuLayout.setVisibility(View.GONE);
            }
        });

        // The 5-second auto-close countdown starts only after the open animation ends.
        showVolumeBarAnim.setAnimationListener(new AnimationEndAdapter() {
            @Override
            public void onAnimationEnd(Animation animation) {
                startCloseVolumeMenuTimer();
            }
        });

        hideVolumeBarAnim.setAnimationListener(new AnimationEndAdapter() {
            @Override
            public void onAnimationEnd(Animation animation) {
            }
        });

        // Station logo and link are loaded on a background thread; sizes are applied right away.
        initializeStationButton(viewContainer);

        initializePlayerSizes(viewContainer);
    }

    /**
     * Hands each player view to uiCalculations.setup together with the id of a size rule; some
     * calls pass the container and others a single view from it.
     */
    private void initializePlayerSizes(ViewContainer viewContainer) {

        uiCalculations.setup(R.id.main_player, viewContainer);

        uiCalculations.setup(R.id.ui_player_button_size,
                viewContainer.getView(R.id.player_button_frame_layout));

        uiCalculations.setup(R.id.ui_player_button_size,
                viewContainer.getView(R.id.play_view_layout));
        uiCalculations.setup(R.id.ui_player_button_size,
                viewContainer.getView(R.id.pause_view_layout));
        uiCalculations.setup(R.id.ui_player_button_size,
                viewContainer.getView(R.id.loading_view_layout));

        uiCalculations.setup(R.id.ui_player_button_size,
                viewContainer.getView(R.id.play_image_view_background));
        uiCalculations.setup(R.id.ui_player_button_size,
                viewContainer.getView(R.id.play_image_view));
        uiCalculations.setup(R.id.ui_player_button_label_size,
                viewContainer.getView(R.id.play_image_button));

        uiCalculations.setup(R.id.ui_player_button_size,
                viewContainer.getView(R.id.pause_image_button_background));
        uiCalculations.setup(R.id.ui_player_button_label_size,
                viewContainer.getView(R.id.pause_image_button));

        uiCalculations.setup(R.id.ui_player_button_size,
                viewContainer.getView(R.id.loading_image_view));
        uiCalculations.setup(R.id.ui_player_button_label_size,
                viewContainer.getView(R.id.connect_image_button));
        uiCalculations.setup(R.id.ui_player_button_label_size,
                viewContainer.getView(R.id.buffering_image_button));
        
        uiCalculations.setup(R.id.ui_player_top_buffering_margin,
                viewContainer.getView(R.id.buffering_text_view));

        uiCalculations.setup(R.id.menu_image_view, viewContainer);
        uiCalculations.setup(R.id.bottom_share_image_view, viewContainer);
        uiCalculations.setup(R.id.volume_bar_mute_image_view, viewContainer);
        uiCalculations.setup(R.id.bottom_mute_image_view, viewContainer);
        uiCalculations.setup(R.id.bottom_mute_image_view,
                viewContainer.getView(R.id.volume_bar_mute_image_view));

        uiCalculations.setup(R.id.volume_bar_player_seekbar, viewContainer);

        uiCalculations.setup(R.id.bottom_volume_controls_layout, viewContainer);
        uiCalculations.setup(R.id.bottom_volume_menu_image_view, viewContainer);

        uiCalculations.setup(R.id.ui_player_bottom_layout_size,
                viewContainer.getView(R.id.volume_bar_layout));
        uiCalculations.setup(R.id.ui_player_bottom_layout_size,
                viewContainer.getView(R.id.bottom_controls_layout));

        uiCalculations.setup(R.id.station_image_view, viewContainer);
    }

    /**
     * Reads the stored station profile off the main thread; when one exists it starts the logo
     * load and posts the click listener onto the main thread. Without a profile the station image
     * keeps no listener.
     */
    private void initializeStationButton(final ViewContainer viewContainer) {
        new Thread(new Runnable() {
            @Override
            public void run() {

                final StationProfile stationProfile = (StationProfile) storageDAO
                        .restoreDataWithParam(StationProfile.class, false);
                if (stationProfile != null) {
                    loadLogoImage(viewContainer,
                            stationProfile.getLogoUrl(),
                            stationProfile.getLogoMd5());

                    handlerWrapper.post(new Runnable() {
                        @Override
                        public void run() {
                            viewContainer
                                    .getView(R.id.station_image_view)
                                    .setOnClickListener(
                                            new View.OnClickListener() {
                                                @Override
                                                public void onClick(View v) {
                                                    // The station image opens the station website
                                                    // through the app's slider broadcast with action
                                                    // type "web1".
                                                    Intent intent = new Intent();
                                                    intent.setAction("com.mirabex.WDTKAM.sliderOrCurrentMasterItemClicked");
                                                    intent.putExtra("action_type", "web1");
                                                    intent.putExtra("action_url", stationProfile.getWebSiteUrl());
                                                    appContext.sendBroadcast(intent);
                                                }
                                            });
                        }
                    });
                }
            }
        }).start();
    }

    /**
     * Loads the logo asynchronously and decodes it with loadNonPurgeableBitmap; a null result or
     * bitmap leaves the current image in place.
     */
    private void loadLogoImage(ViewContainer viewContainer, final String url, String md5) {
        final ImageView menuButtonView = viewContainer.getImageView(R.id.station_image_view);

        LogFactory.get().i( AudioUiController.class, "Loading logo image, url=" + url );

        LogFactory.get().i( AudioUiController.class, "Loading logo image 2, url=" + url );

        imageLoader.asyncLoadImage(url, "logo-icon", md5, true,
                new ImageLoader.LoadedCallback() {

                    @Override
                    public void loaded(final ImageLoader.ImageLoaderResult result) {

                        LogFactory.get().i( AudioUiController.class, "Loading logo image 3, url=" + url );
                        
                        if (result != null) {

                            LogFactory.get().i( AudioUiController.class, "Loading logo image 4, url=" + url );
                            
                            final Bitmap bitmap = MirabexAppUtils
                                    .loadNonPurgeableBitmap(result.getRawImage());
                            if (bitmap != null) {
                                // The loader callback may run off the main thread, so the bitmap
                                // is set through the main-thread handler.
                                handlerWrapper.post(new Runnable() {

                                    @Override
                                    public void run() {
                                        LogFactory.get().i( AudioUiController.class, "Loading logo image 5, url=" + url );
                                        
                                        menuButtonView.setImageBitmap(bitmap);
                                    }
                                });
                            }
                        }
                    }
                }, null);
    }

    /**
     * Chooses the icon from the service volume after any change, so it matches the real state even
     * if the change did not apply.
     */
    private void checkSoundMute(ImageView view) {
        if (audioServiceController.getVolume() == 0)
            view.setImageResource(R.drawable.speaker_mute);
        else
            view.setImageResource(R.drawable.speaker);
    }

    /**
     * Pauses only when the service holds this same episode and it is playing; any other state
     * starts playback.
     */
    private void initializeEpisodePlayButton(ViewContainer viewContainer) {
        viewContainer.setOnClickListener(R.id.episode_button_frame_layout,
                new View.OnClickListener() {
                    public void onClick(View v) {
                        if (audioServiceController.isEpisodeSame()
                                && audioServiceController
                                        .isEpisodePlaying())
                            onPauseEpisode();
                        else
                            onPlayEpisode();
                    }
                });
    }

    private void initializeEpisodePlayButtonForCurrent(
            ViewContainer viewContainer) {
        viewContainer.setOnClickListener(R.id.episode_button_frame_layout,
                new View.OnClickListener() {
                    public void onClick(View v) {
                        if (audioServiceController.isEpisodeSame()
                                && audioServiceController.isEpisodePlaying())
                            onPauseEpisode();
                        else
                            onPlayEpisode();

                    }
                });
    }

    /**
     * Applies to every episode container: false hides the time labels (INVISIBLE, so layout space
     * is kept) and disables the seek bar and both skip buttons; true restores them.
     */
    public void episodeChangePlayerTrackState(boolean canTrack) {
        for ( ViewContainer viewCont : episodeViewContainers.values() ) {
            if ( canTrack ) {
                viewCont.getView( R.id.episode_start_time_textview ).setVisibility( View.VISIBLE );
                viewCont.getView( R.id.episode_end_time_textview ).setVisibility( View.VISIBLE );
                ((SeekBar) viewCont.getView( R.id.episode_seekbar )).setEnabled(true);
                ((Button) viewCont.getView( R.id.episode_rewind_button )).setEnabled(true);
                ((Button) viewCont.getView( R.id.episode_forward_button )).setEnabled(true);
            }
            else {
                viewCont.getView( R.id.episode_start_time_textview ).setVisibility( View.INVISIBLE );
                viewCont.getView( R.id.episode_end_time_textview ).setVisibility( View.INVISIBLE );
                ((SeekBar) viewCont.getView(R.id.episode_seekbar)).setEnabled(false);
                ((Button) viewCont.getView(R.id.episode_rewind_button))
                        .setEnabled(false);
                ((Button) viewCont.getView(R.id.episode_forward_button))
                        .setEnabled(false);
            }
        }
    }

    /**
     * Clicking detaches this view's container, points the service at the new URL, rebuilds a
     * regular container for the same view, shows the spinner and then starts playback.
     */
    private void initializeEpisodePlayButtonEpisodeOther(final ViewGroup view,
                                                         ViewContainer viewContainer, boolean isCurrentStream,
                                                         final String url, final String feedUrl,
                                                         final String preRoll) {

        viewContainer.setOnClickListener(R.id.episode_button_frame_layout,
                new View.OnClickListener() {
                    public void onClick(View v) {
                        removeEpisodePlayerView(view);
                        audioServiceController.changeEpisodeUrl(url, feedUrl,
                                preRoll);
                        synchronized ( this ) {
                            ViewContainer result = createEpisodeViewContainer(view);
                            episodeViewContainers.put(view, result);
                        }
                        // The spinner is shown before playback starts, so the view has feedback
                        // until the service's first broadcast.
                        updateEpisodeUi(BUFFERING_EPISODE, null);
                        onPlayEpisode();
                    }
                });
    }

    /**
     * Forward moves the target by +30000 ms per tick; touches are ignored and returned as
     * unhandled unless the service holds this episode and it plays.
     */
    private void initializeEpisodeForwardButton(ViewContainer viewContainer) {
        LogFactory.get().i(AudioUiController.class,
                "Setting up onTouchListener for forward button");

        viewContainer.firstTimeSetOnTouchListener(
                R.id.episode_forward_button, new View.OnTouchListener() {
                    @Override
                    public boolean onTouch(View v, MotionEvent event) {
                        boolean result = false;
                        if (audioServiceController.isEpisodeSame()
                                && audioServiceController
                                        .isEpisodePlaying()) {
                            result = handleRewindForward(event, 30000); // 30 sec
                        }
                        return (result);
                    }
                });
    }

    /**
     * Rewind moves the target by -30000 ms per tick, with the same same-and-playing condition as
     * forward.
     */
    private void initializeEpisodeBackButton(ViewContainer viewContainer) {
        LogFactory.get().i(AudioUiController.class,
                "Setting up onTouchListener for backward button");
        viewContainer.firstTimeSetOnTouchListener(R.id.episode_rewind_button,
                new View.OnTouchListener() {
                    @Override
                    public boolean onTouch(View v, MotionEvent event) {
                        LogFactory.get().i(AudioUiController.class,
                                "backward is touched");
                        boolean result = false;
                        if (audioServiceController.isEpisodeSame()
                                && audioServiceController
                                        .isEpisodePlaying())
                            result = handleRewindForward(event, -30000); // 30 sec back
                        return (result);
                    }
                });
    }

	/**
	 * Fills the time labels and sets each seek bar's max from the service when an episode starts
	 * playing.
	 */
	private void initializeEpisodeInfoIndicators() {
		int currentPosition = audioServiceController.getEpisodePosition();
		int currentDuration = audioServiceController.getEpisodeDuration();
		
		updateProgressTime( currentPosition, currentDuration );
		updateProgressMaxPosition( currentDuration );
	}
	
    /**
     * Clears the listener first so the zeroing calls trigger no label updates; the time labels are
     * replaced by their background views.
     */
    private void initializeEpisodeProgressBarForOther(ViewContainer viewContainer) {
        SeekBar episodeSeekBar = viewContainer.getView(R.id.episode_seekbar);
        episodeSeekBar.setOnSeekBarChangeListener(null);
        episodeSeekBar.setSecondaryProgress(0);
        episodeSeekBar.setMax(0);
        episodeSeekBar.setProgress(0);
        viewContainer.setVisibility(R.id.episode_start_time_textview, View.INVISIBLE);
        viewContainer.setVisibility(R.id.episode_end_time_textview, View.INVISIBLE);
        viewContainer.setVisibility(R.id.episode_start_time_textview_background, View.VISIBLE);
        viewContainer.setVisibility(R.id.episode_end_time_textview_background, View.VISIBLE);
    }
    
    /**
     * Seeking is applied only when the thumb is released, and only while playing; every progress
     * change, from the user or the timer, rewrites the time labels.
     */
    private void initializeEpisodeProgressBar(ViewContainer viewContainer) {

        viewContainer.setVisibility(R.id.episode_start_time_textview, View.VISIBLE);
        viewContainer.setVisibility(R.id.episode_end_time_textview, View.VISIBLE);
        viewContainer.setVisibility(R.id.episode_start_time_textview_background, View.GONE);
        viewContainer.setVisibility(R.id.episode_end_time_textview_background, View.GONE);
        
        ((SeekBar) viewContainer.getView(R.id.episode_seekbar))
                .setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public void onStopTrackingTouch(SeekBar seekBar) {
			    		if ( audioServiceController.isEpisodePlaying() ) {	
                               audioServiceController.seekPlayingPosition(seekBar.getProgress());
			    		}
                    }

                    @Override
                    public void onStartTrackingTouch(SeekBar seekBar) {
                    }

                    @Override
                    public void onProgressChanged(SeekBar seekBar,
                            int progress, boolean fromUser) {
                        updateProgressTime(seekBar.getProgress(), seekBar.getMax());
                    }
                });
        
        
    }

    /**
     * Same as the regular setup, but max and progress come from the episode already loaded in the
     * service.
     */
    private void initializeEpisodeProgressBarForCurrent(ViewContainer viewContainer) {

        viewContainer.setVisibility(R.id.episode_start_time_textview, View.VISIBLE);
        viewContainer.setVisibility(R.id.episode_end_time_textview, View.VISIBLE);
        viewContainer.setVisibility(R.id.episode_start_time_textview_background, View.GONE);
        viewContainer.setVisibility(R.id.episode_end_time_textview_background, View.GONE);
        SeekBar episodeSeekBar = viewContainer.getView(R.id.episode_seekbar);
        episodeSeekBar.setMax(audioServiceController.getEpisodeDuration());
        episodeSeekBar.setProgress(audioServiceController.getEpisodePosition());
        episodeSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
		    	if ( audioServiceController.isEpisodePlaying() ) {	
 		       		audioServiceController.seekPlayingPosition(seekBar.getProgress());
		    	}
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            @Override
            public void onProgressChanged(SeekBar seekBar, int progress,
                                          boolean fromUser) {
                updateProgressTime(seekBar.getProgress(), seekBar.getMax());
            }
        });
    }

    /**
     * Press freezes seek-bar refresh, records delta and start position, and starts counting;
     * release stops counting and seeks to the result; cancel stops without seeking. Other actions
     * return false. Example: start 120000 ms forward, three ticks give 210000 ms.
     */
    private boolean handleRewindForward(MotionEvent event, int delta) {
    	boolean result = false;
    	
    	if ( audioServiceController.isEpisodePlaying() ) {
	        if (event.getAction() == MotionEvent.ACTION_DOWN) {
	            synchronized (this) {
	                stopAutoRefreshSeekBar = true;
	            }
	
	            currentDelta = delta;
	            currentPosition = audioServiceController.getEpisodePosition();
	            // The counting timer's first tick has no delay, so even a short press schedules
	            // one step.
	            startCountingTimer();
	            result = true;
	        } else if (event.getAction() == MotionEvent.ACTION_UP) {
	            stopCountingTimer();
	            // The seek uses the target built up by the ticks; tryToSeekOn drops it if playback
	            // stopped meanwhile.
	            tryToSeekOn(currentPosition);
	            synchronized (this) {
	                stopAutoRefreshSeekBar = false;
	            }
	            result = true;
	        } else if (event.getAction() == MotionEvent.ACTION_CANCEL) {
	            stopCountingTimer();
	            synchronized (this) {
	                stopAutoRefreshSeekBar = false;
	            }
	            result = true;
	        }
    	}
        return (result);
    }

    /**
     * Every action the receiver may get must be listed here, or its broadcasts never reach
     * onReceive.
     */
    private IntentFilter getIntentFilter() {
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction(BUFFERING_EPISODE);
        intentFilter.addAction( BUFFERING_EPISODE_PERCENT);
        intentFilter.addAction(BUFFERING_RADIO);
        intentFilter.addAction( BUFFERING_STREAM_PERCENT );
        intentFilter.addAction(PLAY_EPISODE);
        intentFilter.addAction( PLAY_RADIO );
        intentFilter.addAction(PAUSE_EPISODE);
        intentFilter.addAction(PAUSE_RADIO);
        intentFilter.addAction(RESUME_EPISODE);
        intentFilter.addAction(STOP_EPISODE);
        intentFilter.addAction(RECONNECTED_STREAM);
        intentFilter.addAction(STREAM_ERROR);
        return intentFilter;
    }

    /**
     * Replaces any running timer, then polls the episode position every second and posts the seek
     * bar update onto the main thread.
     */
    private synchronized void startPositionTimer() {
        if (positionTimer != null) {
            stopPositionTimer();
        }

        positionTimer = new Timer("UpdateProgressUpdateTimer");
        positionTimer.schedule(new TimerTask() {
            public void run() {
                handlerWrapper.post(new Runnable() {
                    public void run() {
                        int currentPosition = audioServiceController
                                .getEpisodePosition();
                        boolean localStopAutoRefreshSeekBar = false;

                        // The flag is copied under the lock so the check and the press handler see
                        // one value.
                        synchronized (AudioUiController.this) {
                            localStopAutoRefreshSeekBar = stopAutoRefreshSeekBar;
                        }

                        // While a skip button is held the bar keeps its place; labels come from
                        // the counting timer instead.
                        if (!localStopAutoRefreshSeekBar) {
                            updateProgressPosition(currentPosition);
                        }
                    }
                });
            }
        }, 0, TIMER_PERIOD);
    }

    private synchronized void stopPositionTimer() {
        if (positionTimer != null) {
            positionTimer.cancel();
            positionTimer = null;
        }
    }

    /**
     * Each tick, posted to the main thread, moves the target by currentDelta and clamps it to
     * 0..duration-1000; for example duration 300000 and target 290000 plus 30000 become 299000.
     */
    protected synchronized void startCountingTimer() {

        if (countingTimer != null) {
            stopCountingTimer();
        }

        countingTimer = new Timer("SetProgressUpdateTimer");
        countingTimer.schedule(new TimerTask() {
            public void run() {
                handlerWrapper.post(new Runnable() {
                    public void run() {
                        currentPosition += currentDelta;

                        if (currentPosition < 0) {
                            currentPosition = 0;
                        }

                        int maxPos = audioServiceController.getEpisodeDuration();

                        if (currentPosition > maxPos - 1000)
                            currentPosition = maxPos - 1000;

                        // Only the labels show the preview; the bar moves once the seek is applied
                        // on release.
                        updateProgressTime(currentPosition, maxPos);
                    }
                });
            }
        }, 0, COUNTING_TIMER_PERIOD);
    }

    private synchronized void stopCountingTimer() {
        if (countingTimer != null) {
            countingTimer.cancel();
            countingTimer = null;
        }
    }

    /**
     * Seeks only while an episode plays; otherwise the position is only logged and dropped.
     */
    public void tryToSeekOn(int position) {
        LogFactory.get().i(AudioUiController.class,
                "Trying to seek to " + position);

    	if ( audioServiceController.isEpisodePlaying() ) {
	        if (isLocal) {
	            audioServiceController.seekPlayingPosition(position);
	        } else {
	            audioServiceController.seekPlayingPosition(position);
	        }
        }
    }

    /**
     * Sets up the volume bar only if the layout has one; the label and bar start from the
     * service's current volume.
     */
    private void initializeVolumeBar(final ViewContainer viewContainer) {
        final ImageView radioMuteButton = viewContainer.getView(R.id.volume_bar_mute_image_view);
        final ImageView bottomRadioMuteButton = viewContainer.getView(R.id.bottom_mute_image_view);
        SeekBar volumeSeekBar = viewContainer.getView(R.id.volume_bar_player_seekbar);
        final TextView volumeMenuVolumeLabel = viewContainer.getView(R.id.bottom_volume_menu_text_view);

        if (volumeSeekBar != null) {
            ScaleDrawable volumeThumb = (ScaleDrawable) appContext.getResources().getDrawable(R.drawable.volume_button);
            // A ScaleDrawable draws nothing at level 0, so a nonzero level is needed for the thumb
            // to appear.
            volumeThumb.setLevel(1);
            volumeSeekBar.setThumb(volumeThumb);
            volumeSeekBar.setMax(audioServiceController.getMaxVolume());
            volumeSeekBar.setProgress(audioServiceController.getVolume());
            volumeMenuVolumeLabel.setText(audioServiceController.getVolumePercent() + "%");

            volumeSeekBar
                    .setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                        @Override
                        public void onStopTrackingTouch(SeekBar seekBar) {
                            // On release the volume is applied, all bars and labels are refreshed,
                            // and the 5-second auto-close restarts.
                            audioServiceController.setVolume(seekBar
                                    .getProgress());
                            int maxVolume = audioServiceController
                                    .getMaxVolume();
                            updateVolumeSeekbar(seekBar.getProgress(),
                                    maxVolume);
                            startCloseVolumeMenuTimer();
                        }

                        @Override
                        public void onStartTrackingTouch(SeekBar seekBar) {
                            // Dragging cancels auto-close so the menu does not close under the
                            // finger.
                            cancelCloseVolumeMenuTimer();
                        }

                        @Override
                        public void onProgressChanged(SeekBar seekBar,
                                                      int progress, boolean fromUser) {
                            // Runs for user drags and for programmatic setProgress calls such as
                            // the 500 ms poll, and sets the service volume each time.
                            int maxVolume = audioServiceController
                                    .getMaxVolume();
                            audioServiceController.setVolume(progress);
                            updateVolumeSeekbar(seekBar.getProgress(),
                                    maxVolume);
                            // A user drag clears the saved mute level, so a later unmute does not
                            // jump back to an old volume.
                            if (fromUser)
                                beforeMuteSoundLevel = -1;
                            checkSoundMute(radioMuteButton);
                            checkSoundMute(bottomRadioMuteButton);
                        }
                    });
        }
    }

    /**
     * One-shot timer: after 5000 ms it closes the volume menu on every radio container by clicking
     * the background view stored in the tag; errors per container are ignored.
     */
    public void startCloseVolumeMenuTimer() {
        cancelCloseVolumeMenuTimer();
        closeVolumeMenuTimer = new Timer("CancelVolumeMenuTimer");
        closeVolumeMenuTimer.schedule(new TimerTask() {
            public void run() {
                handlerWrapper.post(new Runnable() {
                    public void run() {
                        for (ViewContainer viewCont : radioViewContainers.values()) {
                            try {
                                View volumeMenuImageView = viewCont
                                        .getView(R.id.bottom_volume_menu_image_view);
                                if (volumeMenuImageView != null) {
                                    if (volumeMenuImageView.getTag() != null
                                            && volumeMenuImageView.getTag() instanceof View) {
                                        ((View) volumeMenuImageView.getTag()).performClick();
                                    }
                                }
                            } catch (Exception ex) {
                            }
                        }
                    }
                });
            }
        }, 5000);
    }

    public void cancelCloseVolumeMenuTimer() {
        if (closeVolumeMenuTimer != null) {
            closeVolumeMenuTimer.cancel();
            closeVolumeMenuTimer = null;
        }
    }

    /**
     * Polls the service volume every 500 ms at fixed rate and mirrors it into every volume bar and
     * label, so external volume changes show up.
     */
    public void startVolumeUpdateTimer() {
        cancelVolumeUpdateTimer();
        if (audioUpdateTimer == null) {
            audioUpdateTimer = new Timer("UpdateVolumeTimer");
            audioUpdateTimer.scheduleAtFixedRate(new TimerTask() {
                @Override
                public void run() {
                    handlerWrapper.post(new Runnable() {
                        public void run() {
                            int maxVolume = audioServiceController.getMaxVolume();
                            int currentVolume = audioServiceController.getVolume();
                            updateVolumeSeekbar(currentVolume,
                                    maxVolume);
                        }
                    });
                }
            }, 0, 500);
        }
    }

    public void cancelVolumeUpdateTimer() {
        if (audioUpdateTimer != null) {
            audioUpdateTimer.cancel();
            audioUpdateTimer = null;
        }
    }

    @Override
    public boolean isClosed() {
        return (isClosed);
    }

    public AudioServiceController getController() {
        return audioServiceController;
    }

    @Override
    public int getName() {
        return ObjectManager.Names.AUDIO_UI_CONTROLLER;
    }

    public String getCurrentServiceUrl() {
        return audioServiceController.getCurrentServiceUrl();
    }

    /**
     * Shows exactly one of the play, pause and loading layouts on every radio container; action
     * strings other than the three handled leave the views unchanged.
     */
    private synchronized void updateRadioUi(final String action) {
        for (ViewContainer viewCont : radioViewContainers.values()) {
            if (PLAY_RADIO.equals(action)) {
                View loadingView = viewCont
                        .getView(R.id.loading_image_view);
                loadingView.clearAnimation();
                viewCont.getView(R.id.loading_view_layout).setVisibility(
                        View.GONE);
                viewCont.getView(R.id.pause_view_layout).setVisibility(View.GONE);
                viewCont.getView(R.id.play_view_layout).setVisibility(View.VISIBLE);
                View playView = viewCont.getView(R.id.play_image_view);
                // The playing state pulses the play image with a repeating fade.
                setAnimationsForView(playView);
            } else if (BUFFERING_RADIO.equals(action)) {
                View playView = viewCont.getView(R.id.play_image_view);
                playView.clearAnimation();
                viewCont.getView(R.id.play_view_layout).setVisibility(View.GONE);
                viewCont.getView(R.id.pause_view_layout).setVisibility(View.GONE);
                viewCont.getView(R.id.loading_view_layout).setVisibility(
                        View.VISIBLE);
                View loadingImageView = viewCont
                        .getView(R.id.loading_image_view);
                // Spinner rotates once per 2000 ms; the percent label stays hidden until the next
                // percent broadcast shows it.
                loadingImageView.startAnimation(getAlphaRotation(2000));
                viewCont.getView(R.id.buffering_image_button).setVisibility(View.GONE);
                viewCont.getView(R.id.buffering_text_view).setVisibility(View.GONE);
            }
            else if (PAUSE_RADIO.equals(action)) {
                // Both animations are cleared so nothing keeps running behind the pause layout.
                View playView = viewCont.getView(R.id.play_image_view);
                playView.clearAnimation();
                viewCont.getView(R.id.play_view_layout).setVisibility(View.GONE);
                View loadingView = viewCont
                        .getView(R.id.loading_image_view);
                loadingView.clearAnimation();
                viewCont.getView(R.id.loading_view_layout).setVisibility(
                        View.GONE);
                viewCont.getView(R.id.pause_view_layout).setVisibility(
                        View.VISIBLE);
            }
        }
    }

    /**
     * PLAY and RESUME show the pause icon, BUFFERING shows the spinner, PAUSE and STOP show the
     * play icon and, when extras are present, set the track state from EXTRA_EPISODE_HIDE_TRACK.
     */
    private synchronized void updateEpisodeUi(final String action,
                                              final Bundle extras) {
        for (ViewContainer viewCont : episodeViewContainers.values()) {
            if (PLAY_EPISODE.equals(action)
                    || (RESUME_EPISODE.equals(action))) {
                stopAnimation(viewCont, R.id.episode_loading_image_view);
                viewCont.setVisibility(R.id.episode_play_image_view, View.GONE);
                viewCont.setVisibility(R.id.episode_pause_image_view,
                        View.VISIBLE);
            } else if (BUFFERING_EPISODE.equals(action)) {
                viewCont.setVisibility(R.id.episode_play_image_view, View.GONE);
                viewCont.setVisibility(R.id.episode_pause_image_view,
                        View.GONE);
                startAnimation(viewCont, R.id.episode_loading_image_view);
            } else if (PAUSE_EPISODE.equals(action)
                    || STOP_EPISODE.equals(action)) {
                stopAnimation(viewCont, R.id.episode_loading_image_view);
                viewCont.setVisibility(R.id.episode_play_image_view,
                        View.VISIBLE);
                viewCont.setVisibility(R.id.episode_pause_image_view,
                        View.GONE);

                // Null extras leave the track state as it was; extras without the key enable
                // tracking.
                if (extras != null) {
                    if (extras.getBoolean(EXTRA_EPISODE_HIDE_TRACK, false)) {
                        episodeChangePlayerTrackState(false);
                    }
                    else
                    	episodeChangePlayerTrackState( true );
                }
            }
        }
    }

    /**
     * The percent is truncated: 7 of 15 gives 46.67, shown as "46%".
     */
    private synchronized void updateVolumeSeekbar(final int currentProgress,
                                                  final int maxVolume) {

        float currentProgressValue = (((float) currentProgress) / maxVolume) * 100.0f;
        final String volumeTextValue = ((int) currentProgressValue) + "%";

        for (ViewContainer viewCont : radioViewContainers.values()) {
            SeekBar seekBar = viewCont
                    .getView(R.id.volume_bar_player_seekbar);
            TextView volumeMenuVolumeLabel = viewCont
                    .getView(R.id.bottom_volume_menu_text_view);

            if (seekBar != null) {
                // setProgress fires the bar's change listener, which also sets the service volume
                // and refreshes the mute icons.
                seekBar.setProgress(currentProgress);
            }
            if (volumeMenuVolumeLabel != null)
                volumeMenuVolumeLabel.setText(volumeTextValue);
        }
    }
    
    /**
     * Clamps into 0..100, for example 130 shows "100%", then shows the label and button on every
     * radio container.
     */
    private synchronized void updateStreamProgress( int percent ) {
    	if ( percent < 0 )
    		percent = 0;
    	else
    	if ( percent > 100 )
    		percent = 100;
    	
    	String percentValue = percent + "%";
    	
        for (ViewContainer viewCont : radioViewContainers.values()) {
        	TextView text = viewCont .getView(R.id.buffering_text_view);
        	text.setText( percentValue );
        	text.setVisibility(View.VISIBLE);
        	viewCont.getView(R.id.buffering_image_button).setVisibility(View.VISIBLE);
        }
    }
    
    /**
     * The secondary progress is set to the raw buffer value on each episode bar.
     */
    private synchronized void updateProgressBuffer( int buffer ) {
        for ( ViewContainer viewCont : episodeViewContainers.values() ) {
	        SeekBar seekBar = viewCont.getView(R.id.episode_seekbar);
	        seekBar.setSecondaryProgress( buffer );
        }
    }

    /**
     * Called with the episode duration, so progress values on these bars are in the same unit as
     * the positions.
     */
    private synchronized void updateProgressMaxPosition( int maxPosition ) {
        for ( ViewContainer viewCont : episodeViewContainers.values() ) {
	        SeekBar seekBar = viewCont
	                .getView(R.id.episode_seekbar);
	        seekBar.setMax( maxPosition );
        }
    }
    
    /**
     * Formats m:ss from milliseconds: 125000 gives "2:05"; the end label shows the remaining time,
     * so max 300000 gives "2:55".
     */
    private synchronized void updateProgressTime( int currentPosition, int maxPosition ) {
        for (ViewContainer viewCont : episodeViewContainers.values()) {
            viewCont.setText(
                    R.id.episode_start_time_textview,
                    String.format("%d:%02d", currentPosition / 1000 / 60,
                            currentPosition / 1000 % 60));
            viewCont.setText(
                    R.id.episode_end_time_textview,
                    String.format("%d:%02d", (maxPosition - currentPosition)
                            / 1000 / 60,
                            (maxPosition - currentPosition) / 1000
                                    % 60));
        }
    }
    
    /**
     * Applied to every episode bar by the position timer unless a skip button is held.
     */
    private synchronized void updateProgressPosition( int currentPosition ) {
        for ( ViewContainer viewCont : episodeViewContainers.values() ) {
	        SeekBar seekBar = viewCont.getView(R.id.episode_seekbar);
	        seekBar.setProgress( currentPosition );
        }
    }

    /**
     * Zeroes labels, progress, buffer and max on every episode container.
     */
    private synchronized void resetEpisodeProgress() {
        for (ViewContainer viewCont : episodeViewContainers.values()) {
            viewCont.setText(R.id.episode_start_time_textview, "00:00");
            viewCont.setText(R.id.episode_end_time_textview, "00:00");
            ((SeekBar) viewCont.getView(R.id.episode_seekbar)).setProgress(0);
            ((SeekBar) viewCont.getView(R.id.episode_seekbar))
                    .setSecondaryProgress(0);
            ((SeekBar) viewCont.getView(R.id.episode_seekbar)).setMax(0);
        }
    }

    /**
     * The spinner is only started when the view has no animation, so repeated buffering broadcasts
     * do not restart it.
     */
    private void startAnimation(ViewContainer view, int id) {
        view.setVisibility(id, View.VISIBLE);
        View bufferingView = view.getView(id);
        if (bufferingView != null) {
            if (bufferingView.getAnimation() == null) {
                ((ImageView) bufferingView).setAlpha(150);
                bufferingView.startAnimation(getAlphaRotation(2000));
            }
        }
    }

    /**
     * Hides the view and clears any running animation on it.
     */
    private void stopAnimation(ViewContainer view, int id) {
        view.setVisibility(id, View.GONE);
        View bufferingView = view.getView(id);
        if (bufferingView != null) {
            if (bufferingView.getAnimation() != null)
                bufferingView.clearAnimation();
        }
    }

    /**
     * Builds a full turn about the view's center every duration ms, repeated without end until
     * cleared.
     */
    private Animation getAlphaRotation(int duration) {
        RotateAnimation rotate = new RotateAnimation(0, 360,
                Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF,
                0.5f);
        rotate.setDuration(duration);
        rotate.setRepeatCount(Animation.INFINITE);
        return rotate;
    }

    /**
     * Fades out, then in, then out again: each animation's end starts the other, so the loop runs
     * until the view's animation is cleared.
     */
    private void setAnimationsForView(final View view) {
        final Animation animationIn = new AlphaAnimation(0, 1);
        final Animation animationOut = new AlphaAnimation(1, 0);
        animationIn.setDuration(2000);
        animationOut.setDuration(2000);

        animationIn.setAnimationListener(new Animation.AnimationListener() {

            @Override
            public void onAnimationStart(Animation animation) {
            }

            @Override
            public void onAnimationRepeat(Animation animation) {
            }

            @Override
            public void onAnimationEnd(Animation animation) {
                view.startAnimation(animationOut);
            }
        });

        animationOut.setAnimationListener(new Animation.AnimationListener() {

            @Override
            public void onAnimationStart(Animation animation) {
            }

            @Override
            public void onAnimationRepeat(Animation animation) {
            }

            @Override
            public void onAnimationEnd(Animation animation) {
                view.startAnimation(animationIn);
            }
        });
        view.startAnimation(animationOut);

    }

    public void isReadyAsync(Runnable readyListener, Handler handler) {
        audioServiceController.isReadyAsync(readyListener, handler);
    }

    /**
     * Posts a dialog on every radio container that has the button frame, using that view's
     * context; the flag blocks new messages until one dialog is cancelled.
     */
    private void showErrorMessage( final String message ) {
        synchronized ( messageBoxLocker ) {
            if ( !isMessageShowing ) {
                isMessageShowing = true;

                for (ViewContainer viewCont : radioViewContainers.values()) {
                    final View v = viewCont.getView(R.id.player_button_frame_layout);
                    if (v != null) {
                        v.post(new Runnable() {
                            public void run() {
                                AlertDialog.Builder builder = new AlertDialog.Builder(v.getContext());
                                builder.setMessage(message);
                                builder.setCancelable(true);

                                // OK calls cancel, so both the button and a back or outside tap go
                                // through the cancel listener that clears the flag.
                                builder.setPositiveButton(R.string.ok_button, new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int id) {
                                        dialog.cancel();
                                    }
                                });

                                builder.setOnCancelListener(new DialogInterface.OnCancelListener() {

                                    @Override
                                    public void onCancel(
                                            DialogInterface dialog) {
                                        synchronized (messageBoxLocker) {
                                            isMessageShowing = false;
                                        }
                                    }
                                });

                                AlertDialog alert = builder.create();
                                alert.setCanceledOnTouchOutside(true);
                                alert.show();
                            }
                        });
                    }
                }
            }
        }
    }
}
