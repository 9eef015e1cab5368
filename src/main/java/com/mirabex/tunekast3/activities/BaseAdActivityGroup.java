/*
 * Abstract activity that adds ad banners, image and video interstitials and a usage session on top
 * of BaseExtendedActivity. Banner work runs on a repeating Timer started in onResume and again
 * whenever ad metadata arrives, and each tick posts a request to handlerWrapper that is queued in
 * adMarvelRequestController. On return to the foreground with audio stopped, it may show a resume
 * splash and request a video interstitial in parallel; four synchronized flags make the video
 * result handled once, after both the splash delay and the video request have finished. Before the
 * video is shown, what was playing is stored and paused, and adVideoOnClosed reads that value back
 * to restart playback. A stop-session timer, armed on every background and foreground change, ends
 * the session only if the player is still stopped when it fires.
 */
package com.mirabex.tunekast3.activities;

import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;

import com.admarvel.android.ads.AdMarvelView;
import com.mirabex.media.MediaPlayerService;
import com.mirabex.tunekast3.controllers.AudioUiController;
import com.mirabex.tunekast3.controllers.ObjectManager;
import com.mirabex.tunekast3.controllers.ObjectManagerHelper;
import com.mirabex.tunekast3.controllers.StateController;
import com.mirabex.tunekast3.models.AdInterstitialData;
import com.mirabex.tunekast3.models.AdRequestProperties;
import com.mirabex.tunekast3.test.TestPoint;
import com.mirabex.tunekast3.utils.MirabexAppUtils;
import com.mirabex.tunekast3.utils.GoogleAnalytics;
import com.mirabex.tunekast3.utils.StationLoaderHelper;
import com.mirabex.tunekast3.utils.ads.AdMarvelBannerRequest;
import com.mirabex.tunekast3.utils.ads.AdMarvelRequestController;
import com.mirabex.tunekast3.utils.ads.AdMetadataReceiver;
import com.mirabex.tunekast3.utils.ads.AdSyncController;
import com.mirabex.tunekast3.utils.ads.InterstitialController;
import com.mirabex.tunekast3.utils.ads.WithInterstitialRequest;
import com.mirabex.tunekast3.utils.calculations.UiCalculations;
import com.mirabex.tunekast3.utils.smartlog.SmartLog;
import com.axhive.logging.LogFactory;
import com.google.inject.Inject;

import java.util.Calendar;
import java.util.HashMap;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

/**
 * Subclasses supply the banner by overriding createAdBannerProperties, getAdBannerContainer and
 * getAdMarvelView; with the default null returns, banner layout, requests and polling are all
 * skipped.
 */
public abstract class BaseAdActivityGroup extends BaseExtendedActivity implements WithInterstitialRequest {

    @Inject
    protected InterstitialController interstitialController;

    @Inject
    protected AdSyncController adSyncController;

    @Inject
    protected AdMarvelRequestController adMarvelRequestController;

    @Inject
    protected UiCalculations uiCalculations;

    @Inject
    protected AudioUiController audioUiController;

    /**
     * True between startSession and stopSession, so repeated starts send the analytics event and
     * onUxActive only once, and repeated stops call onUxInactive only once.
     */
    private boolean sessionInActive = false;
    /**
     * One-shot timer for stopSession; createStopSessionTimer cancels any earlier one first, so at
     * most one is pending.
     */
    private Timer sessionTimer;

    @Inject
    private SmartLog smartLog;

    /**
     * Repeating banner poll timer, replaced on each startAdBannerTimer and cleared by
     * stopAdBannerTimer.
     */
    protected Timer adBannerTimer = null;

    /**
     * Filled lazily by getAdBannerProperties(true); it stays null while the subclass returns null,
     * so creation is retried on the next cached call.
     */
    protected AdRequestProperties requestPropertiesCache;

    @Override
    protected void onLoad() {
        stateController.load();
        // The return value is ignored here; the call only clears the stored background time, so a
        // stale value is not read later by onGoForaground.
        interstitialController.prefs().getGoBackgroundTimeAndRemove();

        // Posted rather than called inline, so the session starts from handlerWrapper after onLoad
        // returns.
        handlerWrapper.post(new Runnable() {
            @Override
            public void run() {
                startSession();
            }

        });
    }

    @Override
    protected void onRestore() {
        stateController.load();
        // Rebuilds the shared objects with the RESTORE_BASE_ACTIVITY initializer after the state
        // has been loaded.
        ObjectManagerHelper.Builder.create(this, objectManagerHelper, ObjectManager.Initializer.RESTORE_BASE_ACTIVITY).setStorageDAO(storageDAO)
                .prepareAll();
    }

    @Override
    protected void onSave() {
        stateController.save();
    }

    /**
     * New ad metadata restarts the banner timer with zero delay, so a banner is requested at once
     * instead of waiting for the next poll.
     */
    protected AdMetadataReceiver adMetadataReceiver = new AdMetadataReceiver() {

        @Override
        public void onAdMetadata() {
            startAdBannerTimer(0, "BaseActivity, Receive adSync");
        }

    };


    protected AdMetadataReceiver getAdMetadataReceiver() {
        return adMetadataReceiver;
    }

    @Override
    public void requestAdInterstitial(final String adSync, final String tag) {
        // All interstitial work is posted to handlerWrapper; when no interstitial data is stored,
        // the request only logs and ends.
        handlerWrapper.post(new Runnable() {
            @Override
            public void run() {
                AdInterstitialData interstitialData = interstitialController.prefs().loadAdInterstitialData();
                testingHelper.test(TestPoint.BaseAdActivityTest.REQUEST_INTERSTITIAL_CREATE_REQUEST, "MainImage",
                        this, interstitialData);

                if (interstitialData != null) {
                    LogFactory.get().i(BaseAdActivityGroup.class, "Request Image Interstitial at " + getMyName());
                    HashMap<String, Object> adParameters = interstitialData.mapParameters();
                    // Merges the adSync value into the targeting map before it is sent with the
                    // request.
                    adSyncController.updateTargetParametersWihAdSync(adParameters, adSync, "Request Interstitial :"
                            + getMyName() + ", " + tag);
                    // The key "MainImage" is used both to create and to display the interstitial,
                    // so the two calls must keep it the same.
                    interstitialController.createInterstitial("MainImage", BaseAdActivityGroup.this,
                            adParameters, interstitialData.getPartnerId(), interstitialData.getSiteId(),
                            new InterstitialController.OperationComplete() {

                                @Override
                                public void onComplete(boolean isComlete) {
                                    smartLog.i("isComlete = " + isComlete);
                                    if (isComlete) {
                                        LogFactory.get().i(
                                                InterstitialController.class,
                                                "Image Interstitial (MainImage)"
                                                        + getMyName() + " getted, display");
                                        interstitialController.tryDisplayInterstitial("MainImage",
                                                BaseAdActivityGroup.this);
                                    } else {
                                        LogFactory.get().i(
                                                InterstitialController.class,
                                                "Fail to get Image Interstitial (" + "MainActivity"
                                                        + ") at " + getMyName());
                                    }

                                }
                            }, new Runnable() {

                                @Override
                                public void run() {
                                    LogFactory.get().i(InterstitialController.class,
                                            "Image Interstitial closed at " + getMyName());

                                }
                            });
                } else {
                    LogFactory.get().i(
                            InterstitialController.class,
                            "Fail to get Image Interstitial (" + "MainActivity" + ") at " + getMyName()
                                    + ", interstitial data is null");
                }

            }
        });

    }

    /**
     * Sizes the banner container to the full screen width and keeps the ad's aspect ratio.
     * Example: an ad of 320x50 on a 1080-pixel-wide screen gives a ratio of 0.15625 and a
     * container of 1080x168, since 168.75 is truncated by the int cast.
     */
    protected void initializeAdBanner() {
        AdRequestProperties requestPropertis = getAdBannerProperties(true);
        if (requestPropertis != null && getAdBannerContainer() != null && getAdMarvelView() != null) {
            int resultAdWidth;
            int resultAdHeight;
            // Without a positive width and height, no ratio can be computed, so the container
            // falls back to match-parent width and wrap-content height.
            if (requestPropertis.getWidth() > 0 && requestPropertis.getHeight() > 0) {
                float adAspectRaito = ((float) requestPropertis.getHeight()) / (float) requestPropertis.getWidth();
                resultAdWidth = uiCalculations.getScreenWidth();
                resultAdHeight = (int) (uiCalculations.getScreenWidth() * adAspectRaito);
            } else { // default
                resultAdWidth = ViewGroup.LayoutParams.MATCH_PARENT;
                resultAdHeight = ViewGroup.LayoutParams.WRAP_CONTENT;
            }

            // The container's existing LayoutParams are changed and then set back, so the new size
            // takes effect in the next layout.
            ViewGroup.LayoutParams adLayoutParams = getAdBannerContainer().getLayoutParams();
            adLayoutParams.width = resultAdWidth;
            adLayoutParams.height = resultAdHeight;
            getAdBannerContainer().setLayoutParams(adLayoutParams);

            // The ad view fills its container, so only the container's size controls the banner's
            // size.
            getAdMarvelView().getLayoutParams().width = ViewGroup.LayoutParams.MATCH_PARENT;
            getAdMarvelView().getLayoutParams().height = ViewGroup.LayoutParams.MATCH_PARENT;

        }
    }

    /**
     * With canCache true, the first non-null result is kept and reused; with false, a fresh object
     * is built on every call and the cache is left untouched.
     */
    private AdRequestProperties getAdBannerProperties(boolean canCache) {
        if (canCache) {
            if (requestPropertiesCache == null) {
                requestPropertiesCache = createAdBannerProperties();
            }
            return requestPropertiesCache;
        } else {
            return createAdBannerProperties();
        }
    }

    /**
     * Hook for subclasses; returning null turns off banner sizing, requests and polling.
     */
    protected AdRequestProperties createAdBannerProperties() {
        return null;
    }

    protected ViewGroup getAdBannerContainer() {
        return null;
    }

    protected AdMarvelView getAdMarvelView() {
        return null;
    }

    /**
     * Builds a listener that shows the container when an ad arrives and hides it (GONE) on
     * failure, tagged with the concrete class name.
     */
    protected AdMarvelView.AdMarvelViewListener getAdBannerListener() {
        Runnable onReceiveAd = new Runnable() {

            @Override
            public void run() {
                // runOnUiThread keeps the visibility change on the UI thread, whatever thread
                // calls the listener.
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        getAdBannerContainer().setVisibility(View.VISIBLE);
                    }
                });

            }
        };

        Runnable onFaledReceiveAd = new Runnable() {

            @Override
            public void run() {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        getAdBannerContainer().setVisibility(View.GONE);
                    }
                });
            }
        };

        return adMarvelFactory.createAdViewListener(onReceiveAd, onFaledReceiveAd,
                getClass().getSimpleName());
    }

    /**
     * Runs on handlerWrapper; it reads fresh properties each time (canCache false), fills in
     * targeting through adSyncController and queues the request rather than sending it directly.
     */
    protected void requestAdBanner(final String tag) {
        handlerWrapper.post(new Runnable() {
            @Override
            public void run() {
                AdRequestProperties requestProperties = getAdBannerProperties(false);
                AdMarvelView adMarvelView = getAdMarvelView();

                if (requestProperties != null && adMarvelView != null) {
                    Map<String, Object> adParameters = requestProperties.getParsedAdParameters();
                    String message = "requestBanner for:" + getMyName() + ", from : " + tag;
                    adSyncController.updateTargetParameters(adParameters, message);
                    AdMarvelBannerRequest request = new AdMarvelBannerRequest(message, adParameters,
                            requestProperties.getPartnerId(), requestProperties.getSiteId(), BaseAdActivityGroup.this,
                            getAdBannerListener(), adMarvelView, handlerWrapper);
                    adMarvelRequestController.addRequest(request);
                }
            }
        });
    }

    protected void startAdBannerTimer(long delay, final String tag) {
        // Stopping first keeps at most one poll timer alive, even when resume and metadata both
        // restart it.
        stopAdBannerTimer();

        final AdRequestProperties adRequestProperties = getAdBannerProperties(true);
        // A poll time of zero or less creates no timer, so in that case even the metadata
        // receiver's restart requests no banner.
        if (adRequestProperties != null && adRequestProperties.getPollTime() > 0) {
            adBannerTimer = new Timer(getClass().getSimpleName() + "_AdBannerTimer");

            // The period is the poll time in seconds turned into milliseconds; a poll time of 30
            // requests a banner after the given delay and then every 30000 ms.
            adBannerTimer.scheduleAtFixedRate(new TimerTask() {

                @Override
                public void run() {
                    requestAdBanner(tag);
                }
            }, delay, 1000 * adRequestProperties.getPollTime());

        }
    }

    protected void stopAdBannerTimer() {
        if (adBannerTimer != null) {
            adBannerTimer.cancel();
            adBannerTimer = null;
        }
    }

    /**
     * Arms the stop-session timer and stores the moment the app went to the background;
     * onGoForaground reads it back to measure the time away.
     */
    @Override
    public void onGoBackground() {
        super.onGoBackground();
        createStopSessionTimer();
        interstitialController.prefs().saveGoBackgroundTime();

        testingHelper.test(TestPoint.BaseAdActivityTest.GO_BACKGROUND, this);
    }

    /**
     * Resets the four video handshake flags under the same monitor the handshake uses, so a new
     * resume round does not see the results of an earlier one.
     */
    private void clearAdAudioWasPlayed() {
        synchronized (this) {
            videoAdPrepared = false;
            videoAdPrepareResult = false;
            resumeSplashClosed = false;
            videoAdCalled = false;
        }

    }

    /**
     * Re-arms the stop-session timer, measures the time spent in the background and, once audio is
     * ready, decides whether to restart the session, show the splash and request a video ad.
     */
    @Override
    public void onGoForaground() {
        super.onGoForaground();
        testingHelper.test(TestPoint.BaseAdActivityTest.GO_FORAGROUND, this);
        createStopSessionTimer();
        long stopTime = Calendar.getInstance().getTimeInMillis();
        long startTime = interstitialController.prefs().getGoBackgroundTimeAndRemove();

        // Milliseconds turned into whole seconds; for example, leaving at 1,000,000 ms and
        // returning at 1,095,500 ms gives 95 seconds.
        final long timeInBackground = (stopTime - startTime) / 1000;
        LogFactory.get().i(MainActivity.class, "resume after: " + timeInBackground + " seconds");

        testingHelper.test(TestPoint.BaseAdActivityTest.GO_FORAGROUND_AUDIO_SEERVICE_READY, this, audioUiController.getController()
                .isServiceReady());
        // The check waits for the audio controller, with handlerWrapper's handler passed in for
        // the callback.
        audioUiController.isReadyAsync(new Runnable() {

            @Override
            public void run() {
                long restartVideoTimeout = interstitialController.prefs().adVideoRestartDelay().get();

                testingHelper.test(TestPoint.BaseAdActivityTest.GO_FORAGROUND_IS_AUDIO_STOPPED, this, isPlayerStopped());
                // Nothing is restarted while audio is still playing; in that case the stop-session
                // timer armed above finds the player running when it fires and leaves the session
                // active.
                if (isPlayerStopped()) {
                    startSession();
                    stateController.clearOnResume();


                    // A restart delay of zero or less never asks for the video; with a delay of
                    // 60, 95 seconds away gives true and 45 seconds gives false.
                    boolean startResumeVideo = restartVideoTimeout > 0 && timeInBackground >= restartVideoTimeout;

                    // needSplash is the value testingHelper returns for this point, which receives
                    // startResumeVideo, the delay and the elapsed time.
                    boolean needSplash = (Boolean) testingHelper.prepareTestData(TestPoint.BaseAdActivityTest.GO_FORAGROUND_NEED_SPLASH,
                            startResumeVideo, restartVideoTimeout, timeInBackground);
                    testingHelper.test(TestPoint.BaseAdActivityTest.GO_FORAGROUND_NEED_SPLASH, this, needSplash);

                    if (needSplash) {
                        // Clears the once-displayed flag so the next image interstitial can show
                        // again after this resume.
                        interstitialController.prefs().adInterstitialOnceDisplayed().set(false);
                        clearAdAudioWasPlayed();
                        showResumeSplash();

                        // No video ad is requested when the app was started for an alarm or on
                        // first start; the splash is still shown.
                        if (!stateController.isStartedForAlarm() && !StationLoaderHelper.isFirstStart(BaseAdActivityGroup.this)) {
                            createAdVideoRequest();

                            // Splash side of the handshake: after START_VIDEO_AD_DELAY it marks
                            // the splash closed and, if the video request has already finished and
                            // nobody has called it yet, handles the result here.
                            handlerWrapper.postDelayed(new Runnable() {


                                @Override
                                public void run() {

                                    boolean needCallVideo = false;
                                    boolean localvideoAdPrepareResult = false;
                                    // Locks the same monitor as adVideoRequestComplete, so exactly
                                    // one of the two sides sets videoAdCalled and calls
                                    // onAdVideoComplete.
                                    synchronized (BaseAdActivityGroup.this) {
                                        resumeSplashClosed = true;
                                        if (!videoAdCalled && videoAdPrepared) {
                                            videoAdCalled = true;
                                            localvideoAdPrepareResult = videoAdPrepareResult;
                                            needCallVideo = true;
                                        }
                                    }


                                    testingHelper.test(TestPoint.BaseAdActivityTest.GO_FORAGROUND_AFTER_SPLASH, this, needCallVideo);
                                    if (needCallVideo) {
                                        // Uses the result copied inside the lock, so a later
                                        // change to videoAdPrepareResult cannot affect this call.
                                        onAdVideoComplete(localvideoAdPrepareResult);
                                    }
                                }
                            }, BaseAdActivity.START_VIDEO_AD_DELAY);
                        }


                    }
                }
            }
        }, handlerWrapper.getHandler());

    }

    /**
     * Opens ResumeSplashActivity by explicit class within this app's package, with request code
     * 111.
     */
    private void showResumeSplash() {
        Intent i = new Intent();
        i.setClass(this, ResumeSplashActivity.class);
        i.setPackage(this.getPackageName());
        startActivityForResult(i, 111);
    }

    protected String getMyName() {
        return getClass().getSimpleName();
    }

    /**
     * A stopped or paused audio service counts as stopped.
     */
    protected boolean isPlayerStopped() {
        int state = audioUiController.getRawAudioServiceState();

        return state == MediaPlayerService.STATE_STOPPED || state == MediaPlayerService.STATE_PAUSED;
    };

    /**
     * Runs when the video interstitial closes; it marks the video as shown and restores the
     * playback that onAdVideoComplete stored and paused.
     */
    private Runnable adVideoOnClosed = new Runnable() {

        @Override
        public void run() {
            handlerWrapper.post(new Runnable() {


                @Override
                public void run() {
                    interstitialController.prefs().showAdVideo().set();
                    LogFactory.get().i(InterstitialController.class,
                            "Video Interstitial closed (" + getMyName() + ")");
                    // Playback is restored only when both radio and episode are stopped, so audio
                    // the user started during the video is left alone.
                    if (audioUiController != null && audioUiController.isRadioStopped() && audioUiController.isEpisodeStoppedy()) {

                        // The stored state is read and then removed, so it is applied at most
                        // once. If no key is stored, the default IS_STOPPED_PLAY means nothing is
                        // resumed.
                        int resumePlayState = preferences.getInt("SHARED_WAS_PLAY_BUT_MANUALY_STOPPED" + getMyName(), BaseAdActivity.IS_STOPPED_PLAY);
                        preferences.edit().remove("SHARED_WAS_PLAY_BUT_MANUALY_STOPPED" + getMyName())
                                .commit();

                        if (resumePlayState == BaseAdActivity.IS_RADIO_PLAY) {
                            audioUiController.onPlayRadio();
                        } else if (resumePlayState == BaseAdActivity.IS_EPISODE_PLAY) {
                            audioUiController.onPlayEpisode();
                        }
                    }

                }
            });

        }
    };

    /**
     * Handshake between the video request and the resume splash: videoAdPrepared and
     * videoAdPrepareResult record the request's outcome, resumeSplashClosed the end of the splash
     * delay, and videoAdCalled whether onAdVideoComplete has run; all are read and written under
     * the lock on this.
     */
    private boolean videoAdPrepared;
    private boolean videoAdPrepareResult;
    private boolean videoAdCalled;
    private boolean resumeSplashClosed;
    /**
     * Video request side of the handshake; it also updates the audio ad state, whether or not the
     * ad loaded.
     */
    private InterstitialController.OperationComplete adVideoRequestComplete = new InterstitialController.OperationComplete() {

        @Override
        public void onComplete(boolean isComlete) {
            stateController.setAudioAdPlayed(isComlete);
            // Both the pre-roll audio and breaking-news states go back to not requested after each
            // video request.
            stateController.setPreRollAudioState(StateController.STATE_NOT_REQUESTED);
            stateController.setBreakingNewsState(StateController.STATE_NOT_REQUESTED);

            boolean needCallVideo = false;
            synchronized (BaseAdActivityGroup.this) {
                videoAdPrepared = true;
                videoAdPrepareResult = isComlete;

                // If the splash delay has already ended, this side came second and must make the
                // call itself; otherwise the splash runnable will.
                if (!videoAdCalled && resumeSplashClosed) {
                    videoAdCalled = true;
                    needCallVideo = true;
                }
            }

            if (needCallVideo) {
                final boolean finalisComplete = isComlete;
                // Posted so onAdVideoComplete runs on handlerWrapper, like the call from the
                // splash side.
                handlerWrapper.post(new Runnable() {
                    @Override
                    public void run() {
                        onAdVideoComplete(finalisComplete);
                    }
                });
            }
        }

    };

    /**
     * Works out what is playing now, then either stores it, pauses audio and shows the video, or,
     * when the video failed, clears any stored state.
     */
    private void onAdVideoComplete(boolean isComlete) {

        // Possible values are BaseAdActivity's IS_RADIO_PLAY, IS_EPISODE_PLAY and IS_STOPPED_PLAY.
        // This is the same encoding that adVideoOnClosed reads back. A paused or stopped service
        // is treated as not playing, matching isPlayerStopped.
        int playState;


        // A paused or stopped service wins over the radio and episode checks; otherwise radio is
        // checked before episode, so radio is stored when both report playing.
        if (audioUiController.getRawAudioServiceState() == MediaPlayerService.STATE_PAUSED
                || audioUiController.getRawAudioServiceState() == MediaPlayerService.STATE_STOPPED) {
            playState = BaseAdActivity.IS_STOPPED_PLAY;
        } else {
            if (!audioUiController.isRadioStopped()) {
                playState = BaseAdActivity.IS_RADIO_PLAY;
            } else {
                if (!audioUiController.isEpisodeStoppedy()) {
                    playState = BaseAdActivity.IS_EPISODE_PLAY;
                } else {
                    playState = BaseAdActivity.IS_STOPPED_PLAY;
                }
            }
        }

        if (isComlete) {
            final int finalPlayState = playState;
            handlerWrapper.post(new Runnable() {
                @Override
                public void run() {

                    // The state is committed before audio is paused, so adVideoOnClosed can read
                    // what was playing once the video closes.
                    preferences.edit()
                            .putInt("SHARED_WAS_PLAY_BUT_MANUALY_STOPPED" + getMyName(), finalPlayState)
                            .commit();

                    if (!audioUiController.isRadioStopped()) {
                        audioUiController.onPauseRadio();
                    }

                    if (!audioUiController.isEpisodeStoppedy()) {
                        audioUiController.onPauseEpisode();
                    }

                    LogFactory.get().i(InterstitialController.class,
                            "Video Interstitial getted, display (" + getMyName() + ")");
                    // Uses the same "adVideo_" key as createAdVideoRequest, so the prepared video
                    // is the one displayed.
                    interstitialController.tryDisplayInterstitial(
                            "adVideo_" + getMyName(), BaseAdActivityGroup.this);

                }
            });

        } else {
            // With no video to show, the stored state is removed so a later close callback resumes
            // nothing.
            preferences.edit().remove("SHARED_WAS_PLAY_BUT_MANUALY_STOPPED" + getMyName())
                    .commit();
            LogFactory.get().i(InterstitialController.class,
                    "Fail to get Video Interstitial (" + getMyName() + ")");
        }

    }

    /**
     * Loads the stored video data and requests the interstitial under a per-activity key, with
     * adVideoRequestComplete and adVideoOnClosed as its callbacks.
     */
    private void createAdVideoRequest() {
        AdInterstitialData videoInterstitial = interstitialController.prefs().loadAdVideoData();

        LogFactory.get().i(
                InterstitialController.class,
                "Request Video Interstitial (" + getMyName() + ")");

        testingHelper.test(TestPoint.BaseAdActivityTest.CREATE_VIDEO_REQUEST, this, videoInterstitial, "adVideo_" + getMyName());

        if (videoInterstitial != null) {
            interstitialController.createInterstitial(
                    "adVideo_" + getMyName(), BaseAdActivityGroup.this,
                    MirabexAppUtils.createMapFromAdParameters(videoInterstitial.getParameters()),
                    videoInterstitial.getPartnerId(), videoInterstitial.getSiteId(), adVideoRequestComplete,
                    adVideoOnClosed);
        } else {
            LogFactory.get().e(InterstitialController.class, "fail to get ad video data for :" + getMyName());
            // Missing data is reported through the same callback as a failure, so the handshake
            // still completes and the splash side calls onAdVideoComplete(false).
            adVideoRequestComplete.onComplete(false);
        }
    }

    /**
     * Gives the interstitial controller this activity on resume without touching the stored play
     * state.
     */
    protected void resumeNotSound() {

        interstitialController.resume(this);
    }

    /**
     * Drops the stored play state for this activity, so playback that was stored before the video
     * is not restored later by adVideoOnClosed.
     */
    protected void resumeSound() {
        preferences.edit().remove("SHARED_WAS_PLAY_BUT_MANUALY_STOPPED" + getMyName()).commit();
    }

    /**
     * Subclasses can override either part separately; this default runs both.
     */
    protected void resume() {
        resumeNotSound();
        resumeSound();
    }

    /**
     * Registers this activity with the interstitial controller, restarts the metadata receiver,
     * resumes the ad view and starts banner polling after REQUEST_BANNER_ON_RESUME_DELAY.
     */
    @Override
    protected void onResume() {
        super.onResume();
        interstitialController.setCurrentActivity(this);
        resume();


        adSyncController.startMetadataReceiver(this, getAdMetadataReceiver(), getMyName() + ", resume");


        if (getAdMarvelView() != null) {
            getAdMarvelView().resume(this);
        }

        startAdBannerTimer(BaseAdActivity.REQUEST_BANNER_ON_RESUME_DELAY, "BaseActivity, resume");

    }

    /**
     * Undoes onResume's ad work: stops metadata, pauses queued banner requests, stops polling and
     * pauses the ad view.
     */
    @Override
    protected void onPause() {
        super.onPause();
        adSyncController.stopMetadataReceier(this, getAdMetadataReceiver());
        adMarvelRequestController.onPause();
        stopAdBannerTimer();

        if (getAdMarvelView() != null) {
            getAdMarvelView().pause(this);
        }
    }

    /**
     * The ad view follows the activity's start, stop and destroy, but only when a subclass
     * supplies one.
     */
    @Override
    protected void onStart() {
        super.onStart();
        if (getAdMarvelView() != null) {
            getAdMarvelView().start(this);
        }
    }

    @Override
    protected void onStop() {
        super.onStop();
        if (getAdMarvelView() != null) {
            getAdMarvelView().stop(this);
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (getAdMarvelView() != null) {
            getAdMarvelView().destroy();
        }

    }

    /**
     * Cancels and forgets the pending stop-session timer, if any.
     */
    private void cancelSessionTimer() {
        if (sessionTimer != null) {
            sessionTimer.cancel();
            sessionTimer = null;
        }

    }

    /**
     * Schedules a one-shot check after DELEAY_BEFORE_STOP_SESSION; it is posted to handlerWrapper
     * and ends the session only if audio is still stopped or paused at that time.
     */
    private void createStopSessionTimer() {
        cancelSessionTimer();

        sessionTimer = new Timer("Stop session Timer");
        sessionTimer.schedule(new TimerTask() {

            @Override
            public void run() {
                handlerWrapper.post(new Runnable() {
                    @Override
                    public void run() {
                        if (isPlayerStopped()) {
                            stopSession();
                        }


                    }
                });

            }
        }, BaseAdActivity.DELEAY_BEFORE_STOP_SESSION);

    }

    /**
     * Cancels any pending stop so a session that is restarting is not ended by an older timer; the
     * event and onUxActive fire only on the change from inactive.
     */
    private void startSession() {
        cancelSessionTimer();

        if (!sessionInActive) {
            sessionInActive = true;
            GoogleAnalytics.sendEvent(this, "appStartFg2");

            comScoreHelper.onUxActive();
        }

    }

    /**
     * Marks the session inactive and reports it; a second call while already inactive does
     * nothing.
     */
    private void stopSession() {
        if (sessionInActive) {
            sessionInActive = false;

            comScoreHelper.onUxInactive();
        }

    }

}
