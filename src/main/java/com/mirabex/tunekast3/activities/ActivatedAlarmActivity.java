/*
 * Runs the alarm as a chain of Runnables on handlerWrapper. onCreate either plays the custom
 * message and posts playWeather after PRE_ALARM_LENGTH, or runs playWeather at once. playWeather
 * hands on to playAlarmSound, either directly or when the weather audio ends. playAlarmSound loops
 * the sound and schedules stopRing. stopRing, reached from the button or the timer, stops every
 * sound and finishes the screen, and onDestroy frees the alarm player and re-arms the alarm.
 */
package com.mirabex.tunekast3.activities;

import android.os.Bundle;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;

import com.mirabex.tunekast3.R;
import com.mirabex.tunekast3.controllers.AudioServiceController;
import com.mirabex.tunekast3.controllers.AudioUiController;
import com.mirabex.tunekast3.models.AlarmSetup;
import com.mirabex.tunekast3.utils.CardUtils;
import com.mirabex.tunekast3.utils.weather.SimpleWeatherAudioListenerAdapter;
import com.google.inject.Inject;

import java.io.File;

import roboguice.inject.InjectView;

/**
 * The ringing alarm: the recorded pre-alarm message first when it is chosen, then the weather
 * report when weather is on, then the sound under "alarm_url" in a loop at the alarm volume until
 * its button stops it, or by itself after MAX_PLAY_ALARM_TIME. A sound that cannot be loaded is
 * replaced by the bundled beep. When the ring ends, the next check of the alarm time is armed.
 */
public class ActivatedAlarmActivity extends BaseActivity {

    @InjectView(R.id.activated_alarm_stop_button)
    private Button stopButton;

    @Inject
    private AudioUiController audioUiController;

    @Inject
    private CardUtils cardUtils;

    /**
     * Read once in onCreate and used by every later step and by onDestroy.
     */
    private AlarmSetup alarmSetup;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // These flags let the screen show over the lock screen, switch the display on and keep it
        // on while ringing.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED
                | WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON | WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        setContentView(R.layout.activated_alarm);

        alarmSetup = (AlarmSetup) storageDAO.restoreData(AlarmSetup.class);
        // The stored volume is applied before any sound, so the pre-alarm message also plays at
        // it.
        audioUiController.setAlarmVolume(alarmSetup.getAlarmVolume());

        stopButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                stopRing.run();
            }
        });

        File message = cardUtils.getPathToAlarmsDir(this, AlarmSetup.PRE_ALARM_CUSTOM_FILE_NAME);
        // The message plays only when it is chosen and its file exists; otherwise the flow goes
        // straight to weather without waiting.
        if (alarmSetup.getPreAlarmType() == AlarmSetup.PRE_ALARM_CUSTOM && message.exists()) {
            audioUiController.prepareAlarm(message.getAbsolutePath(), false, null);
            audioUiController.playAlarmOnce();
            // Weather waits the fixed PRE_ALARM_LENGTH rather than for the message to finish
            // playing.
            handlerWrapper.postDelayed(playWeather, AlarmSetup.PRE_ALARM_LENGTH);
        } else {
            playWeather.run();
        }
    }

    private final Runnable playWeather = new Runnable() {
        @Override
        public void run() {
            // Posted steps can fire after the stop button has finished the screen; this check
            // keeps them from starting sound on a closing activity.
            if (isFinishing()) {
                return;
            }
            if (alarmSetup.isUseGPS()) {
                // The adapter's runnable fires once the weather audio is done. Posting
                // playAlarmSound then runs it through handlerWrapper instead of inside the
                // listener callback.
                audioUiController.getController().startWeatherAudio(new SimpleWeatherAudioListenerAdapter(new Runnable() {
                    @Override
                    public void run() {
                        handlerWrapper.post(playAlarmSound);
                    }
                }));
            } else {
                playAlarmSound.run();
            }
        }
    };

    private final Runnable playAlarmSound = new Runnable() {
        @Override
        public void run() {
            if (isFinishing()) {
                return;
            }
            // The third argument runs when the URL cannot be loaded. It swaps in the bundled
            // default file and starts the loop again.
            audioUiController.prepareAlarm(getIntent().getStringExtra("alarm_url"), false, new Runnable() {
                @Override
                public void run() {
                    audioUiController.prepareAlarm(AlarmSetup.PRE_ALARM_DEFAULT_FILE_NAME, true, null);
                    audioUiController.playAlarmLoop();
                }
            });
            audioUiController.playAlarmLoop();
            // The timeout starts with the alarm sound, so the whole ring also includes the message
            // and weather time.
            handlerWrapper.postDelayed(stopRing, AlarmSetup.MAX_PLAY_ALARM_TIME);
        }
    };

    private final Runnable stopRing = new Runnable() {
        @Override
        public void run() {
            audioUiController.stopPlayAlarm();
            AudioServiceController controller = audioUiController.getController();
            // Weather audio is stopped separately through the media service facade, and only while
            // it is playing.
            if (controller.isWeatherAudioPlay()) {
                controller.getMediaServiceFacade().stopNative(false);
            }
            finish();
        }
    };

    @Override
    protected void onDestroy() {
        // The alarm player is freed first, whether or not the alarm is still set.
        audioUiController.shutdownAlarm();
        // Armed as the settings screen arms it, so the alarm rings again at its time the next day.
        if (alarmSetup.isAlarmSet()) {
            long timer = AlarmSetup.getNextAlarmTime(alarmSetup.getAlarmHour(), alarmSetup.getAlarmMinute(), null);
            if (timer == 0)
                timer = 120000L;
            AlarmSetup.startWaitPediod(this, alarmSetup.getAlarmHour(), alarmSetup.getAlarmMinute(), timer, alarmSetup.getLastPendingIntentCode());
        }
        super.onDestroy();
    }

    /**
     * Nothing of this screen outlives it.
     */
    @Override
    protected void onLoad() {
    }

    @Override
    protected void onSave() {
    }

    @Override
    protected void onRestore() {
    }
}
