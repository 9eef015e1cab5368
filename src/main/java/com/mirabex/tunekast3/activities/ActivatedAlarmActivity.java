package com.mirabex.tunekast3.activities;

import android.os.Bundle;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;

import com.mirabex.tunekast3.R;
import com.mirabex.tunekast3.controllers.AudioUiController;
import com.mirabex.tunekast3.models.AlarmSetup;
import com.google.inject.Inject;

import roboguice.inject.InjectView;

/**
 * The ringing alarm: plays the sound under "alarm_url" in a loop at the alarm volume until its
 * button stops it. A sound that cannot be loaded is replaced by the bundled beep.
 */
public class ActivatedAlarmActivity extends BaseActivity {

    @InjectView(R.id.activated_alarm_stop_button)
    private Button stopButton;

    @Inject
    private AudioUiController audioUiController;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED
                | WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON | WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        setContentView(R.layout.activated_alarm);

        AlarmSetup alarmSetup = (AlarmSetup) storageDAO.restoreData(AlarmSetup.class);
        audioUiController.prepareAlarm(getIntent().getStringExtra("alarm_url"), false, new Runnable() {
            @Override
            public void run() {
                audioUiController.prepareAlarm(AlarmSetup.PRE_ALARM_DEFAULT_FILE_NAME, true, null);
                audioUiController.playAlarmLoop();
            }
        });
        audioUiController.setAlarmVolume(alarmSetup.getAlarmVolume());
        audioUiController.playAlarmLoop();

        stopButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                audioUiController.stopPlayAlarm();
                finish();
            }
        });
    }

    @Override
    protected void onDestroy() {
        audioUiController.shutdownAlarm();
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
