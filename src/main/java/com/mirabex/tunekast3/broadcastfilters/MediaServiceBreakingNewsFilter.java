/*
 * Maps player events for breaking news audio onto the shared AudioServiceController. Start clears
 * the interrupt flag, shows the radio as playing and sets the breaking-news-playing flag. A stop
 * acts only while the state controller reports breaking news as processing. It stops the periodic
 * breaking-news UI timer, then either finishes the news for interrupt and user stops or calls
 * playBreakingNews again for end and error stops. Pause finishes the news, and resume passes
 * control to runNextPlay.
 */
package com.mirabex.tunekast3.broadcastfilters;

import android.os.SystemClock;

import com.mirabex.media.MediaPlayerService;
import com.mirabex.tunekast3.controllers.AudioServiceController;

/**
 * Filter for breaking news audio; it reports MediaPlayerService.CONTEXT_BREAKING_NEWS.
 */
public class MediaServiceBreakingNewsFilter extends MediaServiceFilter {
    public MediaServiceBreakingNewsFilter(AudioServiceController audioServiceController) {
        super(audioServiceController);
    }

    @Override
    public int getFilterContext() {
        return MediaPlayerService.CONTEXT_BREAKING_NEWS;
    }

    @Override
    public String getName() {
        return "BreakingNewsFilter";
    }

    @Override
    public boolean onBufferingNative() {
        boolean filtered = false;
        // Buffering is claimed only while isPlayingNotRadio is true; otherwise false is returned.
        if (audioServiceController.isPlayingNotRadio()) {
            audioServiceController.updateUi("com.mirabex.WDTKAMAudioUiController.BufferingRadio", null);
            filtered = true;
        }

        return filtered;
    }

    @Override
    public boolean onStartNative() {
        audioServiceController.setStreamInterrupt(false);
        audioServiceController.log("Start native: breaking news");
        audioServiceController.updateUi("com.mirabex.WDTKAMAudioUiController.PlayRadio", null);
        audioServiceController.setBreakingNewsPlaying(true);
        return true;
    }

    @Override
    public boolean onStopNative(int stoppingContext, int at) {
        audioServiceController.log("Stop breaking news");
        // When breaking news is not processing, the stop only logs; true is returned in every
        // case.
        if (audioServiceController.getStateController().isProcessingBreakingNews()) {
            audioServiceController.log("Stopping news....");
            if (stoppingContext == MediaPlayerService.STOP_BY_INTERUPT) {
                audioServiceController.log("Stop news by interupt");

                // In each known stop context the UI update timer is stopped before the finish or
                // replay call.
                audioServiceController.stopTimerForPeriodicallyBreakingNewsUIUpdate();

                // Only an interrupt stop sets the interrupt flag; onStartNative clears it again on
                // the next start.
                audioServiceController.setStreamInterrupt(true);
                audioServiceController.updateUi("com.mirabex.WDTKAMAudioUiController.PauseRadio", null);
                audioServiceController.setBreakingNewsPlaying(true);
                audioServiceController.onBreakingNewsFinishPlaying(
		                SystemClock.elapsedRealtime(), false, false);
            } else if (stoppingContext == MediaPlayerService.STOP_BY_USER) {
                audioServiceController.log("Stop news by User");

                audioServiceController.stopTimerForPeriodicallyBreakingNewsUIUpdate();

                audioServiceController.updateUi("com.mirabex.WDTKAMAudioUiController.PauseRadio", null);
                audioServiceController.setBreakingNewsPlaying(true);
                audioServiceController.onBreakingNewsFinishPlaying(
		                SystemClock.elapsedRealtime(), false, false);
            } else if (stoppingContext == MediaPlayerService.STOP_BY_END) {
                audioServiceController.log("Stop news by end");

                audioServiceController.stopTimerForPeriodicallyBreakingNewsUIUpdate();

                audioServiceController.setBreakingNewsPlaying(true);
                // At a normal end playBreakingNews is called instead of finishing. An error takes
                // the same route but skips setBreakingNewsPlaying.
                audioServiceController.playBreakingNews();

            } else if (stoppingContext == MediaPlayerService.STOP_BY_ERROR) {
                audioServiceController.log("Stop news by error - play");

                audioServiceController.stopTimerForPeriodicallyBreakingNewsUIUpdate();

                audioServiceController.playBreakingNews();
            } else {
                audioServiceController.log("Stop news, stop context - unknown");
            }
        } else {
            audioServiceController.log("Stop breaking news, beacuse finished");
        }

        return true;
    }

    @Override
    public boolean onPauseNative(int at) {
        audioServiceController.log("Paused breaking news - call finished");
        audioServiceController.updateUi("com.mirabex.WDTKAMAudioUiController.PauseRadio", null);
        // Pause calls onBreakingNewsFinishPlaying with both flags false, as a user stop does, but
        // without stopping the UI timer first.
        audioServiceController.onBreakingNewsFinishPlaying(
		        SystemClock.elapsedRealtime(), false, false);

        return true;
    }

    @Override
    public boolean onResumeNative() {
        audioServiceController.log("Resume: breaking news - call next");
        // Resume does not restart the news UI; control passes to runNextPlay.
        audioServiceController.runNextPlay();

        return true;
    }


}
