/*
 * Turns player events for the audio ad played before the stream into UI updates and controller
 * calls on the shared AudioServiceController. Start clears the stream-interrupt flag and shows the
 * radio as playing. A stop, only while the state controller still reports the pre-roll as
 * processing, ends it through onPreRollAudioFinished with the current elapsedRealtime. Pause ends
 * it the same way, and resume passes control to runNextPlay. Each hook except buffering returns
 * true.
 */
package com.mirabex.tunekast3.broadcastfilters;

import android.os.SystemClock;

import com.mirabex.media.MediaPlayerService;
import com.mirabex.tunekast3.controllers.AudioServiceController;

/**
 * Filter for the audio ad played before the stream; it reports
 * MediaPlayerService.CONTEXT_AD_BEFORE_STREAM.
 */
public class MediaServiceAdBeforeStreamFilter extends MediaServiceFilter {
    public MediaServiceAdBeforeStreamFilter(AudioServiceController audioServiceController) {
        super(audioServiceController);
    }

    @Override
    public int getFilterContext() {
        return MediaPlayerService.CONTEXT_AD_BEFORE_STREAM;
    }

    @Override
    public String getName() {
        return "AdBeforeStreamFilter";
    }


    @Override
    public boolean onBufferingNative() {
        boolean filtered = false;

        // Buffering is shown only when isPlayingNotRadio is true; otherwise false is returned and
        // the event is left unhandled.
        if (audioServiceController.isPlayingNotRadio()) {
	        audioServiceController.updateUi("com.mirabex.WDTKAMAudioUiController.BufferingRadio", null);
            filtered = true;
        }

        return filtered;
    }

    @Override
    public boolean onStartNative() {
        // The interrupt flag is cleared at every ad start, and only a STOP_BY_INTERUPT stop sets
        // it again.
        audioServiceController.setStreamInterrupt(false);
        audioServiceController.log("Start native: ad before stream");
        audioServiceController.updateUi("com.mirabex.WDTKAMAudioUiController.PlayRadio", null);
        return true;
    }

    @Override
    public boolean onStopNative(int stoppingContext, int position) {
        audioServiceController.log("Stop ad before stream");
        // A stop after the pre-roll finished, or before it began, only logs; true is returned
        // either way.
        if (audioServiceController.getStateController().isProcessingPreRollAudio()) {
            // The ad-played flag is reset for every stop context while processing, including an
            // unknown one that is otherwise only logged.
            audioServiceController.getStateController().setAudioAdPlayed(false);

            audioServiceController.log("Stopping Ad Audio....");

            // Interrupt and user stops pause the UI and finish with both flags false; end and
            // error finish with the last flag true and no UI change. Only the interrupt also sets
            // the interrupt flag.
            if (stoppingContext == MediaPlayerService.STOP_BY_INTERUPT) {
                audioServiceController.log("Ad Audio Stop by interupt");
                audioServiceController.setStreamInterrupt(true);
                audioServiceController.updateUi("com.mirabex.WDTKAMAudioUiController.PauseRadio", null);
                audioServiceController.onPreRollAudioFinished(
		                SystemClock.elapsedRealtime(), false, false);
            } else if (stoppingContext == MediaPlayerService.STOP_BY_USER) {
                audioServiceController.log("Ad Audio Stop by user");
                audioServiceController.updateUi("com.mirabex.WDTKAMAudioUiController.PauseRadio", null);
                audioServiceController.onPreRollAudioFinished(
		                SystemClock.elapsedRealtime(), false, false);
            } else if (stoppingContext == MediaPlayerService.STOP_BY_END) {
                audioServiceController.log("Ad Audio Stop by end");
                audioServiceController.onPreRollAudioFinished(
		                SystemClock.elapsedRealtime(), false, true);
            } else if (stoppingContext == MediaPlayerService.STOP_BY_ERROR) {
                audioServiceController.log("Ad Audio Stop by error");
                audioServiceController.onPreRollAudioFinished(
		                SystemClock.elapsedRealtime(), false, true);
            } else {
                audioServiceController.log("Stop preRoll, stop context - unknown");
            }
        } else {
            audioServiceController.log("Stop preRoll, beacuse finished or Not started");
        }

        return true;
    }

    @Override
    public boolean onPauseNative(int at) {
        audioServiceController.log("Paused ad before strea - call finished");
        audioServiceController.updateUi("com.mirabex.WDTKAMAudioUiController.PauseRadio", null);
        // A pause does not hold the ad for a later resume: it ends the pre-roll with the same
        // arguments as a user stop.
        audioServiceController.onPreRollAudioFinished(SystemClock.elapsedRealtime(), false, false);

        return true;
    }

    @Override
    public boolean onResumeNative() {
        audioServiceController.log("Resume: ad before stream - call next");
        // Resume does not restart the ad UI; control passes to runNextPlay.
        audioServiceController.runNextPlay();

        return true;
    }
}
