/*
 * Tracks on-demand episode playback, including an optional pre-roll before the episode, and keeps
 * the saved listening position in step. The episode info's preroll request moves from
 * PREROLL_PLAYING to PREROLL_DONE when the pre-roll stops, and playEpisode then starts the
 * episode. Positions are saved through saveLastEpisodePosition only at that hand-over or while the
 * request is PREROLL_DONE. Every start, stop, pause and resume sends an episode UI update.
 * Buffering events are claimed only when they belong to the episode.
 */
package com.mirabex.tunekast3.broadcastfilters;

import android.os.Bundle;
import android.text.TextUtils;

import com.mirabex.media.MediaPlayerService;
import com.mirabex.tunekast3.controllers.AudioServiceController;

/**
 * Filter for on-demand episode playback; it reports MediaPlayerService.CONTEXT_FILE.
 */
public class MediaServiceEpisodeFilter extends MediaServiceFilter {
    public MediaServiceEpisodeFilter(AudioServiceController audioServiceController) {
        super(audioServiceController);
    }

    @Override
    public int getFilterContext() {
        return MediaPlayerService.CONTEXT_FILE;
    }

    @Override
    public String getName() {
        return "EpisodeFilter";
    }

    @Override
    public boolean onBufferingNative() {
        boolean filtered = false;

        // This check is the reverse of the ad and breaking news filters: buffering counts as
        // episode buffering only when isPlayingNotRadio is false.
        if (!audioServiceController.isPlayingNotRadio()) {
	        audioServiceController.updateUi("com.mirabex.WDTKAMAudioUiController.BufferingEpisode", null);
            filtered = true;
        }

        return filtered;
    }

    @Override
    public boolean onStartNative() {
        audioServiceController.log("Start native: play file");
        audioServiceController.updateUi("com.mirabex.WDTKAMAudioUiController.PlayEpisode", null);
        return true;
    }

    @Override
    public boolean onStopNative(int stoppingContext, int at) {
	    // The stopped-episode UI is sent with no data at the start of every stop, before the
	    // context is examined. A pre-roll end sends it a second time with EPISODE_HIDE_TRACK
	    // false.
	    audioServiceController.updateUi("com.mirabex.WDTKAMAudioUiController.StoppedEpisode", null);

        audioServiceController.log("Stop episode");
        // stopped by end, user or error
        if ((stoppingContext == MediaPlayerService.STOP_BY_END) ||
            (stoppingContext == MediaPlayerService.STOP_BY_USER) ||
            (stoppingContext == MediaPlayerService.STOP_BY_ERROR)) {
            audioServiceController.log("Stop episode: no interupt, mabe preroll finished?");
            // PREROLL_PLAYING means an episode pre-roll is playing. Moving it to PREROLL_DONE and
            // calling playEpisode starts the episode itself.
            if (audioServiceController.getEpisodeInfo().getPrerollRequest() == AudioServiceController.PREROLL_PLAYING) {

                audioServiceController.getEpisodeInfo().setPrerollRequest(AudioServiceController.PREROLL_DONE);
                audioServiceController.log("Stop episode: yes, preroll stopped - call playEpisode");

                // The at value from this stop is saved before playEpisode runs.
                audioServiceController.saveLastEpisodePosition(at);

                Bundle bundle = new Bundle();
                bundle.putBoolean("EPISODE_HIDE_TRACK", false);
                audioServiceController.updateUi("com.mirabex.WDTKAMAudioUiController.StoppedEpisode", bundle);
                audioServiceController.playEpisode();
            } else {
                // After the episode itself (PREROLL_DONE) or with no pre-roll (PREROLL_NONE), the
                // audio URL is cleared. The next play runs only when the stream had been
                // interrupted.
                if ((audioServiceController.getEpisodeInfo().getPrerollRequest() == AudioServiceController.PREROLL_DONE) ||
                    (audioServiceController.getEpisodeInfo().getPrerollRequest() == AudioServiceController.PREROLL_NONE)) {

                    audioServiceController.getMediaServiceFacade().setEpisodeAudioUrl("");

                    if (audioServiceController.isStreamInterrupt()) {
                        audioServiceController.log("Stop episode: and call next play");
                        audioServiceController.runNextPlay();
                    } else {
                        audioServiceController.log("Stop episode: and call next play");
                    }
                }
                // This log runs after both inner branches, so it also follows a runNextPlay call,
                // and it runs for any other preroll request state.
                audioServiceController.log("Stop episode: no, wait user action.");
            }
        }
        else if ((stoppingContext == MediaPlayerService.STOP_BY_INTERUPT) ||
                 (stoppingContext == MediaPlayerService.PAUSE_BY_USER) ||
                 (stoppingContext == MediaPlayerService.PAUSE_BY_INTERUPT)) {
            // Interrupt and the two pause contexts never start playback here; at most they save
            // the position.
            audioServiceController.log("Stop episode: stop context = " + stoppingContext);
            // Interrupt and pause stops compare the current and previous episode ids. Nothing is
            // saved if either id is empty.
            String curr_episodeId = audioServiceController.getEpisodeInfo().getEpisodeId();
            String prev_episodeId = audioServiceController.getPreviousEpisodeInfo().getEpisodeId();
            if (!TextUtils.isEmpty(curr_episodeId) && !TextUtils.isEmpty(prev_episodeId)) {
                if (curr_episodeId.equalsIgnoreCase(prev_episodeId)) {
                    //episode was interrupted
                    audioServiceController.log("Stop episode: episode was interupted " +
                                                 "stop context = " + stoppingContext);
                    // The position is saved only when the episode proper was playing
                    // (PREROLL_DONE), not during its pre-roll. When the episode changed, the
                    // previous episode's state decides this.
                    if (audioServiceController.getEpisodeInfo().getPrerollRequest() == AudioServiceController.PREROLL_DONE) {
                        audioServiceController.saveLastEpisodePosition(at);
                    }
                } else {
                    //episode was changed
                    audioServiceController.log("Stop episode: episode was changed " +
                                                 "stop context = " + stoppingContext);
                    if (audioServiceController.getPreviousEpisodeInfo().getPrerollRequest() == AudioServiceController.PREROLL_DONE) {
                        audioServiceController.saveLastEpisodePosition(at);
                    }
                }
            }
        } else {
            // Any other stop context only logs, and true is still returned, so the stop counts as
            // handled.
            audioServiceController.log("Stop episode: unknown stop context = " + stoppingContext);
        }

        return true;
    }

    @Override
    public boolean onPauseNative(int at) {
        // The position is saved only once the episode proper is playing, so a pause during the
        // pre-roll saves nothing. The pause UI is sent in both cases.
        if (audioServiceController.getEpisodeInfo().getPrerollRequest() == AudioServiceController.PREROLL_DONE) {
	        audioServiceController.saveLastEpisodePosition(at);
        }
        audioServiceController.log("Paused episode");
        audioServiceController.updateUi("com.mirabex.WDTKAMAudioUiController.PauseEpisode", null);

        return true;
    }

    @Override
    public boolean onResumeNative() {
        audioServiceController.log("Resume: episode");
        audioServiceController.updateUi("com.mirabex.WDTKAMAudioUiController.ResumeEpisode", null);

        return true;
    }

    @Override
    public boolean onBufferingPercentNative(int percent) {
        boolean filtered = false;

        // The percent is passed under BUFFER_PERCENT only while isEpisodePlaying is true, so 60
        // becomes BUFFER_PERCENT=60. Otherwise no UI update is sent and false is returned.
        if(audioServiceController.isEpisodePlaying()) {
            Bundle data = new Bundle();
            data.putInt(MediaPlayerService.BUFFER_PERCENT,percent);
	        audioServiceController.updateUi("com.mirabex.WDTKAMAudioUiController.BufferingEpisodePercent",
			        data);
            filtered = true;
        }

        return filtered;
    }


}
