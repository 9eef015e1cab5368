/*
 * Screen for setting up the alarm: its time, an on/off toggle, a sleep timer, an optional recorded
 * pre-alarm clip, weather by location and alarm volume. Settings live in an AlarmSetup that
 * onCreate restores from storageDAO, and most controls write it back after each change. The time
 * being edited is held in a Calendar and copied into the setup by putCurrentTimeToSetup. Switching
 * the toggle on schedules a broadcast through AlarmSetup.startWaitPediod under an incrementing
 * request code, and any later time edit cancels that broadcast and switches the toggle off.
 * Between onResume and onPause two java.util.Timer threads run: one repeats a held time button
 * every 200 ms through the handler, and one finishes the screen after ten idle seconds.
 */
package com.mirabex.tunekast3.activities;

import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.PendingIntent;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.media.MediaRecorder;
import android.os.Bundle;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnTouchListener;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.CompoundButton.OnCheckedChangeListener;
import android.widget.FrameLayout;
import android.widget.ProgressBar;
import android.widget.RadioButton;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.SeekBar.OnSeekBarChangeListener;
import android.widget.TextView;
import android.widget.ToggleButton;

import com.admarvel.android.ads.AdMarvelView;
import com.mirabex.tunekast3.R;
import com.mirabex.tunekast3.models.AdRequestProperties;
import com.mirabex.tunekast3.models.AlarmSetup;
import com.mirabex.tunekast3.utils.CardUtils;
import com.mirabex.tunekast3.utils.DialogUtils;
import com.mirabex.tunekast3.utils.JSONSharedPreferencesStorage;
import com.axhive.logging.LogFactory;
import com.google.inject.Inject;

import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.Timer;
import java.util.TimerTask;

import roboguice.inject.InjectResource;
import roboguice.inject.InjectView;

/**
 * Most controls reset the close countdown when used, so the screen stays open only while the user
 * is interacting with it.
 */
public class AlarmActivity extends BaseAdActivity {

	/**
	 * Wraps a GestureDetector that forwards only long presses to the abstract onLongPressed. Each
	 * of the four time buttons gets one subclass, which records which button is being held.
	 */
	private abstract class SimpleGestureDetector {

		private GestureDetector gestureDetector;

		public SimpleGestureDetector() {
			gestureDetector = new GestureDetector(new GestureDetector.OnGestureListener() {

				@Override
				public boolean onSingleTapUp(MotionEvent e) {
					return true;
				}

				@Override
				public void onShowPress(MotionEvent e) {
				}

				@Override
				public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
					return false;
				}

				// Long press is the only gesture forwarded. Taps are handled by the buttons' touch
				// listeners on ACTION_UP instead.
				@Override
				public void onLongPress(MotionEvent e) {
					SimpleGestureDetector.this.onLongPressed(e);
				}

				@Override
				public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
					return false;
				}

				// Returning true here makes onTouchEvent report ACTION_DOWN as consumed. The
				// button's touch listener then keeps receiving MOVE and UP events, and the
				// long-press timeout can fire.
				@Override
				public boolean onDown(MotionEvent e) {
					return true;
				}

			});
		}

		public GestureDetector getGestureDetector() {
			return gestureDetector;
		}

		public abstract void onLongPressed(MotionEvent event);

	}


	/**
	 * Long-press state codes, held in longPressState. UNKOWN_LONG_PRESSED means no button is held,
	 * so the repeat timer does nothing. These are numbered differently from the action codes
	 * below, and the repeat timer maps one set onto the other.
	 */
	private static final int MINUTE_DOWN_LONG_PRESSED = 4;
	private static final int MINUTE_UP_LONG_PRESSED = 3;
	private static final int HOUR_DOWN_LONG_PRESSED = 2;
	private static final int HOUR_UP_LONG_PRESSED = 1;
	private static final int UNKOWN_LONG_PRESSED = 0;
	/**
	 * Action codes passed to changeTimerValue, both by a single tap and by each repeat tick of a
	 * long press.
	 */
	private static final int MINUTE_DOWN_ACTION = 3;
	private static final int MINUTE_UP_ACTION = 2;
	private static final int HOUR_DOWN_ACTION = 1;
	private static final int HOUR_UP_ACTION = 0;


	@InjectView(R.id.header_back_button)
	private Button headerBackButton;

	@InjectView(R.id.header_back_button_area)
	private FrameLayout backButtonArea;

	@InjectResource(R.string.alarm_title)
	private String alarmTitle;

	@InjectView(R.id.header_title_textview)
	private TextView headerTitleTextView;

	@InjectView(R.id.alarm_on_off_button)
	private ToggleButton alarmOnOffButton;

	@InjectView(R.id.alarm_sleep_off_button)
	private RadioButton alarmSleepOffButton;

	@InjectView(R.id.alarm_sleep_30_button)
	private RadioButton alarmSleep30Button;

	@InjectView(R.id.alarm_sleep_60_button)
	private RadioButton alarmSleep60Button;

	@InjectView(R.id.alarm_sleep_120_button)
	private RadioButton alarmSleep120Button;

	@InjectView(R.id.alarm_pre_off_button)
	private RadioButton preAlarmOff;

	@InjectView(R.id.alarm_pre_custom_button)
	private RadioButton preAlarmCustom;

	@InjectView(R.id.alarm_weather_on_button)
	private RadioButton alarmWeatherOn;

	@InjectView(R.id.alarm_weather_off_button)
	private RadioButton alarmWeatherOff;

	@InjectView(R.id.alarm_hour_down_button)
	private Button alarmHourDownButton;

	@InjectView(R.id.alarm_hour_textview)
	private TextView alarmHourTextView;

	@InjectView(R.id.alarm_hour_up_button)
	private Button alarmHourUpButton;

	@InjectView(R.id.alarm_minute_down_button)
	private Button alarmMinuteDownButton;

	@InjectView(R.id.alarm_minute_textview)
	private TextView alarmMinuteTextView;

	@InjectView(R.id.alarm_minute_up_button)
	private Button alarmMinuteUpButton;

	@InjectView(R.id.alarm_morning_textview)
	private TextView alarmMorningTextView;

	@InjectView(R.id.alarm_settings_view)
	private ScrollView scrollView;

	@InjectView(R.id.alarm_record_button)
	private Button preAlarmRecord;

	@InjectView(R.id.alarm_play_button)
	private Button preAlarmPlay;

	@InjectView(R.id.alarm_record_progress)
	private ProgressBar preAlarmProgress;

	@InjectView(R.id.alarm_volume_seekbar)
	private SeekBar alarmVolumeSeekbar;

	@InjectView(R.id.alarm_volume_textiview)
	private TextView alarmVolumeTextView;

	@InjectResource(R.string.alarm_am)
	private String alarmAM;

	@InjectResource(R.string.alarm_pm)
	private String alarmPM;

	/**
	 * Restored in onCreate, then written back through storageDAO.backupData after changes. The
	 * close-timer thread also reads it.
	 */
	private AlarmSetup alarmSetup;

	private AlarmManager alarmManager;
	/**
	 * The alarm time being edited. Only HOUR_OF_DAY and MINUTE are read here; the date fields
	 * start as today's and are never read.
	 */
	private Calendar calendar;

	/**
	 * The "hh" pattern gives a two-digit 12-hour value from 01 to 12, so 13:05 shows "01". The
	 * AM/PM label is set separately in alarmMorningTextView.
	 */
	private SimpleDateFormat formatTimeTo12Hour = new SimpleDateFormat("hh");

	@InjectView(R.id.admarvel_container)
	private RelativeLayout adMarvelContainer;

	@InjectView(R.id.admarvel_view)
	private AdMarvelView adMarvelView;

	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Views injected with @InjectView become usable once the content view is set, so this must
		// come before initializeUi.
		setContentView(R.layout.alarm);

		// The setup must be loaded before initializeUi and initializeDefaultTimer, which read it
		// right away.
		alarmSetup = (AlarmSetup) storageDAO.restoreData(AlarmSetup.class);

		alarmManager = (AlarmManager) getSystemService(Context.ALARM_SERVICE);

		initializeUi();

		// Prepares beep.mp3 on audioUiController. The volume seek bar later replays it with
		// playAlarmOnce as a preview.
		audioUiController.prepareAlarm("beep.mp3", true, null);

		initializeTimerButtonsListeners();
		// Creates calendar. This must happen before any time button, back press or onPause runs,
		// because all of them reach calendar through putCurrentTimeToSetup.
		initializeDefaultTimer();

		initializeAdBanner();
	}

	@Override
	protected AdMarvelView getAdMarvelView() {
		return adMarvelView;
	}

	@Override
	protected ViewGroup getAdBannerContainer() {
		return adMarvelContainer;
	}

	@Override
	protected AdRequestProperties createAdBannerProperties() {
		// Ad properties are stored as JSON in shared preferences under a fixed key. This returns
		// whatever JSONSharedPreferencesStorage.get produces for that key.
		return (AdRequestProperties) JSONSharedPreferencesStorage.get("SHARED_PAGE_MASTER_AD_PROPERTIES", AdRequestProperties.class, preferences);
	}

	/**
	 * Asks whether location may be used, and stores the answer. Both callbacks are optional; a
	 * null one is skipped. The positive button and cancelling behave the same: they store
	 * gps_enabled false, check weather off, persist useGPS false, then run onDialogNo. The
	 * negative button stores gps_enabled true, persists useGPS true and runs onDialogYes.
	 */
	private void showEnableGPSDialog(final Runnable onDialogYes, final Runnable onDialogNo) {
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setMessage(R.string.use_your_current_location_message);
		builder.setPositiveButton(R.string.use_your_current_location_dont_allow_button, new DialogInterface.OnClickListener() {

			@Override
			public void onClick(DialogInterface dialog, int which) {
				preferences.edit().putBoolean("gps_enabled", false).commit();
				alarmWeatherOff.setChecked(true);
				alarmSetup.setUseGPS(false);
				storageDAO.backupData(AlarmSetup.class, alarmSetup);
				if (onDialogNo != null) {
					onDialogNo.run();
				}
			}

		}).setNegativeButton(R.string.use_your_current_location_ok_button, new DialogInterface.OnClickListener() {

			@Override
			public void onClick(DialogInterface dialog, int which) {
				preferences.edit().putBoolean("gps_enabled", true).commit();
				alarmSetup.setUseGPS(true);
				storageDAO.backupData(AlarmSetup.class, alarmSetup);
				if (onDialogYes != null)
					onDialogYes.run();
			}

		}).setCancelable(true).setOnCancelListener(new DialogInterface.OnCancelListener() {

			@Override
			public void onCancel(DialogInterface dialog) {
				preferences.edit().putBoolean("gps_enabled", false).commit();
				alarmWeatherOff.setChecked(true);
				alarmSetup.setUseGPS(false);
				storageDAO.backupData(AlarmSetup.class, alarmSetup);
				if (onDialogNo != null) {
					onDialogNo.run();
				}
			}
		}).create().show();
	}

	/**
	 * Does nothing unless locationProvider reports that no location provider is enabled. In that
	 * case it offers to open settings, and shows an error if launchGPSOptions returns false. Both
	 * the cancel button and cancelling store user_does_not_want_enable_gps as true.
	 */
	private void showGPSSettingsDialog() {
		if (!locationProvider.isAnyLocationProviderEnabled()) {
			final AlertDialog.Builder builder = new AlertDialog.Builder(AlarmActivity.this);
			final String message = getString(R.string.gps_disabled_all_providers);

			builder.setMessage(message).setCancelable(false).setPositiveButton(R.string.gps_open_settings_button, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(final DialogInterface dialog, final int id) {
					if (!locationProvider.launchGPSOptions()) {
						DialogUtils.showMessageBox(AlarmActivity.this, getString(R.string.gps_fail_to_open_settings));
					}
				}
			}).setNegativeButton(R.string.cancel_button, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(final DialogInterface dialog, final int id) {
					preferences.edit().putBoolean("user_does_not_want_enable_gps", true).commit();
					// cancel() also fires the OnCancelListener below, which writes the same flag
					// again and then dismisses the dialog.
					dialog.cancel();
				}
			}).setOnCancelListener(new DialogInterface.OnCancelListener() {
				@Override
				public void onCancel(final DialogInterface dialog) {
					preferences.edit().putBoolean("user_does_not_want_enable_gps", true).commit();
					dialog.dismiss();
				}
			}).create().show();

		}
	}

	@Inject
	private CardUtils cardUtils;

	/**
	 * Each of these exists only for one clip. The delayed stop runnables release them and set them
	 * back to null.
	 */
	private MediaRecorder preAlarmRecorder = null;
	private MediaPlayer mPlayer = null;

	/**
	 * Redraws the record/play progress bar every 200 ms for PRE_ALARM_LENGTH (5000 ms) after
	 * startProgressTime. For example, 2500 ms in gives 100 * 0.5 = 50%. Outside that window the
	 * bar is reset to 0 and it stops reposting itself.
	 */
	private Runnable updateProgress = new Runnable() {
		@Override
		public void run() {
			long now = Calendar.getInstance().getTimeInMillis();
			float timeProgress = now - startProgressTime;

			// Both bounds are exclusive. The first tick at or after PRE_ALARM_LENGTH resets the
			// bar and ends the chain, and so does a clock reading earlier than startProgressTime.
			if ((timeProgress > 0) && (timeProgress < AlarmSetup.PRE_ALARM_LENGTH)) {
				int percent = (int) (100 * (timeProgress / AlarmSetup.PRE_ALARM_LENGTH));
				preAlarmProgress.setProgress(percent);
				handlerWrapper.postDelayed(updateProgress, 200);
			} else {
				preAlarmProgress.setProgress(0);
			}
		}
	};

	/**
	 * Wall-clock start of the current recording or playback. updateProgress measures elapsed time
	 * from it.
	 */
	private long startProgressTime;

	/**
	 * Records a fixed-length clip from the microphone. Returns false only when setup or start
	 * throws, so the caller's cannot-record message is shown just then. A missing card or too
	 * little space shows its own message and still returns true.
	 */
	private boolean recordAudio() {
		try {
			if (!cardUtils.isSDCardAvailable()) {
				DialogUtils.showMessageBox(this, getString(R.string.alarm_no_sd_card));
			} else {
				// 102400 bytes is 100 KiB; below that, nothing is recorded.
				if (cardUtils.getAvailableBytesOnSDCard() < 102400L) {
					DialogUtils.showMessageBox(this, getString(R.string.alarm_too_small_space));
				} else {
					preAlarmRecorder = new MediaRecorder();
					preAlarmRecorder.setAudioSource(MediaRecorder.AudioSource.MIC);
					preAlarmRecorder.setOutputFormat(MediaRecorder.OutputFormat.THREE_GPP);
					// The output format is 3GPP. playAudio and the custom pre-alarm checks read
					// this same path.
					preAlarmRecorder.setOutputFile(cardUtils.getPathToAlarmsDir(this, "preAmarm.mp3").getAbsolutePath());
					preAlarmRecorder.setAudioEncoder(MediaRecorder.AudioEncoder.DEFAULT);
					try {
						// prepare must come after the source, format, file and encoder setters. If
						// it fails, this returns false.
						preAlarmRecorder.prepare();
					} catch (IOException e) {
						LogFactory.get().e(AlarmActivity.class, "can`t record pre alarm" + e);
						return false;
					}
					preAlarmRecorder.start();
					preAlarmProgress.setProgress(0);

					// Both buttons stay disabled until the delayed stop re-enables them, so a
					// recording and a playback never overlap.
					preAlarmPlay.setEnabled(false);
					preAlarmRecord.setEnabled(false);

					startProgressTime = Calendar.getInstance().getTimeInMillis();

					// Stops after PRE_ALARM_LENGTH, so the clip length is fixed. It also enables
					// preAlarmCustom, since a file now exists. Exceptions are only logged, so the
					// buttons stay disabled if stop or release throws first.
					handlerWrapper.postDelayed(new Runnable() {
						@Override
						public void run() {
							try {
								preAlarmRecorder.stop();
								preAlarmRecorder.release();
								preAlarmRecorder = null;
								preAlarmCustom.setEnabled(true);
								preAlarmProgress.setProgress(0);

								preAlarmPlay.setEnabled(true);
								preAlarmRecord.setEnabled(true);
							} catch (Exception stex) {
								LogFactory.get().e(AlarmActivity.class, "can`t stop record" + stex);
							}
						}
					}, AlarmSetup.PRE_ALARM_LENGTH);

					// Starts the progress chain right away. startProgressTime was set just before,
					// so the first tick draws close to 0%.
					handlerWrapper.post(updateProgress);
				}
			}
		} catch (Exception ex) {
			LogFactory.get().e(AlarmActivity.class, "can`t record pre alarm" + ex);
			return false;
		}
		return true;
	}

	/**
	 * Plays the recorded clip, with the same button locking and progress display as recordAudio.
	 * Returns false when the player cannot be set up, which makes the caller show its cannot-play
	 * message.
	 */
	private boolean playAudio() {
		try {
			mPlayer = new MediaPlayer();
			try {
				mPlayer.setDataSource(cardUtils.getPathToAlarmsDir(this, "preAmarm.mp3").getAbsolutePath());
				// Uses the alarm stream, so the preview follows the same volume that the seek bar
				// controls.
				mPlayer.setAudioStreamType(AudioManager.STREAM_ALARM);
				mPlayer.prepare();
				mPlayer.start();
			} catch (IOException e) {
				LogFactory.get().e(AlarmActivity.class, "can`t play pre alarm" + e);
				return false;
			}
			preAlarmProgress.setProgress(0);

			preAlarmPlay.setEnabled(false);
			preAlarmRecord.setEnabled(false);

			startProgressTime = Calendar.getInstance().getTimeInMillis();

			// Playback is cut off after PRE_ALARM_LENGTH whether or not the clip has ended.
			handlerWrapper.postDelayed(new Runnable() {
				@Override
				public void run() {
					try {
						mPlayer.stop();
						mPlayer.release();
						mPlayer = null;

						preAlarmCustom.setEnabled(true);
						preAlarmProgress.setProgress(0);

						preAlarmPlay.setEnabled(true);
						preAlarmRecord.setEnabled(true);
					} catch (Exception stex) {
						LogFactory.get().e(AlarmActivity.class, "can`t stop play" + stex);
					}
				}
			}, AlarmSetup.PRE_ALARM_LENGTH);

			handlerWrapper.post(updateProgress);

		} catch (Exception ex) {
			LogFactory.get().e(AlarmActivity.class, "can`t play pre alarm" + ex);
			return false;
		}
		return true;
	}

	/**
	 * A value of -1 means off. Both the moment of choosing and the delay are stored and persisted.
	 * A real delay also closes the screen at once, while off leaves it open.
	 */
	private void setShutdownDelay(int milis) {
		alarmSetup.setShutdownSetTime(Calendar.getInstance().getTimeInMillis());
		alarmSetup.setShutdownDelay(milis);
		storageDAO.backupData(AlarmSetup.class, alarmSetup);
		if (milis != -1) {
			stopCloseTimer();
			finish();
		}
	}

	/**
	 * Copies the calendar's hour and minute into the setup and sets the pre-start time equal to
	 * them. It only changes the setup in memory; callers decide whether to persist.
	 */
	private void putCurrentTimeToSetup() {
		alarmSetup.setAlarmHour(calendar.get(Calendar.HOUR_OF_DAY));
		alarmSetup.setAlarmMinute(calendar.get(Calendar.MINUTE));
		alarmSetup.setPreStartHour(alarmSetup.getAlarmHour());
		alarmSetup.setPreStartMinute(alarmSetup.getAlarmMinute());
	}

	/**
	 * Saves only while the alarm is off. The switch-on handler already saved its time, and any
	 * later time edit switches the alarm off.
	 */
	private void saveTime() {
		if (!alarmSetup.isAlarmSet()) {
			putCurrentTimeToSetup();
			storageDAO.backupData(AlarmSetup.class, alarmSetup);
		}
	}

	/**
	 * Both timers start here and stop in onPause, so they run only while the screen is in the
	 * foreground.
	 */
	protected void onResume() {
		super.onResume();
		startLongPressTimer();
		startCloseTimer();
	}

	/**
	 * Seconds counted by closeTimer. dropCloseTimer sets it back to 0 on each interaction.
	 */
	private int closeTimerCounter;
	private static final int MAX_CLOSE_TIMEOUT = 10;
	private Timer closeTimer = null;

	private void stopCloseTimer() {
		if (closeTimer != null) {
			closeTimer.cancel();
			closeTimer = null;
		}
	}

	/**
	 * The first tick comes after 1 s and then every 1 s, on the Timer thread. At the tenth tick
	 * without a reset, the setup is persisted if the alarm is off and the screen finishes. A last
	 * touch at t=0 therefore closes the screen at about t=10 s.
	 */
	private void startCloseTimer() {
		stopCloseTimer();
		closeTimer = new Timer();
		closeTimer.schedule(new TimerTask() {

			@Override
			public void run() {
				closeTimerCounter += 1;
				if (closeTimerCounter >= MAX_CLOSE_TIMEOUT) {
					if (!alarmSetup.isAlarmSet()) {
						// Persists the setup as it stands. Time edits have already copied the time
						// in through onTimerChanged.
						storageDAO.backupData(AlarmSetup.class, alarmSetup);
					}
					finish();
				}
			}
		}, 1000, 1000);
	}

	@Override
	protected void onPause() {
		super.onPause();
		// The unsaved time is written before the timers stop.
		saveTime();
		stopCloseTimer();
		cancelLongPressTimer();
	}

	/**
	 * Called by the interactive controls so the close timer starts its ten-second count over.
	 */
	private void dropCloseTimer() {
		closeTimerCounter = 0;
	}

	@Override
	protected void onDestroy() {
		// stopCloseTimer does nothing if onPause already cleared the timer.
		stopCloseTimer();
		super.onDestroy();
	}

	private void initializeDefaultTimer() {
		// A value of -1 in either field means no time was saved. The current time is then copied
		// into the setup in memory only, before the calendar is rebuilt from it.
		if ((alarmSetup.getAlarmHour() == -1) || (alarmSetup.getAlarmMinute() == -1)) {
			calendar = Calendar.getInstance();
			putCurrentTimeToSetup();
		}
		// A new calendar carries today's date and the current seconds; only the hour and minute
		// are overwritten.
		calendar = new GregorianCalendar();
		calendar.set(Calendar.HOUR_OF_DAY, alarmSetup.getAlarmHour());
		calendar.set(Calendar.MINUTE, alarmSetup.getAlarmMinute());

		if (alarmSetup.isAlarmSet()) {
			alarmOnOffButton.setChecked(true);
		}

		alarmHourTextView.setText(getHourInFormated(calendar));
		// Minutes are zero-padded, so 7 shows as "07".
		alarmMinuteTextView.setText(String.format("%02d", calendar.get(Calendar.MINUTE)));
		if (calendar.get(Calendar.AM_PM) == Calendar.PM) {
			alarmMorningTextView.setText(alarmPM);
		} else {
			alarmMorningTextView.setText(alarmAM);
		}

		// Delays are in milliseconds: 1800000 is 30 min, 3600000 is 60 min and 7200000 is 120 min.
		// The value -1, and any other value, selects off.
		switch (alarmSetup.getShutdownDelay()) {

		case 1800000:
			alarmSleep30Button.setChecked(true);
			break;

		case 3600000:
			alarmSleep60Button.setChecked(true);
			break;

		case 7200000:
			alarmSleep120Button.setChecked(true);
			break;
		default: {
			alarmSleepOffButton.setChecked(true);
		}
		}
	}

	/**
	 * Touch listeners write longPressState and isLongPressNow, and the repeat timer thread reads
	 * longPressState.
	 */
	private Timer longPressTimer;
	private int longPressState = UNKOWN_LONG_PRESSED;
	private boolean isLongPressNow = false;

	/**
	 * Ticks every 200 ms from the start. Each tick posts one step for the held button, so holding
	 * hour-up for one second moves about five hours.
	 */
	private void startLongPressTimer() {
		longPressTimer = new Timer("LongPressTimer");
		longPressTimer.scheduleAtFixedRate(new TimerTask() {
			@Override
			public void run() {
				if (longPressState == HOUR_UP_LONG_PRESSED)
					longPressed(HOUR_UP_ACTION);
				else if (longPressState == HOUR_DOWN_LONG_PRESSED)
					longPressed(HOUR_DOWN_ACTION);
				else if (longPressState == MINUTE_UP_LONG_PRESSED)
					longPressed(MINUTE_UP_ACTION);
				else if (longPressState == MINUTE_DOWN_LONG_PRESSED)
					longPressed(MINUTE_DOWN_ACTION);
			}
		}, 0, 200);
	}

	/**
	 * Expects startLongPressTimer to have run. onResume starts the timer and onPause cancels it.
	 */
	private void cancelLongPressTimer() {
		longPressTimer.cancel();
		longPressTimer = null;
	}

	/**
	 * Posts the step to the handler instead of changing calendar and views directly on the Timer
	 * thread.
	 */
	private void longPressed(final int actionType) {
		handlerWrapper.post(new Runnable() {
			@Override
			public void run() {
				changeTimerValue(actionType);
			}
		});
	}

	/**
	 * Each edit resets the close countdown and copies the time into the setup. If the toggle is on
	 * and a request code is stored, the matching broadcast is cancelled, the flags are cleared and
	 * the setup is persisted. The toggle is then switched off, so the new time must be armed
	 * again.
	 */
	private void onTimerChanged() {
		dropCloseTimer();
		putCurrentTimeToSetup();
		if (alarmOnOffButton.isChecked()) {
			if (alarmSetup.getLastPendingIntentCode() != -1) {
				Intent intent = new Intent(getPackageName() + ".ACTION_ON_ALARM");
				// To find the broadcast to cancel, the action and request code must match the ones
				// used when it was scheduled.
				PendingIntent pendingIntent = PendingIntent.getBroadcast(this, alarmSetup.getLastPendingIntentCode(), intent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
				AlarmManager am = (AlarmManager) getSystemService(Context.ALARM_SERVICE);
				am.cancel(pendingIntent);

				alarmSetup.setLastPendingIntentCode(-1);
				alarmSetup.setAlarmSet(false);
				alarmSetup.setAlarmSetExternal(false);

				alarmSetup.setAlarmPlayed(false);

				storageDAO.backupData(AlarmSetup.class, alarmSetup);
			}
			alarmOnOffButton.setChecked(false);
		}
	}

	private void changeTimerValue(int input) {
		switch (input) {
		case HOUR_UP_ACTION:
			// Hour steps move the whole time, across midnight and between AM and PM. For example,
			// 11:30 AM plus one hour gives 12:30 PM, and the label switches to PM.
			calendar.add(Calendar.HOUR, 1);
			alarmHourTextView.setText(getHourInFormated(calendar));
			if (calendar.get(Calendar.AM_PM) == Calendar.PM) {
				alarmMorningTextView.setText(alarmPM);
			} else {
				alarmMorningTextView.setText(alarmAM);
			}
			onTimerChanged();
			break;
		case HOUR_DOWN_ACTION:
			calendar.add(Calendar.HOUR, -1);
			alarmHourTextView.setText(getHourInFormated(calendar));
			if (calendar.get(Calendar.AM_PM) == Calendar.PM) {
				alarmMorningTextView.setText(alarmPM);
			} else {
				alarmMorningTextView.setText(alarmAM);
			}
			onTimerChanged();
			break;
		case MINUTE_UP_ACTION: {
			// Example: 10:59 plus one minute gives 11:00. The hour changed, so one hour is taken
			// back, giving 10:00.
			int curHour = calendar.get(Calendar.HOUR_OF_DAY);
			calendar.add(Calendar.MINUTE, 1);
			// keep the hour unchanged when the minutes wrap around
			if (curHour != calendar.get(Calendar.HOUR_OF_DAY)) {
				calendar.add(Calendar.HOUR, -1);
			}
			alarmMinuteTextView.setText(String.format("%02d", calendar.get(Calendar.MINUTE)));
			onTimerChanged();
			break;
		}
		case MINUTE_DOWN_ACTION: {
			// Mirror of the case above: 10:00 minus one minute gives 09:59, then one hour is added
			// back, giving 10:59.
			int curHour = calendar.get(Calendar.HOUR_OF_DAY);
			calendar.add(Calendar.MINUTE, -1);
			if (curHour != calendar.get(Calendar.HOUR_OF_DAY)) {
				calendar.add(Calendar.HOUR, 1);
			}
			alarmMinuteTextView.setText(String.format("%02d", calendar.get(Calendar.MINUTE)));
			onTimerChanged();
			break;
		}
		}
	}

	/**
	 * Sets initial widget states from alarmSetup and preferences and attaches every listener
	 * except those of the time buttons.
	 */
	private void initializeUi() {
		headerTitleTextView.setText(alarmTitle);
		// Does the same as onBackPressed: saves the time if the alarm is off, then closes.
		headerBackButton.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				if (!alarmSetup.isAlarmSet()) {
					putCurrentTimeToSetup();
					storageDAO.backupData(AlarmSetup.class, alarmSetup);
				}
				stopCloseTimer();
				finish();
			}
		});

		// Returning false leaves scrolling intact; the touch only resets the close countdown.
		scrollView.setOnTouchListener(new OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				dropCloseTimer();
				return false;
			}
		});

		alarmOnOffButton.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				dropCloseTimer();
				if (alarmOnOffButton.isChecked()) {
					// Cancels any broadcast under the old code before arming under a new one.
					if (alarmSetup.getLastPendingIntentCode() != -1) {
						Intent intent = new Intent(getPackageName() + ".ACTION_ON_ALARM");
						PendingIntent pendingIntent = PendingIntent.getBroadcast(AlarmActivity.this, alarmSetup.getLastPendingIntentCode(), intent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
						alarmManager.cancel(pendingIntent);
					}
					// Each arming uses the next request code. From -1, meaning nothing is
					// scheduled, the first arming uses 0, then 1, and so on. Switching off resets
					// it to -1.
					alarmSetup.setLastPendingIntentCode(alarmSetup.getLastPendingIntentCode() + 1);

					int alarmHour = calendar.get(Calendar.HOUR_OF_DAY);
					int alarmMinute = calendar.get(Calendar.MINUTE);
					alarmSetup.setAlarmHour(alarmHour);
					alarmSetup.setAlarmMinute(alarmMinute);
					alarmSetup.setPreStartHour(alarmSetup.getAlarmHour());
					alarmSetup.setPreStartMinute(alarmSetup.getAlarmMinute());

					alarmSetup.setAlarmSet(true);

					alarmSetup.setAlarmPlayed(false);

					storageDAO.backupData(AlarmSetup.class, alarmSetup);

					// If getNextAlarmTime returns 0, 120000 ms (two minutes) is used instead.
					long timer = AlarmSetup.getNextAlarmTime(alarmHour, alarmMinute, null);
					if (timer == 0)
						timer = 120000L;
					AlarmSetup.startWaitPediod(AlarmActivity.this, alarmHour, alarmMinute, timer, alarmSetup.getLastPendingIntentCode());
				} else {
					// Switching off does nothing when no code is stored. Unlike onTimerChanged,
					// this path leaves alarmSetExternal unchanged.
					if (alarmSetup.getLastPendingIntentCode() != -1) {
						Intent intent = new Intent(getPackageName() + ".ACTION_ON_ALARM");
						PendingIntent pendingIntent = PendingIntent.getBroadcast(AlarmActivity.this, alarmSetup.getLastPendingIntentCode(), intent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
						alarmManager.cancel(pendingIntent);

						alarmSetup.setLastPendingIntentCode(-1);
						alarmSetup.setAlarmSet(false);
						alarmSetup.setAlarmPlayed(false);

						storageDAO.backupData(AlarmSetup.class, alarmSetup);
					}
				}
			}
		});

		// All four sleep radios share this listener. It reads which radio is checked, not which
		// one was clicked.
		OnClickListener listener = new OnClickListener() {
			@Override
			public void onClick(View v) {
				dropCloseTimer();
				if (alarmSleep30Button.isChecked()) {
					setShutdownDelay(1800000);
				} else if (alarmSleep60Button.isChecked()) {
					setShutdownDelay(3600000);
				} else if (alarmSleep120Button.isChecked()) {
					setShutdownDelay(7200000);
				} else {
					setShutdownDelay(-1);
				}
			}
		};
		// Shows the checked radio's text in white and the others in the tab color. It is shared by
		// the sleep and weather radios.
		OnCheckedChangeListener onPressed = new OnCheckedChangeListener() {

			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				dropCloseTimer();
				if (isChecked) {
					buttonView.setTextColor(getResources().getColor(R.color.color_white));
				} else {
					buttonView.setTextColor(getResources().getColor(R.color.alarm_tab_text_color));
				}
			}

		};
		alarmSleepOffButton.setOnClickListener(listener);
		alarmSleep30Button.setOnClickListener(listener);
		alarmSleep60Button.setOnClickListener(listener);
		alarmSleep120Button.setOnClickListener(listener);
		alarmSleepOffButton.setOnCheckedChangeListener(onPressed);
		alarmSleep30Button.setOnCheckedChangeListener(onPressed);
		alarmSleep60Button.setOnCheckedChangeListener(onPressed);
		alarmSleep120Button.setOnCheckedChangeListener(onPressed);

		// Custom falls back to off when the card or the recorded file is missing.
		switch (alarmSetup.getPreAlarmType()) {
		case AlarmSetup.PRE_ALARM_OFF:
			preAlarmOff.setChecked(true);
			break;
		// Both checks run against the same file path that recordAudio writes.
		case AlarmSetup.PRE_ALARM_CUSTOM:
			if (!cardUtils.isSDCardAvailable() || !cardUtils.getPathToAlarmsDir(this, "preAmarm.mp3").exists()) {
				preAlarmOff.setChecked(true);
			} else {
				preAlarmCustom.setChecked(true);
			}
			break;
		}

		preAlarmOff.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				dropCloseTimer();
				alarmSetup.setPreAlarmType(AlarmSetup.PRE_ALARM_OFF);
				storageDAO.backupData(AlarmSetup.class, alarmSetup);
			}
		});

		// Custom is accepted only when the card is available and the clip exists. Otherwise a
		// message is shown and the choice goes back to off, both on screen and in storage.
		preAlarmCustom.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				dropCloseTimer();
				if (preAlarmCustom.isChecked()) {
					if (cardUtils.isSDCardAvailable() && cardUtils.getPathToAlarmsDir(AlarmActivity.this, "preAmarm.mp3").exists()) {
						alarmSetup.setPreAlarmType(AlarmSetup.PRE_ALARM_CUSTOM);
						storageDAO.backupData(AlarmSetup.class, alarmSetup);
					} else {
						DialogUtils.showMessageBox(AlarmActivity.this, getString(R.string.alarm_no_sd_card));
						preAlarmCustom.setChecked(false);
						alarmSetup.setPreAlarmType(AlarmSetup.PRE_ALARM_OFF);
						storageDAO.backupData(AlarmSetup.class, alarmSetup);
						preAlarmOff.setChecked(true);
					}
				}
			}
		});

		alarmWeatherOn.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				dropCloseTimer();

				// gps_enabled records earlier consent. With it, weather turns on at once, and the
				// settings prompt appears only if no provider is enabled.
				if (preferences.getBoolean("gps_enabled", false)) {
					alarmSetup.setUseGPS(true);
					storageDAO.backupData(AlarmSetup.class, alarmSetup);
					showGPSSettingsDialog();
				} else {
					// Without consent, the dialog asks first. On yes, a location update is
					// requested and the settings prompt may follow. On no, weather goes back to
					// off; the dialog has already done the same before this runnable runs.
					showEnableGPSDialog(new Runnable() {

						@Override
						public void run() {
							alarmSetup.setUseGPS(true);
							storageDAO.backupData(AlarmSetup.class, alarmSetup);

							locationProvider.requestUpdateLocation();
							showGPSSettingsDialog();
						}
					}, new Runnable() {

						@Override
						public void run() {
							alarmWeatherOff.setChecked(true);
							alarmSetup.setUseGPS(false);
							storageDAO.backupData(AlarmSetup.class, alarmSetup);
						}
					});
				}
			}
		});

		alarmWeatherOff.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				dropCloseTimer();
				alarmSetup.setUseGPS(false);
				storageDAO.backupData(AlarmSetup.class, alarmSetup);
			}
		});

		alarmWeatherOn.setOnCheckedChangeListener(onPressed);
		alarmWeatherOff.setOnCheckedChangeListener(onPressed);

		// Weather starts as on only when the setup wants GPS and consent has been stored.
		if (alarmSetup.isUseGPS() && preferences.getBoolean("gps_enabled", false)) {
			alarmWeatherOn.setChecked(true);
		} else {
			// A stored useGPS without consent is cleared only while the alarm is off. An armed
			// alarm keeps its stored value, even though the radio shows off.
			if (alarmSetup.isUseGPS() && !alarmSetup.isAlarmSet()) {
				alarmSetup.setUseGPS(false);
				storageDAO.backupData(AlarmSetup.class, alarmSetup);
			}
			alarmWeatherOff.setChecked(true);
		}

		// Play and custom are enabled only when a recorded clip already exists.
		if (cardUtils.isSDCardAvailable() && cardUtils.getPathToAlarmsDir(this, "preAmarm.mp3").exists()) {
			preAlarmPlay.setEnabled(true);
			preAlarmCustom.setEnabled(true);
		} else {
			preAlarmPlay.setEnabled(false);
			preAlarmCustom.setEnabled(false);
		}

		preAlarmRecord.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				dropCloseTimer();
				// recordAudio returns false only for failures that have no message of their own.
				if (!recordAudio()) {
					DialogUtils.showMessageBox(AlarmActivity.this, getString(R.string.alarm_cant_record));
				}
			}
		});

		preAlarmPlay.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				dropCloseTimer();
				if (!playAudio()) {
					DialogUtils.showMessageBox(AlarmActivity.this, getString(R.string.alarm_cant_plat));
				}
			}
		});

		// Example: a stream volume of 5 out of a maximum of 7 gives 5/7 ≈ 0.714, shown as 71%. The
		// seek bar works in raw stream steps from 0 to the maximum.
		AudioManager audioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
		int maxVolume = audioManager.getStreamMaxVolume(AudioManager.STREAM_ALARM);
		int currentVolume = audioManager.getStreamVolume(AudioManager.STREAM_ALARM);
		float volumeUi = ((float) currentVolume) / ((float) maxVolume);
		alarmVolumeSeekbar.setMax(maxVolume);
		alarmVolumeSeekbar.setOnSeekBarChangeListener(new OnSeekBarChangeListener() {
			@Override
			public void onStopTrackingTouch(SeekBar seekBar) {
				// When a drag ends, progress divided by max is stored, persisted, applied and
				// previewed with one beep. For example, 7 of 7 stores 1.0 and shows 100%.
				float volume = ((float) seekBar.getProgress()) / ((float) seekBar.getMax());
				alarmVolumeTextView.setText(String.format(getString(R.string.alarm_volume), Integer.valueOf(Math.round(100f * volume))));
				alarmSetup.setAlarmVolume(volume);
				storageDAO.backupData(AlarmSetup.class, alarmSetup);
				audioUiController.setAlarmVolume(volume);
				audioUiController.playAlarmOnce();
			}

			@Override
			public void onStartTrackingTouch(SeekBar seekBar) {
				// Only the start of a drag resets the close countdown.
				dropCloseTimer();
			}

			@Override
			public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
			}
		});
		// Each time the screen opens, the setup's volume is overwritten with the system alarm
		// volume in memory. It is persisted by the next backupData call.
		alarmVolumeTextView.setText(String.format(getString(R.string.alarm_volume), Integer.valueOf(Math.round(100f * volumeUi))));
		alarmSetup.setAlarmVolume(volumeUi);
		audioUiController.setAlarmVolume(volumeUi);
		alarmSetup.setAlarmVolume(volumeUi);
		audioUiController.setAlarmVolume(volumeUi);

		// onProgressChanged is empty, so setting the start position neither saves nor plays
		// anything.
		alarmVolumeSeekbar.setProgress(currentVolume);
		expandTouchArea(backButtonArea, headerBackButton);
	}

	/**
	 * One detector per time button. Each marks its own button as held in longPressState.
	 */
	private SimpleGestureDetector hourUpGestureDetector;
	private SimpleGestureDetector hourDownGestureDetector;
	private SimpleGestureDetector minuteUpGestureDetector;
	private SimpleGestureDetector minuteDownGestureDetector;

	private void initializeTimerButtonsListeners() {
		hourUpGestureDetector = new SimpleGestureDetector() {
			@Override
			public void onLongPressed(MotionEvent event) {
				// The long press only sets state. The repeat timer does the stepping, starting on
				// its next 200 ms tick.
				longPressState = HOUR_UP_LONG_PRESSED;
				isLongPressNow = true;
				LogFactory.get().i(AlarmActivity.class, "onLongPressed");
			}
		};
		hourDownGestureDetector = new SimpleGestureDetector() {
			@Override
			public void onLongPressed(MotionEvent event) {
				longPressState = HOUR_DOWN_LONG_PRESSED;
				isLongPressNow = true;
			}
		};

		minuteUpGestureDetector = new SimpleGestureDetector() {
			@Override
			public void onLongPressed(MotionEvent event) {
				longPressState = MINUTE_UP_LONG_PRESSED;
				isLongPressNow = true;
			}
		};
		minuteDownGestureDetector = new SimpleGestureDetector() {
			@Override
			public void onLongPressed(MotionEvent event) {
				longPressState = MINUTE_DOWN_LONG_PRESSED;
				isLongPressNow = true;
			}
		};

		// Moving past the right or bottom edge ends repeating. An UP after a long press only ends
		// repeating, an UP after a short tap makes one step, and CANCEL ends repeating. The
		// detector's result is returned, so ACTION_DOWN counts as consumed.
		alarmHourUpButton.setOnTouchListener(new OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				if (event.getX() > v.getMeasuredWidth() || event.getY() > v.getMeasuredHeight()) {
					longPressState = UNKOWN_LONG_PRESSED;
					isLongPressNow = false;
				}

				if (event.getAction() == MotionEvent.ACTION_UP) {
					if (isLongPressNow) {
						longPressState = UNKOWN_LONG_PRESSED;
						isLongPressNow = false;
					} else {
						changeTimerValue(HOUR_UP_ACTION);
					}
				} else if (event.getAction() == MotionEvent.ACTION_CANCEL) {
					longPressState = UNKOWN_LONG_PRESSED;
					isLongPressNow = false;
				}
				return hourUpGestureDetector.getGestureDetector().onTouchEvent(event);
			}
		});

		// Same handling as the hour-up button, stepping with HOUR_DOWN_ACTION.
		alarmHourDownButton.setOnTouchListener(new OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				if (event.getX() > v.getMeasuredWidth() || event.getY() > v.getMeasuredHeight()) {
					longPressState = UNKOWN_LONG_PRESSED;
					isLongPressNow = false;
				}

				if (event.getAction() == MotionEvent.ACTION_UP) {
					if (isLongPressNow) {
						longPressState = UNKOWN_LONG_PRESSED;
						isLongPressNow = false;
					} else {
						changeTimerValue(HOUR_DOWN_ACTION);
					}
				} else if (event.getAction() == MotionEvent.ACTION_CANCEL) {
					longPressState = UNKOWN_LONG_PRESSED;
					isLongPressNow = false;
				}
				return hourDownGestureDetector.getGestureDetector().onTouchEvent(event);
			}
		});

		// Same handling as the hour-up button, stepping with MINUTE_UP_ACTION.
		alarmMinuteUpButton.setOnTouchListener(new OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				if (event.getX() > v.getMeasuredWidth() || event.getY() > v.getMeasuredHeight()) {
					longPressState = UNKOWN_LONG_PRESSED;
					isLongPressNow = false;
				}

				if (event.getAction() == MotionEvent.ACTION_UP) {
					if (isLongPressNow) {
						longPressState = UNKOWN_LONG_PRESSED;
						isLongPressNow = false;
					} else {
						changeTimerValue(MINUTE_UP_ACTION);
					}
				} else if (event.getAction() == MotionEvent.ACTION_CANCEL) {
					longPressState = UNKOWN_LONG_PRESSED;
					isLongPressNow = false;
				}
				return minuteUpGestureDetector.getGestureDetector().onTouchEvent(event);
			}
		});

		// Same handling as the hour-up button, stepping with MINUTE_DOWN_ACTION.
		alarmMinuteDownButton.setOnTouchListener(new OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				if (event.getX() > v.getMeasuredWidth() || event.getY() > v.getMeasuredHeight()) {
					longPressState = UNKOWN_LONG_PRESSED;
					isLongPressNow = false;
				}

				if (event.getAction() == MotionEvent.ACTION_UP) {
					if (isLongPressNow) {
						longPressState = UNKOWN_LONG_PRESSED;
						isLongPressNow = false;
					} else {
						changeTimerValue(MINUTE_DOWN_ACTION);
					}
				} else if (event.getAction() == MotionEvent.ACTION_CANCEL) {
					longPressState = UNKOWN_LONG_PRESSED;
					isLongPressNow = false;
				}
				return minuteDownGestureDetector.getGestureDetector().onTouchEvent(event);
			}
		});

	}

	/**
	 * Gives only the two-digit 12-hour value; AM or PM is shown separately.
	 */
	private String getHourInFormated(final Calendar calendarForFormat) {
		return formatTimeTo12Hour.format(calendarForFormat.getTime());
	}

	/**
	 * Saves the current time if the alarm is off, as the header back button does, then lets the
	 * default back handling close the screen.
	 */
	@Override
	public void onBackPressed() {
		stopCloseTimer();
		if (!alarmSetup.isAlarmSet()) {
			putCurrentTimeToSetup();
			storageDAO.backupData(AlarmSetup.class, alarmSetup);
		}
		super.onBackPressed();
	}

}
