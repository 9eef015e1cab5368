/*
 * Runs the shared lifecycle work for every hosting screen. onCreate restores or loads state, marks
 * the radio as in the foreground, registers two close receivers and prepares the object manager.
 * onResume and onPause switch the radio's background state around ads and pause or resume
 * downloads and analytics. onResume also rebinds the location provider to this screen's
 * preferences. Subclasses supply the state hooks, and small helpers cover loading indicators,
 * touch areas, list overscroll and a debug menu.
 */
package com.mirabex.tunekast3.activities;

import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.graphics.Rect;
import android.graphics.drawable.AnimationDrawable;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.TouchDelegate;
import android.view.View;
import android.widget.ListView;

import com.mirabex.tunekast3.Application;
import com.mirabex.tunekast3.R;
import com.mirabex.tunekast3.controllers.ObjectManager;
import com.mirabex.tunekast3.controllers.ObjectManagerHelper;
import com.mirabex.tunekast3.controllers.StateController;
import com.mirabex.tunekast3.location.AllowLocationDelegate;
import com.mirabex.tunekast3.location.AllowedStorage;
import com.mirabex.tunekast3.location.LocationProvider;
import com.mirabex.tunekast3.modules.ComScoreHelper;
import com.mirabex.tunekast3.modules.HockeyAppHelper;
import com.mirabex.tunekast3.modules.OmnitureHelper;
import com.mirabex.tunekast3.modules.TestingHelper;
import com.mirabex.tunekast3.test.TestPoint;
import com.mirabex.tunekast3.utils.MirabexAppUtils;
import com.mirabex.tunekast3.utils.MirabexHttpUtils;
import com.mirabex.tunekast3.utils.ClosableEntity;
import com.mirabex.tunekast3.utils.Collapsible;
import com.mirabex.tunekast3.utils.DownloadManager;
import com.mirabex.tunekast3.utils.GoogleAnalytics;
import com.mirabex.tunekast3.utils.HandlerWrapper;
import com.mirabex.tunekast3.utils.LogCollectorUI;
import com.mirabex.tunekast3.utils.StorageDAO;
import com.mirabex.tunekast3.utils.ads.AdMarvelFactory;
import com.mirabex.tunekast3.utils.smartlog.SmartLog;
import com.google.inject.Inject;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

import roboguice.activity.RoboActivityGroup;

/**
 * BaseActivity for screens that host other activities: the same save and restore, background
 * state of the radio, broadcast-driven closing, analytics hooks and location permission, on top of
 * RoboGuice's ActivityGroup.
 */
public abstract class BaseActivityGroup extends RoboActivityGroup implements ClosableEntity, Collapsible {

    /**
     * Set false in onCreate and true in onDestroy; isClosed exposes it so code holding the screen
     * as a ClosableEntity can tell it is gone.
     */
    protected boolean isClosed;

    @Inject
    protected HockeyAppHelper hockeyAppHelper;

    @Inject
    protected LocationProvider locationProvider;

    @Inject
    protected StateController stateController;

    @Inject
    protected HandlerWrapper handlerWrapper;

    @Inject
    protected MirabexHttpUtils mirabexHttpUtils;

    @Inject
    protected StorageDAO storageDAO;

    @Inject
    protected OmnitureHelper omnitureHelper;

    @Inject
    protected ComScoreHelper comScoreHelper;

    @Inject
    protected ObjectManagerHelper objectManagerHelper;

    @Inject
    protected TestingHelper testingHelper;

    @Inject
    protected DownloadManager downloadManager;

    @Inject
    protected AdMarvelFactory adMarvelFactory;

    @Inject
    private SmartLog smartLog;

    /**
     * Kept in a field so onDestroy unregisters the same instance onCreate registered.
     */
    private BroadcastReceiver quitBroadcastReceiver;

    /**
     * Kept in a field so onDestroy unregisters the same instance onCreate registered.
     */
    private BroadcastReceiver closeAnotherCopyReceiver;

    @Inject
    private LogCollectorUI logCollectorUI;

    /**
     * The default shared preferences, assigned in onCreate; the location callbacks read and write
     * the GPS flag here.
     */
    protected SharedPreferences preferences;

    /**
     * Subclass hooks called from this class: onRestore and onLoad from onCreate, and onSave from
     * onPause.
     */
    protected abstract void onRestore();

    protected abstract void onSave();

    protected abstract void onLoad();

    @Override
    protected void onStart() {
        super.onStart();
        // Analytics start here and stop in onStop, so the two stay paired with the visible
        // lifetime.
        GoogleAnalytics.start(this);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The numeric codes passed to the testing helper tell lifecycle points apart: 100 is
        // create, 101 resume, 103 pause, 104 pause while finishing, 105 destroy.
        testingHelper.test(TestPoint.Activity.ON_CREATE, this, savedInstanceState);
        Class<?> loadClass = SplashActivity.class;
        loadClass.getName();
        // App-wide state is restored from the application context only when the system recreates
        // the activity.
        if (savedInstanceState != null) {
            MirabexAppUtils.restore(getApplicationContext());
        }
        // While an ad is showing, the radio is not marked as in the foreground; onResume clears
        // the ad flag instead.
        if (!MirabexAppUtils.isShowingAd()) {
            MirabexAppUtils.setRadioInBackground(false, locationProvider, handlerWrapper,
                    mirabexHttpUtils, this, this, omnitureHelper);
        }
        System.gc();

        isClosed = false;
        this.preferences = PreferenceManager.getDefaultSharedPreferences(this);

        // Exactly one of onRestore or onLoad runs, depending on whether there is saved state, and
        // preferences are already loaded when either runs.
        if (savedInstanceState != null) {
            onRestore();
        } else {
            onLoad();
        }

        // Any QUIT_FROM_ALL_ACTIVITIES broadcast finishes every screen that is alive.
        quitBroadcastReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(final Context context, final Intent intent) {
                finish();
            }
        };

        closeAnotherCopyReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(final Context context, final Intent intent) {
                Bundle data = intent.getExtras();
                if (data != null) {
                    // The extra is compared with the class string of the receiving context; a
                    // bundle without an "activity" key throws here.
                    String activityClassName = data.getString("activity");
                    if (activityClassName.equals(context.getClass().toString())) {
                        finish();
                    }
                }
            }
        };

        // Both receivers are registered here and unregistered in onDestroy; these two calls must
        // stay paired or the receivers leak or fail to unregister.
        registerReceiver(quitBroadcastReceiver, new IntentFilter(BaseActivity.QUIT_FROM_ALL_ACTIVITIES));
        registerReceiver(closeAnotherCopyReceiver, new IntentFilter(BaseActivity.CLOSE_ANOTHER_COPY_ACTIVITIES));

        hockeyAppHelper.doOnCreate(this);

        // Builds the object-manager initializer for the ON_CREATE stage from this screen and its
        // storageDAO, then prepares all registered objects.
        ObjectManagerHelper.Builder.create(this, objectManagerHelper, ObjectManager.Initializer.ON_CREATE)
                .setStorageDAO(storageDAO).prepareAll();
    }

    @Override
    protected void onDestroy() {
        testingHelper.test(TestPoint.Activity.ON_DESTROY, this);
        // isClosed flips before the ad view and receivers are torn down, so anything checking it
        // during teardown already sees the screen as closed.
        isClosed = true;
        adMarvelFactory.uninitializeAdMarvelView();

        unregisterReceiver(quitBroadcastReceiver);
        unregisterReceiver(closeAnotherCopyReceiver);
        System.gc();
        super.onDestroy();
    }

    @Override
    protected void onStop() {
        super.onStop();
        GoogleAnalytics.stop(this);
        System.gc();
    }

    @Override
    protected void onPause() {
        hockeyAppHelper.doStopUsageTracking(this);
        // State is saved before super.onPause so subclasses persist while still fully resumed.
        onSave();
        super.onPause();

        if (isFinishing()) {
            testingHelper.test(TestPoint.Activity.ON_PAUSE_FINISHING, this);
        } else {
            testingHelper.test(TestPoint.Activity.ON_PAUSE, this);
        }
        // The radio is set to background here and again in onPauseCodeForBackgroundDetection, so
        // without an override the call runs twice.
        if (!MirabexAppUtils.isShowingAd()) {
            MirabexAppUtils.setRadioInBackground(true, locationProvider, handlerWrapper,
                    mirabexHttpUtils, this, this, omnitureHelper);
        }
        // Downloads pause with the screen and resume in onResume.
        downloadManager.pause();

        // Each analytics helper gets the pause that matches its onResume call.
        comScoreHelper.onPause(this);
        omnitureHelper.onPause(this);
        hockeyAppHelper.onPause(this);

        onPauseCodeForBackgroundDetection();

        System.gc();
    }

    /**
     * Marks the radio as running in background unless an ad is being shown.
     */
    protected void onPauseCodeForBackgroundDetection() {
        // This is the same ad check as in onPause and onResume, so the radio's state is left alone
        // while an ad is shown.
        if (!MirabexAppUtils.isShowingAd()) {
            MirabexAppUtils.setRadioInBackground(true, locationProvider, handlerWrapper,
                    mirabexHttpUtils, this, this, omnitureHelper);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();

        testingHelper.test(TestPoint.Activity.ON_RESUME, this);

        // The running instance is recorded before the radio is switched back to the foreground.
        MirabexAppUtils.setRunningInstance(this, true);

        // Every resumed subclass sets this flag, not only MainActivity.
        MainActivity.mainActivityRunning = true;

        if (!MirabexAppUtils.isShowingAd()) {
            MirabexAppUtils.setRadioInBackground(false, locationProvider, handlerWrapper,
                    mirabexHttpUtils, this, this, omnitureHelper);
        } else {
            // Returning from an ad clears the ad flag and skips the foreground switch for this one
            // resume.
            smartLog.i("setShowingAd(false, ...)");
            MirabexAppUtils.setShowingAd(false, this.getApplicationContext());
        }

        hockeyAppHelper.doStartUsageTracking(this);
        downloadManager.resume();

        comScoreHelper.onResume(this);
        omnitureHelper.onResume(this);

        // The location provider is rebound to this activity's preferences on every resume, so the
        // most recently resumed activity owns the callbacks.
        this.locationProvider.setAllowedStorage(new AllowedStorage() {
            @Override
            public void setAllowed(Boolean allowed) {
                // commit writes synchronously, so the flag is stored by the time setAllowed
                // returns.
                preferences.edit().putBoolean(BaseActivity.GPS_ENABLED_PARAMETER_NAME, allowed).commit();
            }

            @Override
            public Boolean getAllowed() {
                // An unset flag reads as false, meaning location is not allowed.
                return preferences.getBoolean(BaseActivity.GPS_ENABLED_PARAMETER_NAME, false);
            }
        });

        // The GPS settings prompt is always declined, and the permission dialog is answered from
        // the stored flag, so the user is never asked here; with nothing stored the answer is
        // disallowed.
        locationProvider.setAllowLocationDeletage(new AllowLocationDelegate() {
            @Override
            public void showEnableGPSDialog(Runnable allowed, Runnable disallowed) {
                disallowed.run();
            }

            @Override
            public void showDialog(Runnable allowed, Runnable disallowed) {
                if (preferences.getBoolean(BaseActivity.GPS_ENABLED_PARAMETER_NAME, false)) {
                    allowed.run();
                } else {
                    disallowed.run();
                }

            }

            @Override
            public void cantOpenEnableGPSDialog() {
                // Shows a cancelable notice whose only button dismisses it; no retry is offered.
                AlertDialog.Builder builder = new AlertDialog.Builder(BaseActivityGroup.this);
                builder.setMessage(getString(R.string.gps_fail_to_open_settings));
                builder.setCancelable(true);
                builder.setPositiveButton(R.string.ok_button,
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                                dialog.dismiss();
                            }
                        });
                builder.show();
            }
        });

        // The provider is started only once; later resumes only refresh its delegates.
        if (!locationProvider.isStarted()) {
            locationProvider.start();
        }

        hockeyAppHelper.onResume(this);
    }

    protected void showIndicator(final View indicator) {
        // Callable from any thread, since the work is posted to the UI thread. The cast below
        // needs activity_indicator_animation to be an AnimationDrawable, or a ClassCastException
        // is thrown.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                indicator.setBackgroundResource(R.drawable.activity_indicator_animation);
                indicator.setVisibility(View.VISIBLE);
                final AnimationDrawable a = (AnimationDrawable) indicator.getBackground();
                // The drawable starts on a later post, after the new background has been attached
                // to the view.
                indicator.post(new Runnable() {
                    @Override
                    public void run() {
                        a.start();
                    }
                });
            }
        });
    }

    protected void hideIndicator(final View indicator) {
        // Also callable from any thread. The null check covers an indicator that was never shown,
        // which has no background to stop.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {

                AnimationDrawable a = (AnimationDrawable) indicator.getBackground();
                if (a != null) {
                    a.stop();
                }

                // Clearing the background and setting GONE takes the indicator out of layout;
                // showIndicator sets a fresh drawable next time.
                indicator.setBackgroundDrawable(null);

                indicator.setVisibility(View.GONE);
            }
        });
    }

    /**
     * Clears the list's overscroll footer and header through reflection.
     * 
     * @param listView
     *            reference to ListView object
     */
    protected void makeTransparentListOnMotorola(final ListView listView) {

        // The overscroll setters are looked up by reflection from API 9; on older versions or when
        // a lookup fails, the list is left as it is and only a warning is logged.
        if (Build.VERSION.SDK_INT >= 9) {

            try {
                final Method setOverscrollFooterMethod = ListView.class.getMethod(
                        "setOverscrollFooter", Drawable.class);
                final Method setOverscrollHeaderMethod = ListView.class.getMethod(
                        "setOverscrollHeader", Drawable.class);

                try {
                    // Each setter gets a single null Drawable, wrapped in an Object array for
                    // invoke.
                    setOverscrollFooterMethod.invoke(listView, new Object[] {
                        null
                    });
                    setOverscrollHeaderMethod.invoke(listView, new Object[] {
                        null
                    });
                } catch (IllegalArgumentException e) {
                    Log.w(getPackageName(), e);
                } catch (IllegalAccessException e) {
                    Log.w(getPackageName(), e);
                } catch (InvocationTargetException e) {
                    Log.w(getPackageName(), e);
                }

            } catch (SecurityException e) {
                Log.w(getPackageName(), e);
            } catch (NoSuchMethodException e) {
                Log.w(getPackageName(), e);
            }

        }

    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Returning false when DEBUG_LOG is off means no options menu is shown.
        boolean result = false;
        if (Application.DEBUG_LOG) {
            MenuInflater menuInflater = getMenuInflater();
            menuInflater.inflate(R.menu.debug_menu, menu);
            result = true;
        }
        return result;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // In debug builds the log collector's answer replaces the result from super.
        boolean result = super.onOptionsItemSelected(item);
        if (Application.DEBUG_LOG) {
            result = logCollectorUI.onOptionsItemSelected(item);
        }
        return result;
    }

    /**
     * Posted so the sizes are read after layout; the whole area of bigView then forwards touches
     * to smallView.
     */
    public static void expandTouchArea(final View bigView, final View smallView) {
        bigView.post(new Runnable() {
            @Override
            public void run() {
                // The bounds are in bigView's own coordinates from 0,0. A 300x80 bigView, for
                // example, sends every touch inside that 300x80 rectangle to smallView.
                Rect bounds = new Rect(0, 0, bigView.getWidth(), bigView.getHeight());
                bigView.setTouchDelegate(new TouchDelegate(bounds, smallView));
            }
        });
    }

    @Override
    public boolean isClosed() {
        return this.isClosed;
    }

    @Override
    public void onGoBackground() {

    }

    @Override
    public void onGoForaground() {

    }
}
