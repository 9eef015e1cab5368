/*
 * Base activity that adds ad banners, image and video interstitials, and usage-session tracking to
 * the screens that extend it. Subclasses supply the banner properties, container and AdMarvelView;
 * onResume then starts a polling timer whose ticks, and each ad-metadata event, post banner
 * requests to the request controller, and onPause stops them. On return to the foreground with
 * audio stopped after a long enough background stay, a resume splash is shown while a video
 * interstitial loads. Two paths, the splash delay and the load callback, meet under this object's
 * lock so the video is handled once. A session timer started on each background or foreground
 * switch ends the session ten seconds later if the player is stopped or paused.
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
 * Subclasses normally override createAdBannerProperties, getAdBannerContainer and getAdMarvelView;
 * while any of them returns null, banner sizing and banner requests do nothing.
 */
public abstract class BaseAdActivity extends BaseActivity implements WithInterstitialRequest {

	public static final String SHARED_LAST_CALLED_INTERSTITIAL_TIMER_FLAG =
		"LAST_CALLED_INTERSTITIAL_TIMER_FLAG";

	/**
	 * Milliseconds the session timer waits before checking whether the player is stopped and
	 * ending the session.
	 */
	public final static long DELEAY_BEFORE_STOP_SESSION = 10000;

	public static final int SHOW_RESUME_SPLASH_TIME = 3000;

	/**
	 * IS_RADIO_PLAY, IS_EPISODE_PLAY and IS_STOPPED_PLAY are the values saved under the
	 * per-activity preference key before a video ad pauses audio; they decide what playback
	 * restarts when the ad closes.
	 */
	public final static int IS_RADIO_PLAY = 0;

	public final static int IS_EPISODE_PLAY = 1;

	public final static int IS_STOPPED_PLAY = 2;

	/**
	 * Milliseconds before the first banner request after onResume; later requests follow the poll
	 * time.
	 */
	public final static int REQUEST_BANNER_ON_RESUME_DELAY = 5000;
	/**
	 * Milliseconds after the resume splash is launched before the splash counts as closed and a
	 * prepared video ad may be handled.
	 */
	public final static int START_VIDEO_AD_DELAY = 2000;

	@Inject
	protected AudioUiController audioUiController;

	@Inject
	protected UiCalculations uiCalculations;
	
	@Inject
	protected AdMarvelRequestController adMarvelRequestController;
	
	@Inject
	protected AdSyncController adSyncController;
	
	@Inject
	private SmartLog smartLog;
	
	@Inject
	protected InterstitialController interstitialController;
	
	private Timer sessionTimer;
	
	/**
	 * True between startSession and stopSession, so repeated starts send one analytics event and
	 * repeated stops notify comScore once.
	 */
	private boolean sessionInActive = false;

	/**
	 * Lazily filled by getAdBannerProperties(true); sizing and timer setup use it, while each
	 * banner request builds fresh properties.
	 */
	protected AdRequestProperties requestPropertiesCache;
	
	protected Timer adBannerTimer = null;
	
	@Override
	protected void onLoad() {
	  stateController.load();
	  // Called only for its side effect; the returned background time is dropped so a leftover
	  // value is not used on a later foreground switch.
	  interstitialController.prefs().getGoBackgroundTimeAndRemove();
	  
	  // The session start is posted to the handler rather than run inline, so it runs after onLoad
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
	  // Rebuilds the activity's managed objects for the restore case, using the storage DAO, after
	  // the saved state has been reloaded.
	  ObjectManagerHelper.Builder.create(this, objectManagerHelper, ObjectManager.Initializer.RESTORE_BASE_ACTIVITY).setStorageDAO(storageDAO)
	    .prepareAll();			
	}
	
	@Override
	protected void onSave() {
	  stateController.save();
	}
	
	@Override
	public void onGoBackground() {
		super.onGoBackground();
		// Whatever the audio does, a session timer starts; if playback is stopped or paused ten
		// seconds later, the session ends.
		createStopSessionTimer();
		
    interstitialController.prefs().saveGoBackgroundTime();

    testingHelper.test(TestPoint.BaseAdActivityTest.GO_BACKGROUND, this);
	}

	/**
	 * On each ad-metadata event the banner timer restarts with zero delay, so a banner is
	 * requested at once and then on the normal poll schedule, carrying the current AdSync value in
	 * its tag.
	 */
	protected AdMetadataReceiver adMetadataReceiver = new AdMetadataReceiver() {
		@Override
		public void onAdMetadata() {
			final String adSync = adSyncController.getAdSync();			

			LogFactory.get().e(BaseAdActivity.class, getMyName() + ", AdSync: for metadata=" + adSync);
			
			startAdBannerTimer(0, "AdSync=" + adSync);
		}
	};
	
	protected AdMetadataReceiver getAdMetadataReceiver() { return adMetadataReceiver; }
	
	@Override
	public void requestAdInterstitial(final String adSync, final String ktag) {
		handlerWrapper.post(new Runnable() {
			@Override
			public void run() {
				AdInterstitialData interstitialData = interstitialController.prefs().loadAdInterstitialData();

				testingHelper.test(TestPoint.BaseAdActivityTest.REQUEST_INTERSTITIAL_CREATE_REQUEST, "MainImage", this, interstitialData);

				if (interstitialData != null) {
					LogFactory.get().i(BaseAdActivityGroup.class, "Request Image Interstitial at "
							+ getMyName());
					final HashMap<String, Object> params =
						interstitialData.mapParameters();

					adSyncController.updateTargetParametersWihAdSync(params, adSync, "RequestInterstitial for : " + getMyName());

					interstitialController.createInterstitial("MainImage",
							BaseAdActivity.this,
							params,
							interstitialData.getPartnerId(),
							interstitialData.getSiteId(),
							new InterstitialController.OperationComplete() {
								@Override
								public void onComplete(boolean isComplete) {
									smartLog.i("isComplete = " + isComplete);
									if (isComplete) {
										LogFactory.get().i(InterstitialController.class,
												"Image Interstitial (MainImage)"
														+ getMyName()
														+ " getted, display");
										interstitialController
												.tryDisplayInterstitial(
														"MainImage",
														BaseAdActivity.this);
									} else
										LogFactory.get().i(InterstitialController.class,
												"Fail to get Image Interstitial (MainActivity) at "
												+ getMyName());
								}
							},
							new Runnable() {
								@Override
								public void run() {
									LogFactory.get().i(InterstitialController.class,
											"Image Interstitial closed at " + getMyName());
								}
							});

				} else {
					LogFactory.get()
					.i(InterstitialController.class,
							"Fail to get Image Interstitial (MainActivity) at " + getMyName()
									+ ", Interstitial Data is null");
				}
			}
		});


	}

	/**
	 * Override me for set any properties for ad view, like set width
	 */
	protected void initializeAdBanner() {
		// Uses the cached properties, so the size set here comes from the same object the banner
		// timer uses.
		final AdRequestProperties requestProperties = getAdBannerProperties(true);
		
		if (requestProperties == null || getAdBannerContainer() == null || getAdMarvelView() == null) {
			return;
		}

		int resultAdWidth;
		int resultAdHeight;
		
		// The container keeps the ad's aspect ratio at full screen width; for example, a 320x50 ad
		// on a 1080-pixel screen gives 50/320 = 0.15625 and a height of (int)168.75 = 168. A zero
		// or negative dimension falls back to fill-parent width and wrap-content height.
		if (requestProperties.getWidth() > 0 && requestProperties.getHeight() > 0) {
			float adAspectRaito = (float)requestProperties.getHeight() / (float)requestProperties.getWidth();
			
			resultAdWidth = uiCalculations.getScreenWidth();
			resultAdHeight = ((int)(uiCalculations.getScreenWidth() * adAspectRaito));
		}
		else {
			resultAdWidth = ViewGroup.LayoutParams.FILL_PARENT;
			resultAdHeight = ViewGroup.LayoutParams.WRAP_CONTENT;
		}

		ViewGroup.LayoutParams params = getAdBannerContainer().getLayoutParams();

		params.width = resultAdWidth;
		params.height = resultAdHeight;
		getAdBannerContainer().setLayoutParams(params);

		// The ad view itself always fills the container sized above.
		getAdMarvelView().getLayoutParams().width = ViewGroup.LayoutParams.FILL_PARENT;
		getAdMarvelView().getLayoutParams().height = ViewGroup.LayoutParams.FILL_PARENT;
		
	}

	/**
	 * Override me for change receive error policy
	 *
	 */
	protected AdMarvelView.AdMarvelViewListener getAdBannerListener() {
		
		// The listener callbacks may run off the UI thread, so each visibility change is pushed
		// through runOnUiThread: a received ad shows the container and a failed one hides it.
		Runnable onReceiveAd = new Runnable() {
			@Override
			public void run() {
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
		
		return adMarvelFactory.createAdViewListener(onReceiveAd, onFaledReceiveAd, getClass().getSimpleName());
	}

	/**
	 * With asCache true the first non-null result of createAdBannerProperties is kept and reused;
	 * a null result is not cached, so creation is retried on the next call. With asCache false a
	 * new object is built on every call.
	 */
	private AdRequestProperties getAdBannerProperties(boolean asCache) {
		AdRequestProperties result = null;

		if (asCache) {
			if (requestPropertiesCache == null) {
				requestPropertiesCache = createAdBannerProperties();
			}
			result = requestPropertiesCache;
		}
		else {
			result = createAdBannerProperties();
		}

		return result;
	}

	/**
	 * Override me for return real properties
	 *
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

	protected void requestAdBanner(final String tag) {
		
		// Posted to the handler because the banner timer calls this from its own thread; the
		// request is skipped when no properties or ad view are available.
		handlerWrapper.post(new Runnable() {
			@Override
			public void run() {
			
				final AdRequestProperties requestProperties = getAdBannerProperties(false);
				
				final AdMarvelView adMarvelView = getAdMarvelView();
				
				if (requestProperties == null || adMarvelView == null) {
					return;
				}
				
				Map<String, Object> target = requestProperties.getParsedAdParameters();

				String requestTag = "requestBanner for:" + getMyName() + ", from : " + tag;
				
				// Shared ad-sync targeting is merged into the parsed parameter map before it goes
				// into the request.
				adSyncController.updateTargetParameters(target, requestTag);
				
				AdMarvelBannerRequest request = new AdMarvelBannerRequest(requestTag, target,
						requestProperties.getPartnerId(), requestProperties.getSiteId(), BaseAdActivity.this, getAdBannerListener(), adMarvelView, handlerWrapper);

				adMarvelRequestController.addRequest(request);
				
			}
		});

	}
	
	protected void startAdBannerTimer(long delay, final String tag) {

		// Any running timer is cancelled first, so at most one banner timer exists per activity.
		stopAdBannerTimer();

		final AdRequestProperties adRequestProperties = getAdBannerProperties(true);

		// A poll time of zero or less turns banner polling off; no timer is created in that case.
		if (adRequestProperties == null || adRequestProperties.getPollTime() <= 0) {
			return;
		}

		adBannerTimer = new Timer(getClass().getSimpleName() + "_AdBannerTimer");
		
		// Poll time is in seconds; a value of 30 with the resume delay gives a first request after
		// 5000 ms and then one every 30000 ms until stopAdBannerTimer.
		adBannerTimer.scheduleAtFixedRate(new TimerTask() {
			@Override
			public void run() {
				requestAdBanner("banner timer from/" + tag);
			}
		}, delay, adRequestProperties.getPollTime() * 1000);
		
	}
	
	protected void stopAdBannerTimer() {
		if (adBannerTimer != null) {
			adBannerTimer.cancel();
			adBannerTimer = null;
		}
	}
	
	// --- resume ad audio handling
	
	private synchronized void clearAdAudioWasPlayed() {
		videoAdPrepared = false;
		videoAdPrepareResult = false;
		resumeSplashClosed = false;
		videoAdCalled = false;
	}
	
	/**
	 * Set when the video ad request finishes; videoAdPrepareResult holds its success,
	 * resumeSplashClosed marks the end of the splash delay, and videoAdCalled ensures
	 * onAdVideoComplete runs at most once per attempt. All four are read and written under this
	 * object's lock.
	 */
	private boolean videoAdPrepared;
	private boolean videoAdPrepareResult;
	private boolean resumeSplashClosed;
	private boolean videoAdCalled;
	
	@Override
	public void onGoForaground() {
		super.onGoForaground();
		testingHelper.test(TestPoint.BaseAdActivityTest.GO_FORAGROUND, this);
		// Starts the stop-session timer; if the player turns out to be stopped below, startSession
		// cancels it again.
		createStopSessionTimer();
		long now = Calendar.getInstance().getTimeInMillis();
		
		long goBackgroundTime = interstitialController.prefs().getGoBackgroundTimeAndRemove();
		
		// Background time in whole seconds; leaving at 1,000,000 ms and returning at 1,125,000 ms
		// gives 125.
		final long timeInBackground = (now - goBackgroundTime) / 1000;
		
		LogFactory.get().i(MainActivity.class, "resume after: " + timeInBackground + " seconds");
	  
	  testingHelper.test(TestPoint.BaseAdActivityTest.GO_FORAGROUND_AUDIO_SEERVICE_READY,this, audioUiController.getController().isServiceReady());
	  
		// The decision waits until the audio controller is ready, and its callback runs through
		// the handler passed as the second argument.
		audioUiController.isReadyAsync(new Runnable() {
      @Override
      public void run() {
        long interstisialAdDelayRestart = interstitialController.prefs().adVideoRestartDelay().get();
        
        testingHelper.test(TestPoint.BaseAdActivityTest.GO_FORAGROUND_IS_AUDIO_STOPPED, this, isPlayerStopped());
        
        if (isPlayerStopped()) {
          startSession();
          
          stateController.clearOnResume();
          
          // A splash is wanted only when a positive restart delay is configured and the stay in
          // the background reached it; with a delay of 120, a 125-second stay qualifies and a
          // 100-second one does not.
          boolean showCustomSplash = interstisialAdDelayRestart > 0 && timeInBackground >= interstisialAdDelayRestart;

          // The branch uses the value returned by testingHelper.prepareTestData, not
          // showCustomSplash directly.
          boolean needSplash = (Boolean)testingHelper.prepareTestData(TestPoint.BaseAdActivityTest.GO_FORAGROUND_NEED_SPLASH, showCustomSplash, interstisialAdDelayRestart, timeInBackground);
          testingHelper.test(TestPoint.BaseAdActivityTest.GO_FORAGROUND_NEED_SPLASH, this, needSplash);
          
          if (needSplash) {
            // Resets the once-displayed interstitial flag in preferences, then clears the
            // handshake flags before the new attempt begins.
            interstitialController.prefs().adInterstitialOnceDisplayed().set(false);
            
            clearAdAudioWasPlayed();
                                   
            showResumeSplash();
            
            // No video ad is requested when the activity was started for an alarm or on the first
            // start.
            if (!stateController.isStartedForAlarm() && !StationLoaderHelper.isFirstStart(BaseAdActivity.this)) {                          
              createAdVideoRequest(); 
              handlerWrapper.postDelayed(new Runnable() {
                @Override
                public void run() {
                  boolean needCallVideo = false;
                  boolean localvideoAdPrepareResult = false;

                  // Whichever path finishes second, this splash delay or the load callback, sees
                  // the other's flag and triggers the video handling; videoAdCalled stops the
                  // first path from acting too.
                  synchronized(BaseAdActivity.this) {
                    resumeSplashClosed = true;

                    if(!videoAdCalled) {
                      if(videoAdPrepared) {
                        videoAdCalled = true;
                        localvideoAdPrepareResult = videoAdPrepareResult;
                        needCallVideo = true;
                      }
                    } 
                  }

                  testingHelper.test(TestPoint.BaseAdActivityTest.GO_FORAGROUND_AFTER_SPLASH, this, needCallVideo);

                  if(needCallVideo) {
                    onAdVideoComplete(localvideoAdPrepareResult);
                  }             
                }
              }, START_VIDEO_AD_DELAY);
              
            }
          }
                
        }
      }            
    }, handlerWrapper.getHandler());
  }

  private void showResumeSplash() {
    Intent intent = new Intent();
    intent.setClass(this, ResumeSplashActivity.class);
    intent.setPackage(getPackageName());       
    // Launches the splash explicitly within this app's package.
    startActivityForResult(intent, 111);
  }
	
	protected String getMyName() {
		return getClass().getSimpleName();
	}
	
	/**
	 * A paused service counts as stopped, so resume splashes and session ends also apply after a
	 * pause.
	 */
	protected boolean isPlayerStopped() {
		final int state = audioUiController.getRawAudioServiceState();
		return state == MediaPlayerService.STATE_STOPPED
				|| state == MediaPlayerService.STATE_PAUSED;
	}
	
	private void onAdVideoComplete(final boolean received) {
        int playState;
        
        {
        	// A paused or stopped service counts as stopped, the same states isPlayerStopped
        	// treats as stopped.
        	final int serviceState = audioUiController.getRawAudioServiceState();

        	// Example: if the service is playing and the radio is not stopped, the result is
        	// IS_RADIO_PLAY (0); radio is checked before episode, and a paused or stopped service
        	// always gives IS_STOPPED_PLAY.
        	if (serviceState == MediaPlayerService.STATE_PAUSED ||
        			serviceState == MediaPlayerService.STATE_STOPPED) {
        		playState = IS_STOPPED_PLAY;
        	} else {
        		if (!audioUiController.isRadioStopped()) {
        			playState = IS_RADIO_PLAY;
        		} else if (!audioUiController.isEpisodeStoppedy()) {
        			playState = IS_EPISODE_PLAY;
        		} else {
        			playState = IS_STOPPED_PLAY;
        		}
        	}
        }	

		// On success the play state is saved so adVideoOnClosed can restore it, then any playing
		// radio or episode is paused before the video shows. On failure the key is removed, so
		// nothing restarts later.
		if (received) {
			final int finalPlayState = playState;
			handlerWrapper.post(new Runnable() {
				@Override
				public void run() {
					preferences
					.edit()
					.putInt("SHARED_WAS_PLAY_BUT_MANUALY_STOPPED"
							+ BaseAdActivity.this.getMyName(), finalPlayState)
							.commit();

					if (audioUiController.isRadioStopped() == false) {
						audioUiController.onPauseRadio();
					}

					if (audioUiController.isEpisodeStoppedy() == false) {
						audioUiController.onPauseEpisode();
					}

					LogFactory.get().i(InterstitialController.class,
							"Video Interstitial getted, display"
									+ " ("
									+ BaseAdActivity.this.getMyName() + ")");

					// The tag must match the one used in createAdVideoRequest for the load to be
					// found.
					interstitialController.tryDisplayInterstitial(
							"adVideo_" + getMyName(), BaseAdActivity.this);
				}
			});

		} else {
			preferences
					.edit()
					.remove(
							"SHARED_WAS_PLAY_BUT_MANUALY_STOPPED" + getMyName())
					.commit();
			LogFactory.get().i(InterstitialController.class,
					"Fail to get Video Interstitial (" + getMyName()
							+ ")");
		}
	}
	
	/**
	 * Runs when the video request ends, and directly with false when no video data exists; it
	 * resets the pre-roll and breaking-news states, records the result, and calls
	 * onAdVideoComplete only if the splash delay has already passed.
	 */
	private InterstitialController.OperationComplete adVideoRequestComplete = new InterstitialController.OperationComplete() {
		@Override
		public void onComplete(final boolean isComplete) {
			boolean needCallVideo = false;
			stateController.setAudioAdPlayed(isComplete);
			stateController.setPreRollAudioState(StateController.STATE_NOT_REQUESTED);
			stateController.setBreakingNewsState(StateController.STATE_NOT_REQUESTED);
			synchronized(BaseAdActivity.this) {
				videoAdPrepared = true;
				videoAdPrepareResult = isComplete;
				
				if(!videoAdCalled) {
					if(resumeSplashClosed) {
						videoAdCalled = true;
						needCallVideo = true;
					}
				}
			}
			if(needCallVideo) {
				final boolean finalisComplete = isComplete;
				handlerWrapper.post(new Runnable() {
					@Override
					public void run() {
						onAdVideoComplete(finalisComplete);
					}
				});
			}
		}
	};
	
	private void createAdVideoRequest() {
		LogFactory.get().i(InterstitialController.class, "Request Video Interstitial (" + getMyName() + ")");

		AdInterstitialData adInterstitialData = interstitialController.prefs().loadAdVideoData();

		testingHelper.test(TestPoint.BaseAdActivityTest.CREATE_VIDEO_REQUEST, this, adInterstitialData, "adVideo_" + getMyName());

		if (adInterstitialData != null) {
			// The "adVideo_" plus activity-name tag ties this load to the display call in
			// onAdVideoComplete.
			interstitialController.createInterstitial("adVideo_" + getMyName(), this,
			          MirabexAppUtils.createMapFromAdParameters(
			            adInterstitialData.getParameters()),
										adInterstitialData.getPartnerId(),
										adInterstitialData.getSiteId(),
										adVideoRequestComplete,
										adVideoOnClosed);

		} else {
			LogFactory.get().e(InterstitialController.class,
					"Fail to get ad video data for : " + getMyName());
			adVideoRequestComplete.onComplete(false);
		}
	}
	
	/**
	 * When the video closes, the showAdVideo flag is set and, only if both radio and episode are
	 * stopped, the play state saved before the ad is restored.
	 */
	private Runnable adVideoOnClosed = new Runnable() {
		@Override
		public void run() {
			handlerWrapper.post(new Runnable() {
				@Override
				public void run() {
					interstitialController.prefs().showAdVideo().set();
					LogFactory.get().i(InterstitialController.class,
									"Video Interstitial closed ("
										+ getMyName() + ")");

					
					if (audioUiController == null)
						return;

					// If audio is already playing, nothing is restarted and the saved state is
					// left in place.
					if (!audioUiController.isRadioStopped()
							|| !audioUiController.isEpisodeStoppedy())
						return;

					int resume = preferences.getInt(
							"SHARED_WAS_PLAY_BUT_MANUALY_STOPPED"
									+ getMyName(), IS_STOPPED_PLAY);

					preferences.edit()
							.remove("SHARED_WAS_PLAY_BUT_MANUALY_STOPPED" + getMyName())
							.commit();

					// The state is stored per activity name and removed before use, so it is
					// read at most once.
					if (resume == IS_RADIO_PLAY)
						audioUiController.onPlayRadio();
					else if (resume == IS_EPISODE_PLAY)
						audioUiController.onPlayEpisode();
				}
			});
		}
	};

  /**
   * resumeNotSound passes this activity to the interstitial controller; resumeSound drops any
   * saved pre-ad play state, so a state left from an earlier ad is not replayed later.
   */
  protected void resumeNotSound() {
    interstitialController.resume(this);
  }

  protected void resumeSound() {
    preferences
        .edit()
        .remove(
            "SHARED_WAS_PLAY_BUT_MANUALY_STOPPED"
                + BaseAdActivity.this.getMyName())
                .commit();
  }

	
	protected void resume() {
	  resumeNotSound();
		resumeSound();
	}
	
	@Override
	protected void onResume() {
		super.onResume();

		// The interstitial controller is pointed at this activity before resume() and the other ad
		// setup run.
		interstitialController.setCurrentActivity(this);
		
		resume();

		// The metadata receiver started here is stopped in onPause, which keeps metadata-driven
		// banner restarts limited to the resumed period.
		adSyncController.startMetadataReceiver(this, getAdMetadataReceiver(), getMyName() + ", resume");

		if (getAdMarvelView() != null) {
			getAdMarvelView().resume(this);
		}

		// Every resume restarts polling with the fixed 5000 ms first delay.
		startAdBannerTimer(REQUEST_BANNER_ON_RESUME_DELAY, "resume");
	}

	@Override
	protected void onPause() {
		super.onPause();
		adSyncController.stopMetadataReceier(this, getAdMetadataReceiver());
		
		// Pending banner work in the request controller is paused along with the timer, so no new
		// banners are requested while the activity is not in the foreground.
		adMarvelRequestController.onPause();

		stopAdBannerTimer();

		if (getAdMarvelView() != null) {
			getAdMarvelView().pause(this);
		}
	}

	@Override
	protected void onStart() {
		super.onStart();

		// The ad view's start, stop and destroy calls follow the matching activity lifecycle
		// callbacks whenever a view is provided.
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
	
	private void cancelSessionTimer() {
		if (sessionTimer != null) {
			sessionTimer.cancel();
			sessionTimer = null;
		}
	}

	/**
	 * Replaces any pending timer, so only the most recent background or foreground switch counts;
	 * the check is posted to the handler so isPlayerStopped and stopSession run there, not on the
	 * timer thread.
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
		}, DELEAY_BEFORE_STOP_SESSION);
	}

	/**
	 * Cancelling the timer first keeps a pending ten-second check from ending a session that is
	 * being resumed.
	 */
	private void startSession() {
		cancelSessionTimer();
		if(!sessionInActive) {
		  sessionInActive = true;
			GoogleAnalytics.sendEvent(this, "appStartFg2");
			comScoreHelper.onUxActive();
		}
	}

	/**
	 * Does nothing when no session is active, so repeated timer firings send at most one inactive
	 * notice.
	 */
	private void stopSession() {
    if(sessionInActive) {
      sessionInActive = false;
      comScoreHelper.onUxInactive();
    }
	}
}
