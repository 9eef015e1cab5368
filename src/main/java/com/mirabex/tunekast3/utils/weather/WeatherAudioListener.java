/*
 * Callbacks for weather audio outcomes: stored service state, location, service and weather
 * failures, and audio stopping.
 */
package com.mirabex.tunekast3.utils.weather;

public interface WeatherAudioListener {

    void setStoredAudioServiceState(Object state);

    void onFailReceiveLocation();

    void onErrorFromService(String message);

    void onFailReceiveWeather();

    void onAudioStopped();
}
