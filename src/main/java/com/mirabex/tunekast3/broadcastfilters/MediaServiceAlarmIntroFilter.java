/*
 * Handles player events while the alarm intro clip plays. Start, buffering, pause and resume all
 * show the radio UI as paused and return true. A stop decides whether the alarm sequence goes on:
 * end and error both call continueAlarmIntro, while a user stop only logs.
 */
package com.mirabex.tunekast3.broadcastfilters;

import com.mirabex.media.MediaPlayerService;
import com.mirabex.tunekast3.controllers.AudioServiceController;
import com.axhive.logging.LogFactory;

/**
 * Filter for the alarm intro clip; it reports MediaPlayerService.CONTEXT_ALARM_INTRO.
 */
public class MediaServiceAlarmIntroFilter extends MediaServiceFilter {

    public MediaServiceAlarmIntroFilter(AudioServiceController audioServiceController) {
        super(audioServiceController);
    }

    @Override
    public int getFilterContext() {
        return MediaPlayerService.CONTEXT_ALARM_INTRO;
    }

    @Override
    public String getName() {
        return "AlarmIntroFilter";
    }

    @Override
    public boolean onStopNative(int stoppingContext, int at) {
        boolean filtered = false;

        // User, end and error stops are handled here; any other stopping context returns false so
        // it is not treated as handled.
        if (stoppingContext == MediaPlayerService.STOP_BY_USER) {
            filtered = true;
            LogFactory.get().e(AudioServiceController.class, "Alarm intro stopped");
        } else if (stoppingContext == MediaPlayerService.STOP_BY_END) {
            filtered = true;
            // continueAlarmIntro gets false after a normal end and true after an error; that
            // argument is the only difference between the two cases.
            audioServiceController.continueAlarmIntro(false);
        } else if(stoppingContext == MediaPlayerService.STOP_BY_ERROR){
            filtered = true;
            audioServiceController.continueAlarmIntro(true);
        }

        return filtered;
    }
    @Override
    public boolean onBufferingNative() {
        // The radio UI is kept paused for the whole intro, buffering included, matching what
        // onStartNative shows.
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
	        // Resume keeps the paused radio UI as well rather than showing playback.
	        audioServiceController.updateUi("com.mirabex.WDTKAMAudioUiController.PauseRadio", null);
            return true;
    }
}
