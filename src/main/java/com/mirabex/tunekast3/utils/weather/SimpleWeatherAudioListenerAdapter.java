/*
 * Adapts one Runnable to WeatherAudioListener: location, service and weather failures and audio
 * stop all run it, and stored state is ignored.
 */
package com.mirabex.tunekast3.utils.weather;

public class SimpleWeatherAudioListenerAdapter implements WeatherAudioListener {

    /**
     * May be null, in which case every callback does nothing.
     */
    private Runnable runnable;

    public SimpleWeatherAudioListenerAdapter(Runnable runnable) {
        this.runnable = runnable;
    }

    /**
     * No state is kept; the argument is discarded.
     */
    @Override
    public void setStoredAudioServiceState(Object state) {
    }

    @Override
    public void onFailReceiveLocation() {
        if (runnable != null) {
            runnable.run();
        }
    }

    @Override
    public void onErrorFromService(String message) {
        if (runnable != null) {
            runnable.run();
        }
    }

    @Override
    public void onFailReceiveWeather() {
        if (runnable != null) {
            runnable.run();
        }
    }

    @Override
    public void onAudioStopped() {
        if (runnable != null) {
            runnable.run();
        }
    }
}
