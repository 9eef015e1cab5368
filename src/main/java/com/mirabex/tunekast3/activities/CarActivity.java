/*
 * A full-screen car mode opened as a child of a BaseExtendedActivity: it slides open, shows
 * whether audio is connecting, playing or stopped, and turns gestures on its background into audio
 * control. The status label is set once from the controller's current UI state and then kept up to
 * date by a receiver for the audio controller's broadcasts. A tap toggles the radio, a horizontal
 * scroll changes volume relative to the screen width, and a double tap starts weather audio after
 * checking the stored GPS permission and the location providers. Closing is done through
 * closeActivity, which plays the close animation and then asks the parent to pop this activity;
 * when it finishes, onPause broadcasts that car mode closed.
 */
package com.mirabex.tunekast3.activities;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.Animation;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.mirabex.tunekast3.R;
import com.mirabex.tunekast3.controllers.AudioServiceController;
import com.mirabex.tunekast3.location.LocationPair;
import com.mirabex.tunekast3.modules.TestingHelper;
import com.mirabex.tunekast3.utils.CustomToast;
import com.mirabex.tunekast3.utils.DialogUtils;
import com.mirabex.tunekast3.utils.StorageDAO;
import com.mirabex.tunekast3.utils.TunekastReceiver;
import com.mirabex.tunekast3.utils.animation.AnimationEndAdapter;
import com.mirabex.tunekast3.utils.animation.AnimationsChain;
import com.mirabex.tunekast3.utils.calculations.UiCalculations;
import com.mirabex.tunekast3.utils.weather.WeatherAudioListener;
import com.axhive.logging.LogFactory;
import com.google.inject.Inject;

import roboguice.inject.InjectView;

public class CarActivity extends AnimatedOpenActivity implements ResponsibleForClose
{
	@InjectView(R.id.car_mode_background)
	private View backgroundImage;

	@InjectView(R.id.car_mode_status_label)
	private TextView playStatusLabel;

	/**
	 * Width used as the full scale for scroll-to-volume; set only by setupSizes, never by the
	 * local of the same name in onCreate.
	 */
	private float screenWidth;

	@InjectView(R.id.car_mode_exit)
	private View exitButton;

    private RelativeLayout rootLayout;

    /**
     * Set on the first close so a second back press or exit tap cannot start the close animation
     * again.
     */
    private boolean closePressed;

    @Inject
    private StorageDAO storageDAO;
    @Inject
    private TestingHelper testingHelper;
    @Inject
    private UiCalculations uiCalculations;

    @Inject
    private AudioServiceController controller;

    private GestureDetector detector;

    /**
     * Maps each audio controller broadcast to one of three status strings, in line with
     * setupAudioStatusBar, except that a reconnect shows a toast and leaves the status unchanged.
     */
    private TunekastReceiver audioServiceReceiver = new TunekastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();


            if ("com.mirabex.WDTKAMAudioUiController.BufferingRadio".equals(action)) {
                changeStatus(R.string.car_mode_status_connecting);
            } else if ("com.mirabex.WDTKAMAudioUiController.BufferingEpisode".equalsIgnoreCase(action)) {
                changeStatus(R.string.car_mode_status_connecting);
            } else if ("com.mirabex.WDTKAMAudioUiController.BufferingEpisodePercent".equalsIgnoreCase(action)) {
                changeStatus(R.string.car_mode_status_connecting);
            } else if ("com.mirabex.WDTKAMAudioUiController.PlayRadio".equalsIgnoreCase(action)) {
                changeStatus(R.string.car_mode_status_playing);
            } else if ("com.mirabex.WDTKAMAudioUiController.PauseRadio".equalsIgnoreCase(action)) {
                changeStatus(R.string.car_mode_status_stopped);
            } else if ("com.mirabex.WDTKAMAudioUiController.PlayEpisode".equalsIgnoreCase(action)) {
                changeStatus(R.string.car_mode_status_playing);
            } else if ("com.mirabex.WDTKAMAudioUiController.ResumeEpisode".equalsIgnoreCase(action)) {
                changeStatus(R.string.car_mode_status_playing);
            } else if ("com.mirabex.WDTKAMAudioUiController.PauseEpisode".equalsIgnoreCase(action)) {
                changeStatus(R.string.car_mode_status_stopped);
            } else if ("com.mirabex.WDTKAMAudioUiController.StoppedEpisode".equalsIgnoreCase(action)) {
                changeStatus(R.string.car_mode_status_stopped);
            } else if ("com.mirabex.WDTKAMAudioUiController.ReconnectedStream".equalsIgnoreCase(action)) {
                CustomToast.showBigToast(context, getString(R.string.stream_reconnected));
            }
        }
    };

    /**
     * Holds exactly the ten actions the receiver checks, so no other broadcast reaches it.
     */
    private IntentFilter getIntentFilter()
    {
        IntentFilter filter = new IntentFilter();

        filter.addAction("com.mirabex.WDTKAMAudioUiController.BufferingEpisode");
        filter.addAction("com.mirabex.WDTKAMAudioUiController.BufferingEpisodePercent");
        filter.addAction("com.mirabex.WDTKAMAudioUiController.BufferingRadio");

        filter.addAction("com.mirabex.WDTKAMAudioUiController.PlayEpisode");
        filter.addAction("com.mirabex.WDTKAMAudioUiController.PlayRadio");

        filter.addAction("com.mirabex.WDTKAMAudioUiController.PauseEpisode");
        filter.addAction("com.mirabex.WDTKAMAudioUiController.PauseRadio");

        filter.addAction("com.mirabex.WDTKAMAudioUiController.ResumeEpisode");

        filter.addAction("com.mirabex.WDTKAMAudioUiController.StoppedEpisode");

        filter.addAction("com.mirabex.WDTKAMAudioUiController.ReconnectedStream");

        return filter;
    }

    /**
     * Every status change goes through a post on the inherited handler wrapper rather than setting
     * the label inline, including the initial status from setupAudioStatusBar.
     */
    private void changeStatus(final int stringId)
    {
        handlerWrapper.post(new Runnable() {
            public void run() {
                playStatusLabel.setText(stringId);
            }
        });
    }
	
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		setContentView(R.layout.car_mode_activity);

        // The caller may pass its own width in the ScreenWidth extra; otherwise the display width
        // in pixels is used until the open animation measures the real layout.
        int screenWidth = getIntent().getIntExtra("ScreenWidth", getResources().getDisplayMetrics().widthPixels);

    	exitButton.setOnClickListener(new View.OnClickListener()
		{
            @Override
            public void onClick(View view)
            {
                closeActivity();
            }
        });

        // Receives every background touch and calls back the CustomGestureDetector methods below
        // for taps, double taps and scrolls.
        detector = new GestureDetector(new CustomGestureDetector());

        backgroundImage.setOnTouchListener(new View.OnTouchListener()
        {
            @Override
            public boolean onTouch(View view, MotionEvent motionEvent)
            {
                detector.onTouchEvent(motionEvent);
                return false;
            }
        });

        // Posted rather than started inline, so the open animation starts only after onCreate has
        // finished.
        handlerWrapper.post(new Runnable() {
            public void run() {
                getShareOpenAnimationChain().startAnimation();
            }
        });

        // The status is set before the receiver is registered inside this call, so later
        // broadcasts overwrite the initial state.
        setupAudioStatusBar();
        setupSizes(screenWidth);
	}

    private void setupAudioStatusBar()
    {
        // With no media service the status is stopped, whatever UI state the controller last held.
        if (!controller.getRawIsMediaServiceAvalable()) {
            changeStatus(R.string.car_mode_status_stopped);
        } else {
            String action = controller.getCurrentUiState();

            // An empty state is shown as connecting, as are the three buffering states.
            if (TextUtils.isEmpty(action)) {
                changeStatus(R.string.car_mode_status_connecting);
            } else if ("com.mirabex.WDTKAMAudioUiController.BufferingRadio".equals(action) || "com.mirabex.WDTKAMAudioUiController.BufferingEpisode".equals(action) || "com.mirabex.WDTKAMAudioUiController.BufferingEpisodePercent".equals(action)) {
                changeStatus(R.string.car_mode_status_connecting);
            } else if ("com.mirabex.WDTKAMAudioUiController.PlayRadio".equals(action) || "com.mirabex.WDTKAMAudioUiController.PlayEpisode".equals(action) || "com.mirabex.WDTKAMAudioUiController.ResumeEpisode".equals(action)) {
                changeStatus(R.string.car_mode_status_playing);
            } else if ("com.mirabex.WDTKAMAudioUiController.PauseRadio".equals(action) || "com.mirabex.WDTKAMAudioUiController.PauseEpisode".equals(action) || "com.mirabex.WDTKAMAudioUiController.StoppedEpisode".equals(action)
                    || "com.mirabex.WDTKAMAudioUiController.ReconnectedStream".equals(action)) {
                // A reconnect or any state not listed above counts as stopped here.
                changeStatus(R.string.car_mode_status_stopped);
            } else {
                changeStatus(R.string.car_mode_status_stopped);
            }
        }
        
        // Unregistered in onDestroy.
        audioServiceReceiver.registerReceiver(this, getIntentFilter());
    }

    /**
     * Looks up the root layout once and caches it; onDestroy clears the cache.
     */
    private RelativeLayout getLayout()
    {
        if(rootLayout == null)
            rootLayout = (RelativeLayout)findViewById(R.id.car_mode_root);
        
        return rootLayout;
    }

    private AnimationsChain getShareOpenAnimationChain()
    {
        return getSlidingOpenAnimationChain(
                getLayout(),
                new AnimationEndAdapter()
                {
                    @Override
                    public void onAnimationEnd(Animation animation)
                    {
                        getLayout().setVisibility(View.VISIBLE);
                        // Sizes are set a second time from the measured width of the now visible
                        // layout, replacing the width guessed in onCreate.
                        setupSizes(getLayout().getMeasuredWidth());
                    }
                }
        );
    }

    /**
     * Scales the exit button to the given width, keeping its designed share of the default width
     * and its aspect ratio, then sizes the play, volume and weather areas through UiCalculations.
     */
    private void setupSizes(float screenWidth)
    {
        float originalWidth = getResources().getDimension(R.dimen.car_mode_default_width);

        this.screenWidth = screenWidth;

        float originalExitWidth = getResources().getDimension(R.dimen.car_mode_exit_width);
        float originalExitHeight = getResources().getDimension(R.dimen.car_mode_exit_height);

        // For example, with a default width of 320, an exit button 80 wide and 40 high,
        // proportions is 0.5 and koef is 0.25.
        float proportions = originalExitHeight / originalExitWidth;
        float koef = originalExitWidth / originalWidth;

        RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams) exitButton.getLayoutParams();

        // With those values and a width of 1080, the button becomes 270 by 135 pixels; casting to
        // int drops any fraction.
        float newWidth = screenWidth * koef;
        float newHeight = newWidth * proportions;

        lp.width  = (int) newWidth;
        lp.height = (int) newHeight;
        exitButton.setLayoutParams(lp);

        uiCalculations.setup(R.id.car_mode_background_play, this);
        uiCalculations.setup(R.id.car_mode_background_volume, this);
        uiCalculations.setup(R.id.car_mode_background_weather, this);
    }

    @Override
    protected void onPause()
    {
        // Only a finishing pause sends the car-mode-closed broadcast, not a pause caused by
        // another screen covering this one.
        if (isFinishing())
        {
            Intent intent = new Intent();
            intent.setAction("com.mirabex.WDTKAM.actionCarModeClosed");
            intent.putExtra("EXTRA_CAR_MODE_TYPE", "CarMode");
            getApplicationContext().sendBroadcast(intent);
        }

        super.onPause();
    }

    @Override
    protected void onResume()
    {
        super.onResume();
    }

    private AnimationsChain getShareCloseAnimationChain()
    {
        return getSlidingCloseAnimationChain(
                getLayout(),
                new AnimationEndAdapter()
                {
                    @Override
                    public void onAnimationStart(Animation animation)
                    {
                        super.onAnimationStart(animation);
                    }

                    // Runs after the slide-out ends; getParent must be a BaseExtendedActivity or
                    // the cast fails.
                    @Override
                    public void onAnimationEnd(Animation animation)
                    {
                         ((BaseExtendedActivity)getParent()).popActivity();
                    }
                }
        );
    }

    /**
     * Called by the exit button and, since this class implements ResponsibleForClose, by
     * BaseExtendedActivity when back is pressed or the same activity is launched again.
     */
    public void closeActivity()
    {
        if (!closePressed)
        {
            closePressed = true;
            getShareCloseAnimationChain().startAnimation();
        }
    }

    @Override
    protected void onDestroy()
    {
        // Clears the cached root so getLayout looks it up again if it is called after destruction.
        rootLayout = null;

        audioServiceReceiver.unregisterReceiver(this);
        super.onDestroy();
    }

    /**
     * Show dialog about whether allow GPS for this device or not
     *
     * @param onDialogYes Runnable run when the user allows using the location
     * @param onDialogNo Runnable run when the user disallows using the location or cancels the dialog
     */
    public void showEnableGPSDialog(final Runnable onDialogYes, final Runnable onDialogNo)
    {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        // The positive button stores gps_enabled as false and runs onDialogNo, the negative one
        // stores true and runs onDialogYes, and cancelling is stored and handled like the positive
        // button.
        builder
                .setMessage(R.string.use_your_current_location_message)
                .setPositiveButton(R.string.use_your_current_location_dont_allow_button, new DialogInterface.OnClickListener()
                {
                    @Override
                    public void onClick(DialogInterface dialog, int which)
                    {
                        // commit writes the preference synchronously, so onDoubleTap sees the new
                        // value at once.
                        preferences.edit().putBoolean("gps_enabled", false).commit();

                        if (onDialogNo != null)
                        {
                            onDialogNo.run();
                        }
                    }
                }).setNegativeButton(R.string.use_your_current_location_ok_button, new DialogInterface.OnClickListener()
        {

            @Override
            public void onClick(DialogInterface dialog, int which)
            {
                preferences.edit().putBoolean("gps_enabled", true).commit();


                if (onDialogYes != null)
                {
                    onDialogYes.run();
                }
            }
        }).setCancelable(true).setOnCancelListener(new DialogInterface.OnCancelListener()
        {
            @Override
            public void onCancel(DialogInterface dialog)
            {
                preferences.edit().putBoolean("gps_enabled", false).commit();


                if (onDialogNo != null)
                {
                    onDialogNo.run();
                }
            }
        });

        AlertDialog alert = builder.create();
        alert.show();
    }

    public void showGPSSettingsDialog()
    {
        // Ask user to show GPS options
        new AlertDialog.Builder(this)
                .setMessage(R.string.gps_disabled_all_providers)
                .setCancelable(false)
                .setPositiveButton(R.string.gps_open_settings_button, new DialogInterface.OnClickListener()
                {
                    @Override
                    public void onClick(@SuppressWarnings("unused") DialogInterface dialog, @SuppressWarnings("unused") int id)
                    {
                        // When the location provider reports it could not open the settings, a
                        // message box says so; the dialog itself closes either way.
                        if(!locationProvider.launchGPSOptions())
                        {
                            DialogUtils.showMessageBox(CarActivity.this, getString(R.string.gps_fail_to_open_settings));
                        }
                    }
                })
                .setNegativeButton(R.string.cancel_button, new DialogInterface.OnClickListener()
                {
                    @Override
                    public void onClick(DialogInterface dialog, @SuppressWarnings("unused") int id)
                    {
                        // Cancelling here triggers the cancel listener below, which dismisses the
                        // dialog.
                        dialog.cancel();
                    }
                })
                .setOnCancelListener(new DialogInterface.OnCancelListener()
                {
                    @Override
                    public void onCancel(DialogInterface dialog)
                    {
                        dialog.dismiss();
                    }
                })
                .create()
                .show();
    }

    /**
     * Only scroll, single tap and double tap do work; every callback returns false.
     */
    private class CustomGestureDetector extends GestureDetector.SimpleOnGestureListener implements GestureDetector.OnGestureListener {

        @Override
        public boolean onDown(MotionEvent motionEvent)
        {
            return false;
        }

        @Override
        public void onShowPress(MotionEvent motionEvent)
        {

        }

        @Override
        public boolean onSingleTapUp(MotionEvent motionEvent)
        {
            return false;
        }

        @Override
        public boolean onScroll(MotionEvent e1, MotionEvent e2, float x, float y)
        {
            // Scroll distance is last position minus current, so dragging right gives a negative x
            // and a positive step, raising the volume.
            float step = -(x / screenWidth) ;
            int currentVolume = controller.getVolume();
            // For example, a 50 pixel drag right on a 1000 pixel width is a step of 0.05; with a
            // maximum volume of 15 that adds 0.75, truncated to 0, so only longer drags change the
            // volume.
            int newVolume = currentVolume + (int)((float)controller.getMaxVolume() * step);

            LogFactory.get().i(CarActivity.class, "Volume changed, on: " + step + ", now:" + newVolume);
            
            controller.setVolume(newVolume);

            return false;
        }

        @Override
        public void onLongPress(MotionEvent motionEvent)
        {

        }

        @Override
        public boolean onFling(MotionEvent motionEvent, MotionEvent motionEvent2, float vX, float vY)
        {
            return false;
        }

        @Override
        public boolean onSingleTapConfirmed(MotionEvent motionEvent)
        {
            // A single tap confirmed as not part of a double tap toggles radio playback.
            if (controller.isRadioPlaying())
            {
                controller.pauseRadio();
                LogFactory.get().i(CarActivity.class, "Pause");
            } else
            {
                controller.playRadio();
                LogFactory.get().i(CarActivity.class, "Play");
            }
            return false;
        }

        @Override
        public boolean onDoubleTap(MotionEvent motionEvent)
        {
            // A double tap is refused with a message unless GPS use was allowed in the dialog
            // above and at least one location provider is on.
            if (!preferences.getBoolean("gps_enabled", false))
            {
                DialogUtils.showMessageBox(CarActivity.this, getString(R.string.gps_disallowed));
                return false;    
            }
            
            if (!locationProvider.isAnyLocationProviderEnabled())
            {  
                DialogUtils.showMessageBox(CarActivity.this, getString(R.string.gps_disabled_all_providers));
                return false;    
            }
            
            LocationPair location = locationProvider.getLastestLocationPair();
            
            if(location != null)
            {
                // This local controller comes from the inherited audio UI controller and shadows
                // the injected field; the anonymous listener below uses it.
                AudioServiceController controller = audioUiController.getController();
                if (!controller.isWeatherAudioPlay())
                {
                    // Weather audio starts only when it is not already playing, so repeated double
                    // taps do not stack requests.
                    controller.startWeatherAudio(new WeatherAudioListener()
                    {
                        private Object audioServiceStoreData;

                        @Override
                        public void setStoredAudioServiceState(Object storedAudioServiceState)
                        {
                            // Keeps whatever playback state the controller hands over before the
                            // weather audio starts, so it can be given back later.
                            audioServiceStoreData = storedAudioServiceState;
                        }

                        @Override
                        public void onFailReceiveWeather()
                        {
                            DialogUtils.showMessageBox(CarActivity.this, getString(R.string.weather_service_unavalable));
                        }

                        @Override
                        public void onFailReceiveLocation()
                        {
                            DialogUtils.showMessageBox(CarActivity.this, getString(R.string.gps_get_location_problems));
                        }

                        @Override
                        public void onAudioStopped()
                        {
                            // Once weather audio stops, the stored state is passed back to the
                            // controller.
                            controller.restoreCurrent(audioServiceStoreData);
                        }

                        @Override
                        public void onErrorFromService(String errorCode)
                        {
                            DialogUtils.showMessageBox(CarActivity.this, getString(R.string.weather_incorrect_location));
                        }
                    }); 
                    
                }
            } else
            {
                DialogUtils.showMessageBox(CarActivity.this, getString(R.string.gps_get_location_problems));    
            }
            
            return false;
        }
    }
}
