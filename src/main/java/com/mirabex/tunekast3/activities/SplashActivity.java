/*
 * Launcher screen that shows a splash image with a spinner while the station loads, then opens
 * MainActivity. onCreate first records whether the alarm launched the app, counts the start,
 * creates a four-thread executor and calls startLoading. startLoading builds a
 * StationLoaderHelper, hands it every injected dependency and a set of Runnables, and the helper
 * decides which of them to run. The usual path is: profile load, optionally a station choice in
 * SelectStationActivity answered through onActivityResult, then MainActivity. The isClosed flag,
 * set in onDestroy, is the ClosableEntity state handed to the helper's constructor.
 */
package com.mirabex.tunekast3.activities;

import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.Gravity;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ProgressBar;

import com.mirabex.tunekast3.R;
import com.mirabex.tunekast3.controllers.StateController;
import com.mirabex.tunekast3.models.MultistationItem;
import com.mirabex.tunekast3.modules.AdIdProviderHelper;
import com.mirabex.tunekast3.modules.OmnitureHelper;
import com.mirabex.tunekast3.utils.ClosableEntity;
import com.mirabex.tunekast3.utils.Config;
import com.mirabex.tunekast3.utils.DialogUtils;
import com.mirabex.tunekast3.utils.MirabexHttpUtils;
import com.mirabex.tunekast3.utils.SelectMultistationParameters;
import com.mirabex.tunekast3.utils.StationLoaderHelper;
import com.mirabex.tunekast3.utils.StorageDAO;
import com.mirabex.tunekast3.utils.ads.AdSyncController;
import com.mirabex.tunekast3.utils.ads.InterstitialController;
import com.axhive.cache.atlas.ImageDecoder;
import com.axhive.cache.atlas.ImageLoader;
import com.google.inject.Inject;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import roboguice.activity.RoboActivity;

/**
 * Launcher screen: notes whether the alarm started the app, loads the station through
 * StationLoaderHelper (letting the user pick one in a multistation build) and opens MainActivity.
 * A failed load can be retried.
 */
public class SplashActivity extends RoboActivity implements ClosableEntity {

    /**
     * Request code that onActivityResult matches for the station picker.
     */
    private static final int REQUEST_SELECT_STATION = 1;

    @Inject
    private MirabexHttpUtils mirabexHttpUtils;
    @Inject
    private ImageLoader imageLoader;
    @Inject
    private ImageDecoder imageDecoder;
    @Inject
    private Config config;
    @Inject
    private InterstitialController interstitialController;
    @Inject
    private AdSyncController adSyncController;
    @Inject
    private AdIdProviderHelper adIdProviderHelper;
    @Inject
    private StorageDAO storageDAO;
    @Inject
    private OmnitureHelper omnitureHelper;
    @Inject
    private StateController stateController;

    /**
     * Read through isClosed by the StationLoaderHelper that receives this activity as its
     * ClosableEntity.
     */
    private boolean isClosed = false;
    private ImageView splashImageView;
    private ExecutorService executor;
    /**
     * Always the newest helper. onActivityResult uses it to look up and apply the chosen station.
     */
    private StationLoaderHelper loaderHelper;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        FrameLayout layout = new FrameLayout(this);
        splashImageView = new ImageView(this);
        splashImageView.setScaleType(ImageView.ScaleType.CENTER_CROP);
        layout.addView(splashImageView, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT));
        layout.addView(new ProgressBar(this), new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.CENTER));
        setContentView(layout);

        // Runs before loading starts. The open-main-activity step later reads isCalledForAlarm
        // from the state saved here.
        readAlarmStart();
        StationLoaderHelper.countStart(this);

        // One pool for the whole activity, shared by every helper created on retry and shut down
        // in onDestroy.
        executor = Executors.newFixedThreadPool(4);
        startLoading();
    }

    /**
     * AlarmSetup.openAlarmActivity leaves these flags when it starts the app for the alarm or a
     * minute before it; a start without them is a session without alarm.
     */
    private void readAlarmStart() {
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(this);
        boolean playAlarm = preferences.getBoolean("EXTRA_START_APP_AND_PLAY_ALARM", false);
        boolean preAlarm = preferences.getBoolean("EXTRA_START_APP_ONE_MINUTE_BEFORE", false);
        // The flags are removed at once, so they apply to this start only. The next launch reads
        // false for both unless they are written again.
        preferences.edit().remove("EXTRA_START_APP_AND_PLAY_ALARM").remove("EXTRA_START_APP_ONE_MINUTE_BEFORE").commit();

        // The stored state is loaded first, so onStart and both alarm flags are applied to it and
        // saved together.
        stateController.load();
        stateController.onStart();
        stateController.setCalledForAlarm(playAlarm);
        stateController.setCalledForPreAlarm(preAlarm);
        stateController.save();
    }

    private void startLoading() {
        // Each call, including a retry from the error dialog, makes a new helper, and loaderHelper
        // then points at it.
        final StationLoaderHelper helper = new StationLoaderHelper(getApplicationContext(), this);
        loaderHelper = helper;
        helper.setMirabexHttpUtils(mirabexHttpUtils);
        helper.setImageLoader(imageLoader);
        helper.setImageDecoder(imageDecoder);
        helper.setConfig(config);
        // Besides the application context given to the constructor, the helper also gets this
        // activity itself.
        helper.setContext(this);
        helper.setInterstitialController(interstitialController);
        helper.setAdSyncController(adSyncController);
        helper.setAdIdProviderHelper(adIdProviderHelper);
        helper.setStorageDAO(storageDAO);
        helper.setOmnitureHelper(omnitureHelper);
        helper.setExecutor(executor);

        // These Runnables are the helper's continuations. It runs whichever matches the step it
        // has reached, and each one passes control back into the helper or out to another screen.
        helper.setContinueStartMultistation(new Runnable() {
            @Override
            public void run() {
                helper.loadMultiStations();
            }
        });
        helper.setOnSelectStation(new Runnable() {
            @Override
            public void run() {
                // The station list, the first-run flag and the current profile's display name go
                // as extras. The answer arrives in onActivityResult under REQUEST_SELECT_STATION.
                Intent intent = new Intent(SplashActivity.this, SelectStationActivity.class);
                intent.putExtra(SelectMultistationParameters.class.getSimpleName(),
                        new SelectMultistationParameters(helper.getMultistationMaster().getStations()));
                intent.putExtra("is_first", true);
                intent.putExtra("name", helper.getStationProfile().getDisplayStationName());
                startActivityForResult(intent, REQUEST_SELECT_STATION);
            }
        });
        helper.setContinueStartMaster(new Runnable() {
            @Override
            public void run() {
                // Goes on with the profile the helper already holds.
                helper.continueLoadSelectedStationProfile(helper.getStationProfile());
            }
        });
        helper.setOpenMainActivity(new Runnable() {
            @Override
            public void run() {
                startActivity(new Intent(SplashActivity.this, MainActivity.class));
                // Started for the alarm: it rings over the main screen.
                if (stateController.isCalledForAlarm()) {
                    Intent alarmIntent = new Intent(SplashActivity.this, ActivatedAlarmActivity.class);
                    alarmIntent.putExtra("alarm_url", helper.getStationProfile().getAlarmUrl());
                    startActivity(alarmIntent);
                }
                // The splash finishes after starting the next screens, so going back from
                // MainActivity does not return here.
                finish();
            }
        });
        helper.setOnShowErrorMessage(new Runnable() {
            @Override
            public void run() {
                // There is no title. Yes reruns the whole load with a fresh helper; No finishes
                // this screen.
                DialogUtils.showCancelableYesNoDialog(SplashActivity.this, null, getString(R.string.splash_load_error),
                        new Runnable() {
                            @Override
                            public void run() {
                                startLoading();
                            }
                        }, new Runnable() {
                            @Override
                            public void run() {
                                finish();
                            }
                        });
            }
        });
        helper.setStationProfileImageLoaded(new StationLoaderHelper.LoadImageComplete() {
            @Override
            public void onComplete(Object data, String lastLoadedImageUrl) {
                // A null image leaves the image area empty while the spinner keeps turning.
                if (data != null) {
                    splashImageView.setImageBitmap((Bitmap) data);
                }
            }
        });
        helper.loadStationProfile();
    }

    /**
     * SelectStationActivity answers with the station id as result code and the action "select";
     * anything else leaves the app.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Results for other request codes get no handling here.
        if (requestCode == REQUEST_SELECT_STATION) {
            MultistationItem station = null;
            if (data != null && "select".equals(data.getAction())) {
                // The result code doubles as the station id. For example, a result of 7 with
                // action "select" applies station 7 if the master knows it. An unknown id, or any
                // other action, finishes the screen.
                station = loaderHelper.getMultistationMaster().getStationByStationId(resultCode);
            }
            if (station != null) {
                loaderHelper.useSelectedMultiStation(station);
            } else {
                finish();
            }
        }
    }

    @Override
    protected void onDestroy() {
        // Set first, so anything that checks isClosed sees the screen as closed from here on.
        // shutdown lets tasks already queued finish but accepts no new ones.
        isClosed = true;
        executor.shutdown();
        super.onDestroy();
    }

    @Override
    public boolean isClosed() {
        return isClosed;
    }
}
