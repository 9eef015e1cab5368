/*
 * Fetches weather audio for the device's latest location and reports the result by posting one of
 * the caller's runnables through a HandlerWrapper. A static counter tags each request, and every
 * response callback compares its tag to the counter. A reply therefore acts only if no newer
 * request began and incrementRequestCounter was not called meanwhile. A usable result then
 * triggers a preroll request, and the weather is handed over with or without preroll audio.
 */
package com.mirabex.tunekast3.utils.weather;

import android.content.Context;
import android.preference.PreferenceManager;
import android.text.TextUtils;

import com.mirabex.tunekast3.R;
import com.mirabex.tunekast3.controllers.AudioServiceController;
import com.mirabex.tunekast3.location.LocationPair;
import com.mirabex.tunekast3.location.LocationProvider;
import com.mirabex.tunekast3.models.PrerollAudio;
import com.mirabex.tunekast3.models.WeatherAudio;
import com.mirabex.tunekast3.modules.TestingHelper;
import com.mirabex.tunekast3.utils.MirabexHttpUtils;
import com.mirabex.tunekast3.utils.DataCallback;
import com.mirabex.tunekast3.utils.HandlerWrapper;
import com.mirabex.tunekast3.utils.RunnableWithParams;
import com.mirabex.tunekast3.utils.ads.PrerollAudioHelper;
import com.google.inject.Inject;

import java.net.SocketTimeoutException;

public class WeatherHelper {

    /**
     * Static, so the count spans every WeatherHelper instance; it only grows, and a request is
     * current while the count equals its id.
     */
    private static int requestId;

    private synchronized int getNextRequestId() {
        requestId++;
        return requestId;
    }

    private synchronized int getCurrentRequestId() {
        return requestId;
    }

    /**
     * Bumps the counter without starting a request, so any pending reply fails the id check and is
     * dropped silently.
     */
    public synchronized void incrementRequestCounter() {
        requestId++;
    }

    @Inject
    private MirabexHttpUtils mirabexHttpUtils;
    @Inject
    private LocationProvider locationProvider;
    @Inject
    private TestingHelper testingHelper;
    @Inject
    private AudioServiceController audioServiceController;
    @Inject
    private PrerollAudioHelper audioHelper;

    /**
     * Outcomes: onGpsDisabled when GPS use is off, no provider is enabled or no location is known;
     * onFailToReceive on timeout, error, null or empty audio; onErrorFromService with the
     * service's error text; onReceiveWeather with the audio.
     */
    public void requestWeatherAudio( final Context context, final HandlerWrapper handlerWrapper
            , final Runnable onGpsDisabled
            , final Runnable onFailToReceive
            , final RunnableWithParams<String> onErrorFromService
            , final RunnableWithParams<WeatherAudio> onReceiveWeather
    ) {

        // Both the gps_enabled preference, defaulting to false, and an enabled location provider
        // are required.
        if ( PreferenceManager.getDefaultSharedPreferences( context ).getBoolean( "gps_enabled", false) &&
                locationProvider.isAnyLocationProviderEnabled() ) {

            LocationPair locationPair = locationProvider.getLastestLocationPair();

            if ( locationPair == null ) {
                handlerWrapper.post( onGpsDisabled );
                return;
            }

            String weatherUrl = context.getString( R.string.weather_base_url );
            locationProvider.getCurrentLocation();

            //noinspection ConstantConditions
            if ( testingHelper.isEnabled( TestingHelper.FEATURE_FAKE_LOCATION ) ) {
                weatherUrl = MirabexHttpUtils.replaceParameter( weatherUrl, "lat", TestingHelper.FAKE_LATITUDE );
                weatherUrl = MirabexHttpUtils.replaceParameter( weatherUrl, "lon", TestingHelper.FAKE_LONNGITUDE );
            } else {
                weatherUrl = MirabexHttpUtils.replaceParameter( weatherUrl, "lat", locationPair.getLat() );
                weatherUrl = MirabexHttpUtils.replaceParameter( weatherUrl, "lon", locationPair.getLon() );
            }

            // Taken after the URL is built and before the call; e.g. if this gets 5 and another
            // request takes 6 before the reply, 5 != 6 and the reply is ignored.
            final int localRequestId = getNextRequestId();

            mirabexHttpUtils.getWratherAudio( weatherUrl , handlerWrapper, new DataCallback<WeatherAudio>() {
                @Override
                public void onTimeout( SocketTimeoutException e ) {
                    if (localRequestId == getCurrentRequestId()) {
                        handlerWrapper.post( onFailToReceive );
                    }
                }

                @Override
                public void onReady(final WeatherAudio data) {
                    if (localRequestId == getCurrentRequestId()) {
                        if ( data == null ) {
                            handlerWrapper.post( onFailToReceive );
                        } else if ( data.hasError() ) {
                            // With no onErrorFromService the error is dropped and nothing is
                            // posted.
                            if (onErrorFromService != null) {
                                onErrorFromService.setParam( data.getError() );
                                handlerWrapper.post( onErrorFromService );
                            }
                        } else if (TextUtils.isEmpty( data.getLeadAudio() ) && TextUtils.isEmpty( data.getForecastAudio() ) ) {
                            handlerWrapper.post( onFailToReceive );
                        } else {
                            // With no onReceiveWeather, neither the preroll request nor any
                            // callback runs.
                            if (onReceiveWeather != null) {
                                // The first runnable hands over the data with preroll cleared, the
                                // second attaches the PrerollAudio it receives; neither rechecks
                                // the request id.
                                audioHelper.requestPrerollAudio(
                                        context, handlerWrapper
                                        , new Runnable() {
                                            @Override
                                            public void run() {
                                                data.setPrerollAudio(null);
                                                onReceiveWeather.setParam(data);
                                                handlerWrapper.post( onReceiveWeather );
                                            }
                                        }
                                        , new RunnableWithParams<PrerollAudio>() {
                                            @Override
                                            public void run() {
                                                PrerollAudio audio = getParam();
                                                data.setPrerollAudio(audio);
                                                onReceiveWeather.setParam(data);
                                                handlerWrapper.post( onReceiveWeather );
                                            }
                                        }
                                );
                            }
                        }
                    }
                }

                @Override
                public void onError(Exception e) {
                    if (localRequestId == getCurrentRequestId()) {
                        handlerWrapper.post( onFailToReceive );
                    }
                }
            });
        } else {
            handlerWrapper.post( onGpsDisabled );
        }
    }

}
