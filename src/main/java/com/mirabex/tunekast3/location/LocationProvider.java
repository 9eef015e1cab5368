/*
 * Keeps a cached device location and hands it to callers, gating fetches and getLocation answers
 * on a stored user permission. start launches a background thread that cancels any old timer and
 * schedules a repeating task, which first runs one second later and then every thirty minutes.
 * Each run asks the GPS and network providers for one fix and waits up to thirty seconds for it.
 * getLocation answers from the cached fix when one exists; otherwise it runs the same fetch,
 * possibly first asking through the delegate for permission and for enabling a provider. Separate
 * lock objects guard separate state, and the provider's own monitor serializes timer runs with
 * uncached fetches.
 */
package com.mirabex.tunekast3.location;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Looper;
import android.provider.Settings;

import com.axhive.logging.LogFactory;
import com.google.inject.Inject;
import com.google.inject.Singleton;

import java.util.Locale;
import java.util.Timer;
import java.util.TimerTask;

/**
 * LocationProvider - provider for getting user location
 */
@Singleton
public class LocationProvider {
    /**
     * Interval between timer fetches: 30 × 60 × 1000 = 1,800,000 ms, thirty minutes.
     */
    protected static final long TIMER_STEP = 30 * 60 * 1000L;
    /**
     * Delay before the first timer fetch after the timer is created, one second.
     */
    protected static final long TIMER_DELAY = 1 * 1000L;
    /**
     * Longest time tryToGetLocation waits for a fix, 30,000 ms; after it, whatever is already
     * cached is delivered.
     */
    private static final long GET_LOCATION_TIMEOUT = 30 * 1000L;
    /**
     * Pause after opening the location settings screen before the waiting fetch thread is released
     * and goes on to request a fix.
     */
    protected static final long SLEEP_FOR_ENABLEGPS = 2 * 1000L;

    /**
     * Last fix received by the listener; null until the first one arrives. Whether it is null
     * decides which path getLocation takes.
     */
    private Location currentLocation = null;
    /**
     * Snapshot of currentLocation taken before a fetch; an unchanged reference afterwards means no
     * new fix arrived.
     */
    private Location previousCurrentLocation = null;
    /**
     * Latitude and longitude of currentLocation as US-formatted strings, replaced together with
     * it.
     */
    private LocationPair currentLocationPair = null;
    /**
     * Guards currentLocation, previousCurrentLocation and currentLocationPair.
     */
    private Object locationLockObject = new Object();
    /**
     * Serializes getLocation calls while each reads the cache and picks which worker thread to
     * start.
     */
    private Object getLocationLockObject = new Object();
    /**
     * Guards the lazy creation of locationMananger.
     */
    private Object initLocationLocker = new Object();
    /**
     * Optional UI hook for the permission and enable-GPS dialogs; when null, no dialog is shown
     * and the stored answer alone decides.
     */
    private AllowLocationDelegate allowLocationDelegate = null;
    private Object allowLocationDelegateLockObject = new Object();
    /**
     * Drives the repeating fetch; null whenever no timer is running. Read and written under the
     * provider's own monitor.
     */
    private Timer timer = null;
    private Object allowedStorageLockObject = new Object();
    /**
     * Holds the user's answer, which the code treats three ways: null as not yet answered, true as
     * allowing fetches and results, false as blocking them.
     */
    private AllowedStorage allowedStorage;

    /**
     * Obtained lazily by initLocationManager, which most methods call first, so it is set before
     * they use it.
     */
    protected LocationManager locationMananger = null;

    /**
     * Set by the start thread and cleared by stop only when a timer was running.
     */
    private boolean isStarted = false;
    
    private final Context context;

    /**
     * Creates LocationProvider instance with specified allowed storage
     * 
     * @param context
     * @param allowedStorage
     *            special delegate which allows to provide user location
     */
    private LocationProvider(Context context, AllowedStorage allowedStorage) {
        this.context = context;
        this.allowedStorage = allowedStorage;
    }

    /**
     * Creates LocationProvider instance with default allowed storage
     * 
     * @param context
     */
    @Inject
    public LocationProvider(Context context) {
        // Injection entry point; the permission answer is kept in a DefaultAllowedStorage.
        this(context, new DefaultAllowedStorage());
    }

    /**
     * Runs on a new thread, so the caller returns at once even while a timer fetch holds the
     * provider's monitor for up to thirty seconds. Because stop runs first, calling start twice
     * still leaves one timer, and resume then creates a fresh one that fires after one second.
     */
    public void start() {
        Thread thread = new Thread(new Runnable() {
            @Override
            public void run() {
                stop();
                initLocationManager();
                synchronized (LocationProvider.this) {
                    isStarted = true;
                }
                resume();
            }
        });
        thread.start();
    }

    /**
     * getLocation and tryToGetLocation read the permission through this getter on every check, so
     * a replaced storage takes effect on the next check.
     */
    public AllowedStorage getAllowedStorage() {
        initLocationManager();
        AllowedStorage toReturn;
        synchronized (allowedStorageLockObject) {
            toReturn = allowedStorage;
        }
        return toReturn;
    }

    public void setAllowedStorage(AllowedStorage allowedStorage) {
        initLocationManager();
        synchronized (allowedStorageLockObject) {
            this.allowedStorage = allowedStorage;
        }
    }

    public AllowLocationDelegate getAllowLocationDelegate() {
        initLocationManager();
        AllowLocationDelegate toReturn;
        synchronized (allowLocationDelegateLockObject) {
            toReturn = allowLocationDelegate;
        }
        return toReturn;
    }

    /**
     * Replacing the delegate affects later calls only; a worker thread that is already running
     * keeps the delegate it read when it began.
     */
    public void setAllowLocationDeletage(
            AllowLocationDelegate allowLocationDelegate) {
        initLocationManager();
        synchronized (allowLocationDelegateLockObject) {
            this.allowLocationDelegate = allowLocationDelegate;
        }
    }

    /**
     * LocationProvider need some to start and stop location update. Use this
     * method for the stop.
     */
    public void stop() {
        // Because this takes the provider's monitor, it waits until any running timer fetch or
        // uncached getLocation worker releases it. With no timer nothing changes, so isStarted
        // keeps its value.
        initLocationManager();
        synchronized (this) {
            if (timer != null) {
                timer.cancel();
                timer = null;
                isStarted = false;
            }
        }
    }

    /**
     * Each run passes no receiver and holds the provider's monitor, so it only refreshes the
     * cached fields and cannot overlap an uncached getLocation worker.
     */
    private TimerTask createTimeTask() {
        return new TimerTask() {
            @Override
            public void run() {
                synchronized (LocationProvider.this) {
                    tryToGetLocation(null);
                }
            }
        };
    }

    /**
     * Returns the cached pair without fetching or checking permission; null until the first fix.
     */
    public LocationPair getLastestLocationPair() {
        initLocationManager();
        LocationPair toReturn;
        synchronized (locationLockObject) {
            toReturn = currentLocationPair;
        }
        return toReturn;
    }

    /**
     * Refreshes nothing when a fix is already cached, since getLocation then answers from the
     * cache; the result is only logged.
     */
    public void requestUpdateLocation() {
        LogFactory.get().i(LocationProvider.class, "Request update location");
        getLocation(new LocationReceiver() {
            @Override
            public void gotLocation(Location location, LocationPair locationPair) {
                // A null pair means permission was not granted, or no fix has arrived yet.
                if (locationPair != null) {
                    LogFactory.get().i(LocationProvider.class, "Request update location: successful, location = " + locationPair);
                } else {
                    LogFactory.get().w(LocationProvider.class, "Request update location: fail location is null");
                }
            }
        });
    }

    /**
     * The receiver is always called on a worker thread, never on the caller's thread. On both
     * paths it gets null and null unless the stored answer is true.
     */
    public void getLocation(final LocationReceiver locationReceiver) {
        initLocationManager();
        // Held while the cache is read and the worker is started, then released; the worker's own
        // waits happen outside it.
        synchronized (getLocationLockObject) {
            Location localCurrentLocation;
            synchronized (locationLockObject) {
                localCurrentLocation = currentLocation;
            }

            // Cached path: no fetch is made, and the receiver gets the values already stored.
            if (localCurrentLocation != null) {
                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        // Read once, so the dialog callbacks and the wait below use the same
                        // delegate object.
                        final AllowLocationDelegate localAllowLocationDelegate = LocationProvider.this
                                .getAllowLocationDelegate();
                        // The dialog is shown only when the answer is unknown and a delegate
                        // exists. With no delegate the stored answer is used as it is, and an
                        // unknown answer leads to null results.
                        if (LocationProvider.this.getAllowedStorage()
                                .getAllowed() == null
                                && localAllowLocationDelegate != null) {
                            Thread showAllowlocationDelegate = new Thread(
                                    new Runnable() {
                                        @Override
                                        public void run() {
                                            localAllowLocationDelegate
                                                    .showDialog(
                                                            new Runnable() {
                                                                @Override
                                                                public void run() {
                                                                    LocationProvider.this
                                                                            .getAllowedStorage()
                                                                            .setAllowed(
                                                                                    true);
                                                                    // The answer is stored before this notify, so the
                                                                    // worker reads it after waking.
                                                                    synchronized (localAllowLocationDelegate) {
                                                                        localAllowLocationDelegate
                                                                                .notify();
                                                                    }
                                                                }
                                                            },
                                                            new Runnable() {
                                                                @Override
                                                                public void run() {
                                                                    LocationProvider.this
                                                                            .getAllowedStorage()
                                                                            .setAllowed(
                                                                                    false);
                                                                    synchronized (localAllowLocationDelegate) {
                                                                        localAllowLocationDelegate
                                                                                .notify();
                                                                    }
                                                                }
                                                            });
                                        }
                                    });
                            // block until the user answers the permission dialog
                            synchronized (localAllowLocationDelegate) {
                                // Starting the dialog thread while holding the delegate's monitor
                                // means a callback cannot notify before wait releases that
                                // monitor, so the wake-up is not lost even if the user answers at
                                // once.
                                showAllowlocationDelegate.start();
                                try {
                                    // An interrupt ends the wait early; the answer may then still
                                    // be null, which yields null results.
                                    localAllowLocationDelegate.wait();
                                } catch (InterruptedException e) {
                                    LogFactory.get().e(LocationProvider.class,
                                            "", e);
                                }
                            }
                        }

                        // Only an explicit true passes; null is handled like false.
                        if (new Boolean(true).equals(LocationProvider.this
                                .getAllowedStorage().getAllowed())) {
                            synchronized (locationLockObject) {
                                // Both fields are read under their lock, so the Location and its
                                // pair come from the same fix.
                                locationReceiver.gotLocation(currentLocation,
                                        currentLocationPair);
                            }
                        } else {
                            locationReceiver.gotLocation(null, null);
                        }
                    }
                }).start();
            } else {
                // Fetching path: no fix is cached yet.
                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        // The provider's monitor is held for the whole worker, dialogs and fetch
                        // included. This keeps it from overlapping a timer run or another uncached
                        // worker, and it blocks stop, resume and createTimer until it ends.
                        synchronized (LocationProvider.this) {
                            final AllowLocationDelegate localAllowLocationDelegate = LocationProvider.this
                                    .getAllowLocationDelegate();

                            // Same permission step as the cached path.
                            if (LocationProvider.this.getAllowedStorage()
                                    .getAllowed() == null
                                    && localAllowLocationDelegate != null) {
                                Thread showAllowlocationDelegate = new Thread(
                                        new Runnable() {
                                            @Override
                                            public void run() {
                                                localAllowLocationDelegate
                                                        .showDialog(
                                                                new Runnable() {
                                                                    @Override
                                                                    public void run() {
                                                                        LocationProvider.this
                                                                                .getAllowedStorage()
                                                                                .setAllowed(
                                                                                        true);
                                                                        synchronized (localAllowLocationDelegate) {
                                                                            localAllowLocationDelegate
                                                                                    .notify();
                                                                        }
                                                                    }
                                                                },
                                                                new Runnable() {
                                                                    @Override
                                                                    public void run() {
                                                                        LocationProvider.this
                                                                                .getAllowedStorage()
                                                                                .setAllowed(
                                                                                        false);
                                                                        synchronized (localAllowLocationDelegate) {
                                                                            localAllowLocationDelegate
                                                                                    .notify();
                                                                        }
                                                                    }
                                                                });
                                            }
                                        });
                                synchronized (localAllowLocationDelegate) {
                                    // Same ordering as above: the dialog thread starts under the
                                    // monitor, so its notify cannot come before wait.
                                    showAllowlocationDelegate.start();
                                    try {
                                        // As in the cached path, an interrupt leaves the answer
                                        // unknown, and the receiver then gets null and null.
                                        localAllowLocationDelegate.wait();
                                    } catch (InterruptedException e) {
                                        LogFactory.get().e(
                                                LocationProvider.class, "", e);
                                    }
                                }
                            }

                            if (new Boolean(true).equals(LocationProvider.this
                                    .getAllowedStorage().getAllowed())) {
                                // Checked only after permission is granted; when GPS and network
                                // are both off, the user is offered the settings screen.
                                boolean haveEnabledLocationProvider = isAnyLocationProviderEnabled();

                                // Without a delegate no dialog appears, and the fetch goes ahead
                                // with the providers off.
                                if (!haveEnabledLocationProvider
                                        && localAllowLocationDelegate != null) {
                                    // The confirm callback opens settings and, if that works,
                                    // sleeps SLEEP_FOR_ENABLEGPS before notifying; the cancel
                                    // callback only notifies. Either way the worker then fetches
                                    // without checking the providers again.
                                    Thread enableGpsDialogThread = new Thread(
                                            new Runnable() {
                                                @Override
                                                public void run() {
                                                    localAllowLocationDelegate
                                                            .showEnableGPSDialog(
                                                                    new Runnable() {
                                                                        @Override
                                                                        public void run() {
                                                                            // If the settings screen cannot open, the delegate
                                                                            // is told and the waiting thread is notified
                                                                            // here.
                                                                            if (launchGPSOptions()) {
                                                                                try {
                                                                                    // The worker is released two seconds later whether
                                                                                    // or not the user has enabled a provider by then.
                                                                                    Thread.sleep(SLEEP_FOR_ENABLEGPS);
                                                                                } catch (InterruptedException e) {
                                                                                    LogFactory
                                                                                            .get()
                                                                                            .e(LocationProvider.class,
                                                                                                    "",
                                                                                                    e);
                                                                                }
                                                                                synchronized (localAllowLocationDelegate) {
                                                                                    localAllowLocationDelegate
                                                                                            .notify();
                                                                                }
                                                                            } else {
                                                                                localAllowLocationDelegate
                                                                                        .cantOpenEnableGPSDialog();
                                                                                synchronized (localAllowLocationDelegate) {
                                                                                    localAllowLocationDelegate
                                                                                            .notify();
                                                                                }
                                                                            }
                                                                        }
                                                                    },
                                                                    new Runnable() {
                                                                        @Override
                                                                        public void run() {
                                                                            synchronized (localAllowLocationDelegate) {
                                                                                localAllowLocationDelegate
                                                                                        .notify();
                                                                            }
                                                                        }
                                                                    });
                                                }
                                            });

                                    synchronized (localAllowLocationDelegate) {
                                        // Same start-under-monitor ordering as the permission
                                        // dialog, so the callback's notify cannot arrive before
                                        // wait.
                                        enableGpsDialogThread.start();
                                        try {
                                            // An interrupt ends the dialog wait early, and the
                                            // fetch still runs.
                                            localAllowLocationDelegate.wait();
                                        } catch (InterruptedException e) {
                                            LogFactory.get().e(
                                                    LocationProvider.class, "",
                                                    e);
                                        }
                                    }
                                }
                                // Fetches on this worker thread, still holding the provider's
                                // monitor, and delivers the outcome to the receiver.
                                tryToGetLocation(locationReceiver);
                            } else {
                                // Permission not granted: no fetch, null results.
                                locationReceiver.gotLocation(null, null);
                            }
                        }
                    }
                }).start();
            }
        }
    }

    /**
     * True when either the GPS or the network provider is enabled; no other provider is consulted.
     */
    public boolean isAnyLocationProviderEnabled() {
        initLocationManager();
        boolean gpsEnabled = locationMananger
                .isProviderEnabled(LocationManager.GPS_PROVIDER);
        boolean networkEnabled = locationMananger
                .isProviderEnabled(LocationManager.NETWORK_PROVIDER);

        return gpsEnabled || networkEnabled;
    }

    /**
     * Opens the system location settings screen from the stored context. FLAG_ACTIVITY_NEW_TASK is
     * needed because an Android context that is not an Activity can start an activity only with
     * it. Returns false, after logging, when no activity handles the intent.
     */
    public boolean launchGPSOptions() {
        initLocationManager();
        boolean result;
        try {
            Intent intent = new Intent(
                    Settings.ACTION_LOCATION_SOURCE_SETTINGS);
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            context.startActivity(intent);
            result = true;
        } catch (ActivityNotFoundException ex) {
            LogFactory.get().e(LocationProvider.class,
                    "can't open GPS settings", ex);

            result = false;
        }
        return result;
    }

    /**
     * Requests one fix and blocks the calling thread for up to GET_LOCATION_TIMEOUT. Called on the
     * main thread, the wait would block the looper that delivers the fix, so it would always time
     * out. A non-null receiver gets whatever is cached afterwards: the new fix, an earlier one, or
     * null and null if none ever arrived.
     */
    protected void tryToGetLocation(final LocationReceiver locationReceiver) {
        // Permission is read fresh on each call; a false or unknown answer skips the fetch.
        if (new Boolean(true).equals(getAllowedStorage().getAllowed())) {
            LogFactory.get().i(LocationProvider.class,
                    "updating current location");

            synchronized (locationLockObject) {
                // Remembers the current fix, so that after the wait a reference comparison can
                // tell whether a new one arrived.
                previousCurrentLocation = currentLocation;
            }

            // One listener is registered with both providers, and the first fix from either wins.
            LocationListener locationListener = new LocationListener() {
                @Override
                public void onStatusChanged(String provider, int status,
                        Bundle extras) {
                }

                @Override
                public void onProviderEnabled(String provider) {
                }

                @Override
                public void onProviderDisabled(String provider) {
                }

                // Stores the fix and its string pair, unregisters the listener, and wakes the
                // fetching thread.
                @Override
                public void onLocationChanged(Location location) {
                    synchronized (locationLockObject) {
                        currentLocation = location;
                        // %f with Locale.US gives a dot and six decimals whatever the device
                        // locale, so a latitude of 48.8566 becomes "48.856600".
                        currentLocationPair = new LocationPair(String.format(
                                Locale.US, "%f", location.getLatitude()),
                                String.format(Locale.US, "%f",
                                        location.getLongitude()));
                        // Removes this listener from both providers, so later fixes do not replace
                        // this one.
                        locationMananger.removeUpdates(this);
                        // Here this is the listener, the same object the fetching thread waits on.
                        synchronized (this) {
                            notify();
                        }
                    }
                }
            };

            // Providers missing from the device are skipped; with neither present nothing is
            // registered, and the wait runs its full thirty seconds.
            if (locationMananger
                    .getProvider(LocationManager.GPS_PROVIDER) != null) {
                // minTime and minDistance of zero ask for updates as soon as possible; callbacks
                // run on the main looper, not on this waiting thread.
                locationMananger.requestLocationUpdates(
                        LocationManager.GPS_PROVIDER, 0, 0, locationListener,
                        Looper.getMainLooper());
            }

            if (locationMananger
                    .getProvider(LocationManager.NETWORK_PROVIDER) != null) {
                locationMananger.requestLocationUpdates(
                        LocationManager.NETWORK_PROVIDER, 0, 0, locationListener,
                        Looper.getMainLooper());
            }

            // wait for the first location fix or the timeout
            synchronized (locationListener) {
                try {
                    locationListener.wait(GET_LOCATION_TIMEOUT);
                } catch (InterruptedException e) {
                    LogFactory.get()
                            .e(LocationProvider.class, "", e);
                }
            }
            // Also unregisters after a timeout, when onLocationChanged never ran.
            locationMananger.removeUpdates(locationListener);

            synchronized (locationLockObject) {
                // The listener assigns a new Location object on each fix, so equal references mean
                // no fix arrived during the wait.
                if (currentLocation == previousCurrentLocation) {
                    LogFactory.get().w(LocationProvider.class,
                            "CurrentLocation is not updated");
                }

                // Timer runs pass null and only refresh the cache.
                if (locationReceiver != null) {
                    locationReceiver.gotLocation(currentLocation,
                            currentLocationPair);
                }
            }
        } else {
            if (locationReceiver != null) {
                locationReceiver.gotLocation(null, null);
            }
        }
    }

    /**
     * Called only from resume, with the monitor already held. The first run comes one second after
     * creation and later runs every thirty minutes at a fixed rate.
     */
    private void createTimer() {
        synchronized (this) {
            timer = new Timer();
            timer.scheduleAtFixedRate(createTimeTask(), TIMER_DELAY,
                    TIMER_STEP);
        }
    }

    /**
     * Same effect as stop; resume creates the timer again.
     */
    public void pause() {
        initLocationManager();
        stop();
    }

    /**
     * Creates a timer only when none exists, so repeated calls leave a single timer; unlike start,
     * it does not set isStarted.
     */
    public void resume() {
        initLocationManager();
        synchronized (this) {
            if (timer == null) {
                createTimer();
            }
        }
    }

    public boolean isStarted() {
        return isStarted;
    }

    /**
     * Changes only the flag; the timer keeps running or stays stopped as it is.
     */
    public void setStarted(boolean isStarted) {
        this.isStarted = isStarted;
    }

    /**
     * Returns the last stored fix without fetching or checking permission; null until the first
     * fix.
     */
    public Location getCurrentLocation() {
        initLocationManager();
        return currentLocation;
    }

    /**
     * Creates the manager once from the context's LOCATION_SERVICE. The lock makes concurrent
     * first calls share one instance, and later calls return after the null check.
     */
    private void initLocationManager() {
        synchronized (initLocationLocker) {
            if (locationMananger == null) {
                locationMananger = (LocationManager) context
                        .getSystemService(Context.LOCATION_SERVICE);
            }
        }
    }
}
