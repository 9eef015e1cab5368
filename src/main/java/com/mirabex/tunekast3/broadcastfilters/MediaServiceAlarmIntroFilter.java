package com.mirabex.tunekast3.broadcastfilters;

import com.mirabex.tunekast3.controllers.AudioServiceController;
import com.axhive.logging.LogFactory;

/**
 * Filter for the alarm intro clip; it reports filter context 7.
 */
public class MediaServiceAlarmIntroFilter extends MediaServiceFilter {

    public MediaServiceAlarmIntroFilter(AudioServiceController audioServiceController) {
        super(audioServiceController);
    }

    @Override
    public int getFilterContext() {
        return 7;
    }

    @Override
    public String getName() {
        return "AlarmIntroFilter";
    }

    @Override
    public boolean onStopNative(int stoppingContext, int at) {
        boolean filtered = false;

        // Contexts 0, 1 and 3 are handled here; any other stopping context returns false so it is
        // not treated as handled.
        if (stoppingContext == 0) {
            filtered = true;
            LogFactory.get().e(AudioServiceController.class, "Alarm intro stopped");
        } else if (stoppingContext == 1) {
            filtered = true;
            // End continues the alarm with false and error with true; a user stop only logs.
            audioServiceController.continueAlarmIntro(false);
        } else if(stoppingContext == 3){
            filtered = true;
            audioServiceController.continueAlarmIntro(true);
        }

        return filtered;
    }
    @Override
    public boolean onBufferingNative() {
        // Every intro state shows the paused radio UI, since the intro is not the radio stream.
        audioServiceController.updateUi("com.mirabex.WDTKAMAudioUiController.PauseRadio", null);
        return true;
    }

    @Override
    public boolean onStartNative() {
        audioServiceController.log("Start Alarm Intro");
        audioServiceController.updateUi("com.mirabex.WDTKAMAudioUiController.PauseRadio", null);
        return true;
    }

    @Override
    public boolean onPauseNative(int at) {
        audioServiceController.log("Paused Alarm intro");
        audioServiceController.updateUi("com.mirabex.WDTKAMAudioUiController.PauseRadio", null);
        return true;
    }

    @Override
    public boolean onResumeNative() {
            audioServiceController.log("Resume: Alarm intro");
	        audioServiceController.updateUi("com.mirabex.WDTKAMAudioUiController.PauseRadio", null);
            return true;
    }
}
