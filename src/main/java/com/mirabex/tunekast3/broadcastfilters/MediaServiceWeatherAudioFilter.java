/*
 * Drives weather audio played in stages: lead, then forecast, then pre-roll, as the nested
 * started-checks show. Each stop other than a user stop reads which stages of the controller's
 * weather audio have started. It then either calls continuePlayAudioWeather or ends the sequence
 * by telling the optional weather audio listener and clearing its stored service state. A user
 * stop only logs. Start, buffering, pause and resume all keep the radio UI paused.
 */
package com.mirabex.tunekast3.broadcastfilters;

import com.mirabex.media.MediaPlayerService;
import com.mirabex.tunekast3.controllers.AudioServiceController;
import com.axhive.logging.LogFactory;

/**
 * Filter for weather audio played in stages: lead, forecast and pre-roll. It reports
 * MediaPlayerService.CONTEXT_WEATHER_AUDIO.
 */
public class MediaServiceWeatherAudioFilter extends MediaServiceFilter {

    public MediaServiceWeatherAudioFilter(AudioServiceController audioServiceController) {
        super(audioServiceController);
    }

    @Override
    public int getFilterContext() {
        return MediaPlayerService.CONTEXT_WEATHER_AUDIO;
    }

    @Override
    public String getName() {
        return "WeatherAudioFilter";
    }

    @Override
    public boolean onStopNative(int stoppingContext, int at) {
        boolean filtered = false;

        // A user stop returns true without touching the weather state or the listener.
        if (stoppingContext == MediaPlayerService.STOP_BY_USER) {
            filtered = true;
            LogFactory.get().e(AudioServiceController.class, "Audio weather stopped");
        } else {
            // A null weather audio, or a stop before the lead stage started, only logs and returns
            // false.
            if (audioServiceController.getWeatherAudio() != null) {
                if (audioServiceController.getWeatherAudio().isLeadAudioStarted()) {
                    if (audioServiceController.getWeatherAudio().isForecastAudioStarted()) {
                        // With lead and forecast both started, only a normal end can continue. If
                        // the pre-roll has also started, the sequence is over. Otherwise
                        // continuePlayAudioWeather is called.
                        if (stoppingContext == MediaPlayerService.STOP_BY_END) {
                            if (audioServiceController.getWeatherAudio().isPreRollAudioStarted()) {
                                if (audioServiceController.getWeatherAudioListener() != null) {
                                    audioServiceController.getWeatherAudioListener().onAudioStopped();
                                    // The stored service state is cleared right after
                                    // onAudioStopped. Without a listener this is skipped, and true
                                    // is still returned.
                                    audioServiceController.getWeatherAudioListener().setStoredAudioServiceState(null);
                                }
                                filtered = true;
                            } else {
                                audioServiceController.continuePlayAudioWeather();
                                filtered = true;
                            }
                        } else {
                            // Any other stop here ends the sequence, and an error also sets the
                            // forecast error flag. For example, an error after the pre-roll
                            // started still sets that forecast flag.
                            if (stoppingContext == MediaPlayerService.STOP_BY_ERROR) {
                                audioServiceController.getWeatherAudio().setForecastAudioPlayError(true);
                            }
                            if (audioServiceController.getWeatherAudioListener() != null) {
                                audioServiceController.getWeatherAudioListener().onAudioStopped();
                                audioServiceController.getWeatherAudioListener().setStoredAudioServiceState(null);
                            }
                            filtered = true;
                        }
                    } else {
                        // During the lead stage any non-user stop continues, error included. An
                        // error while only the lead has started sets the lead error flag and
                        // continues, while the same error after the forecast started ends the
                        // sequence.
                        if (stoppingContext == MediaPlayerService.STOP_BY_ERROR) {
                            audioServiceController.getWeatherAudio().setLeadAudioPlayError(true);
                        }
                        audioServiceController.continuePlayAudioWeather();
                        filtered = true;
                    }
                } else {
                    LogFactory.get().e(AudioServiceController.class, "Incorrect audio weather state");
                }
            } else {
                LogFactory.get().e(AudioServiceController.class, "Can`t start weather audio, data is null");
            }
        }

        return filtered;
    }

    @Override
    public boolean onBufferingNative() {
        // As in the alarm intro filter, every weather event keeps the radio UI paused and returns
        // true.
        audioServiceController.updateUi("com.mirabex.WDTKAMAudioUiController.PauseRadio", null);
        return true;
    }

    @Override
    public boolean onStartNative() {
        audioServiceController.log("Start Weather audio");
        audioServiceController.updateUi("com.mirabex.WDTKAMAudioUiController.PauseRadio", null);
        return true;
    }

    @Override
    public boolean onPauseNative(int at) {
        audioServiceController.log("Paused Weather audio");
        audioServiceController.updateUi("com.mirabex.WDTKAMAudioUiController.PauseRadio", null);
        return true;
    }

    @Override
    public boolean onResumeNative() {
        audioServiceController.log("Resume: Weather audio");
        audioServiceController.updateUi("com.mirabex.WDTKAMAudioUiController.PauseRadio", null);
        return true;
    }
}
