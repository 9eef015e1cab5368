/*
 * Plain state object that carries both the parsed report fields and mutable flags set as the clips
 * are played. One instance therefore holds the data and the progress through it. Nothing here
 * orders the flags: setting one neither checks nor clears another.
 */
package com.mirabex.tunekast3.models;

import android.text.TextUtils;

/**
 * Weather report for the listener's location as audio: a lead clip, the forecast clip and an
 * optional pre-roll ad clip, or an error code from the weather service. The play-state flags record
 * how far AudioServiceController has got through lead, forecast and pre-roll, and which clip failed.
 */
public class WeatherAudio {

    private String leadAudio;
    private String forecastAudio;
    /**
     * Error code from the service; empty when the report is usable.
     */
    private String error;
    /**
     * Null until set.
     */
    private PrerollAudio prerollAudio;
    /**
     * The started flags are false on a new instance, so a fresh report counts as not yet played.
     */
    private boolean leadAudioStarted;
    private boolean forecastAudioStarted;
    private boolean preRollAudioStarted;
    /**
     * The play-error flags start false and are set independently of the started flags.
     */
    private boolean leadAudioPlayError;
    private boolean forecastAudioPlayError;

    public boolean hasError() {
        // TextUtils.isEmpty treats both null and "" as no error; any other text makes this true.
        return !TextUtils.isEmpty(error);
    }

    public String getLeadAudio() {
        return leadAudio;
    }

    public void setLeadAudio(String leadAudio) {
        this.leadAudio = leadAudio;
    }

    public String getForecastAudio() {
        return forecastAudio;
    }

    public void setForecastAudio(String forecastAudio) {
        this.forecastAudio = forecastAudio;
    }

    public String getError() {
        return error;
    }

    public void setError(String error) {
        this.error = error;
    }

    public PrerollAudio getPrerollAudio() {
        return prerollAudio;
    }

    public void setPrerollAudio(PrerollAudio prerollAudio) {
        this.prerollAudio = prerollAudio;
    }

    public boolean isLeadAudioStarted() {
        return leadAudioStarted;
    }

    public void setLeadAudioStarted(boolean leadAudioStarted) {
        this.leadAudioStarted = leadAudioStarted;
    }

    public boolean isForecastAudioStarted() {
        return forecastAudioStarted;
    }

    public void setForecastAudioStarted(boolean forecastAudioStarted) {
        this.forecastAudioStarted = forecastAudioStarted;
    }

    public boolean isPreRollAudioStarted() {
        return preRollAudioStarted;
    }

    public void setPreRollAudioStarted(boolean preRollAudioStarted) {
        this.preRollAudioStarted = preRollAudioStarted;
    }

    public void setLeadAudioPlayError(boolean leadAudioPlayError) {
        this.leadAudioPlayError = leadAudioPlayError;
    }

    public void setForecastAudioPlayError(boolean forecastAudioPlayError) {
        this.forecastAudioPlayError = forecastAudioPlayError;
    }

}
