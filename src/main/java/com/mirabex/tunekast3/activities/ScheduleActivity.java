/*
 * Shows a station's weekly schedule in a list and lets the user switch between the station's own
 * times and times for the device's location. Each switch sets currentTypeOfSchedule and clears the
 * list. It then either reuses a cached adapter or fetches data: station time straight from the
 * HTTP helper, and local time after a location lookup on a background thread followed by an HTTP
 * request with the coordinates. Every switch and request takes a new id from lastRequestId, and
 * callbacks whose id is no longer current are dropped, so a late answer cannot replace the list
 * for a later choice.
 */
package com.mirabex.tunekast3.activities;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.drawable.AnimationDrawable;
import android.location.Location;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.admarvel.android.ads.AdMarvelView;
import com.mirabex.tunekast3.R;
import com.mirabex.tunekast3.location.LocationPair;
import com.mirabex.tunekast3.location.LocationReceiver;
import com.mirabex.tunekast3.models.AdRequestProperties;
import com.mirabex.tunekast3.models.Schedule;
import com.mirabex.tunekast3.models.ScheduleItem;
import com.mirabex.tunekast3.utils.MirabexHttpUtils;
import com.mirabex.tunekast3.utils.DataCallback;
import com.mirabex.tunekast3.utils.DialogUtils;
import com.mirabex.tunekast3.utils.GoogleAnalytics;
import com.mirabex.tunekast3.utils.JSONSharedPreferencesStorage;
import com.axhive.logging.LogFactory;
import com.google.inject.Inject;

import java.net.SocketTimeoutException;
import java.util.ArrayList;
import java.util.List;

import roboguice.inject.InjectView;

/**
 * <p>
 * ScheduleActivity shows the station schedule in a list mode.
 * </p>
 * <p>
 * The screen has several main parts:
 * <ul>
 * <li><b>Top header</b> - with the station name and back button.</li>
 * <li><b>Schedule switcher</b> - with two buttons 'Station Time' and 'Local
 * Time'.</li>
 * <li><b>Schedule list</b> - list view, where one item = 1 display name of
 * programm.</li>
 * </ul>
 * </p>
 */
public class ScheduleActivity extends BaseAdActivity {

    /**
     * Value of currentTypeOfSchedule while station-time rows are shown; showStationTimeSchedule
     * does nothing when the type already holds this.
     */
    private static final String TYPE_STATION_TIME = "stationTime";

    /**
     * Value of currentTypeOfSchedule while local-time rows are shown; the local button only acts
     * when the type is station time.
     */
    private static final String TYPE_LOCAL_TIME = "localTime";

    /**
     * Cached after the first successful station request, so later switches back to station time
     * show it without a new request.
     */
    private ArrayAdapter<ScheduleItem> stationTimeAdapter = null;

    /**
     * Cached local-time adapter; once set, the local button skips both the GPS question and the
     * location lookup.
     */
    private ArrayAdapter<ScheduleItem> localTimeAdapter = null;

    /**
     * TYPE_STATION_TIME, TYPE_LOCAL_TIME or null; null means the screen is being left, and
     * location callbacks check for it to stop work.
     */
    private String currentTypeOfSchedule;

    /**
     * Last issued request id; onCreate sets it to -1 so the first id handed out is 0. Callbacks
     * compare their own id to it to detect stale answers.
     */
    private int lastRequestId;

    @InjectView(R.id.admarvel_view)
    private AdMarvelView adMarvelView;

    @InjectView(R.id.admarvel_container)
    private RelativeLayout adMarvelContainer;

    @InjectView(R.id.header_title_textview)
    private TextView headerTitleTextView;

    @InjectView(R.id.header_back_button)
    private Button backButton;

    @InjectView(R.id.indicator_image_view)
    private ImageView indicatorImageView;

    @InjectView(R.id.schedule_listview)
    private ListView scheduleListView;

    @InjectView(R.id.schedule_layout)
    private ViewGroup scheduleLayout;

    @Inject
    private MirabexHttpUtils mirabexHttpUtils;

    @InjectView(R.id.schedule_switcher_container)
    LinearLayout switcherContainer;

    @InjectView(R.id.schedule_station_time)
    private Button stationTimeButton;

    @InjectView(R.id.schedule_local_time)
    private Button localTimeButton;

    /**
     * Localized day names from R.array.days_of_week, indexed with the result of dayToInt.
     */
    private String[] daysOfWeek;

    private Context context;

    /**
     * Schedule address from the nxt_scrn_url extra, used for both the station and the local-time
     * requests.
     */
    private String url;

    private String title;

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        setContentView(R.layout.schedule_activity);

        daysOfWeek = getResources().getStringArray(R.array.days_of_week);

        Intent intent = getIntent();

        title = intent.getStringExtra("nxt_scrn_title");

        url = intent.getStringExtra("nxt_scrn_url");

        headerTitleTextView.setText(title);

        context = this;

        lastRequestId = -1;

        backButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // Cleared before finish so a location result that arrives later is ignored by
                // getLocation's callback.
                currentTypeOfSchedule = null;
                finish();
            }
        });

        // by default we will show station time; the type is set to local time
        // here so that showStationTimeSchedule switches to station time
        currentTypeOfSchedule = TYPE_LOCAL_TIME;

        // requesting all station schedule
        showStationTimeSchedule();

        stationTimeButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // No-op when station time is already shown; otherwise switches back, reusing the
                // cached adapter when there is one.
                showStationTimeSchedule();
            }
        });

        localTimeButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // Only acts when station time is showing, so repeated taps on the local button do
                // nothing.
                if (currentTypeOfSchedule != null && currentTypeOfSchedule.equals(TYPE_STATION_TIME)) {
                    GoogleAnalytics.sendEvent(ScheduleActivity.this, "scheduleLocal_android");
                    currentTypeOfSchedule = TYPE_LOCAL_TIME;
                    switcherContainer.setBackgroundResource(R.drawable.schedule_switcher_local);
                    hideLoadingImage();
                    // The list is emptied at once so station rows are not left under the
                    // local-time switcher while data loads.
                    scheduleListView.setAdapter(null);

                    if (localTimeAdapter != null) {
                        // If we already created the adapter, don't request a
                        // new one
                        getNextRequestId();
                        initializeSchedule();
                    } else {
                        // Determine if user has enabled gps
                        boolean gpsEnabled = preferences.getBoolean("gps_enabled", false);
                        // gps_enabled is written by showEnableGPSDialog; when it was never set,
                        // the default false sends the user to that dialog first.
                        if (gpsEnabled) {
                            // show local time schedule
                            showLocalTimeSchedule(getNextRequestId());
                        } else {
                            showEnableGPSDialog();
                        }
                    }
                }
            }
        });

        initializeAdBanner();
    }
        
    @Override
    protected AdMarvelView getAdMarvelView() {
		return adMarvelView;
	}

	@Override
    protected ViewGroup getAdBannerContainer() {
		return adMarvelContainer;
	}
	
	/**
     * Reads the ad banner properties for the Schedule screen from shared preferences.
     */
	@Override
	protected AdRequestProperties createAdBannerProperties() {
	        return (AdRequestProperties)JSONSharedPreferencesStorage.get("SHARED_PAGE_MASTER_AD_PROPERTIES", AdRequestProperties.class, preferences);
		
	}

    /**
     * Synchronized because ids are also read and advanced from location callbacks that may run off
     * the UI thread; each call makes every request holding an older id stale.
     */
    private synchronized int getNextRequestId() {
        return ++lastRequestId;
    }

    private synchronized int getCurrentRequestId() {
        return lastRequestId;
    }

    private void showStationTimeSchedule() {

        // Runs for any non-null type other than station time, which covers the start in onCreate
        // and every fallback from local time; a null type means the screen is closing and nothing
        // happens.
        if (currentTypeOfSchedule != null && !currentTypeOfSchedule.equals(TYPE_STATION_TIME)) {
            hideLoadingImage();
            GoogleAnalytics.sendEvent(this, "scheduleStation_android");
            switcherContainer.setBackgroundResource(R.drawable.schedule_switcher_station);
            scheduleListView.setAdapter(null);

            currentTypeOfSchedule = TYPE_STATION_TIME;
            if (stationTimeAdapter != null) {
                // Advancing the id drops a pending local-time answer that would otherwise replace
                // this list.
                getNextRequestId();
                initializeSchedule();
            } else {
                showLoadingimage();
                requestStationTimeSchedule(getNextRequestId());
            }

        }

    }

    /**
     * The helper is given handlerWrapper along with the callback; each callback acts only if
     * requestCode is still the current id, so an answer arriving after a switch to local time is
     * ignored.
     */
    private void requestStationTimeSchedule(final int requestCode) {
        mirabexHttpUtils.getSchedule(url,handlerWrapper, new DataCallback<Schedule>() {

            @Override
            public void onTimeout(SocketTimeoutException exception) {
	 		  	if (requestCode == getCurrentRequestId()) {
	               hideLoadingImage();
	                LogFactory.get().e(ScheduleActivity.class, "Timeout Exception");	
	 		  	}			
		    }

            @Override
            public void onReady(Schedule data) {
            	if (requestCode == getCurrentRequestId()) {
	                // generateAdapter stores the adapter by currentTypeOfSchedule; the id check
	                // means the type is still station time here, because every switch advances the
	                // id.
	                generateAdapter(data);
	                initializeSchedule();
	                hideLoadingImage();
            	}
            }

            @Override
            public void onError(Exception exception) {
            	if (requestCode == getCurrentRequestId()) {
	                hideLoadingImage();
	                LogFactory.get().e(ScheduleActivity.class, "OnError");	               
           	}
            }
        });
    }

    /**
     * Bridges the location result to the local-time request; requestCode is the id that was
     * current when the lookup started.
     */
    private class CustomLocationReceiver implements LocationReceiver {

        /**
         * Set on the first callback so a provider that reports more than once starts at most one
         * request.
         */
        public boolean received = false;

        public int requestCode;

        public CustomLocationReceiver(int requestCode) {
            this.requestCode = requestCode;
        }

        public void gotLocation(Location location, LocationPair locationPair) {

            if (!received) {
                received = true;

                // A switch back to station time since the lookup began has advanced the id, so the
                // location is dropped.
                if (requestCode == getCurrentRequestId()) {

                    // Empty coordinates are sent when no pair came with the location.
                    String longitude = "";

                    String latitude = "";

                    if (locationPair != null) {
                        longitude = locationPair.getLon();
                        latitude = locationPair.getLat();
                    }
                    
                    // A fresh id is taken for the HTTP request, so the lookup's own id becomes
                    // stale as soon as the request is issued.
                    requestScheduleForLocalTime(longitude, latitude, getNextRequestId());
                    

                }
            }
        }
    }


    /**
     * With a provider on, shows the spinner and starts a background lookup tied to requestCode.
     * With none, asks the user to open location settings, and every choice in that dialog returns
     * to station time, which works because currentTypeOfSchedule is still local time here.
     */
    private void showLocalTimeSchedule(final int requestCode) {

        if (locationProvider.isAnyLocationProviderEnabled()) {
            showLoadingimage();
            getLocation(new CustomLocationReceiver(requestCode));
        } else {
            AlertDialog.Builder builder = new AlertDialog.Builder(context);
            builder.setMessage(R.string.gps_disabled_all_providers);
            builder.setPositiveButton(R.string.gps_open_settings_button, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    // A false result means settings could not be opened, which gets its own
                    // message before the fallback to station time.
                    if (!locationProvider.launchGPSOptions()) {
                        DialogUtils.showMessageBox(ScheduleActivity.this, getString(R.string.gps_fail_to_open_settings));
                    }
                    showStationTimeSchedule();
                }
            }).setNegativeButton(R.string.no_button, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    showStationTimeSchedule();
                }
            }).setOnCancelListener(new DialogInterface.OnCancelListener() {

                @Override
                public void onCancel(DialogInterface dialog) {
                    showStationTimeSchedule();
                    dialog.dismiss();
                }
            }).create().show();
        }
    }

    private void showEnableGPSDialog() {

        // Taken before the dialog opens and passed on only when the user allows location use.
        final int requestId = getNextRequestId();

        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setMessage(R.string.use_your_current_location_message);
        builder.setPositiveButton(R.string.use_your_current_location_dont_allow_button,
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        // Each answer saves gps_enabled; when it is true the local button skips
                        // this dialog next time, while refusal or cancel stores false and the
                        // question appears again.
                        preferences.edit().putBoolean("gps_enabled", false).commit();
                        showStationTimeSchedule();
                    }
                }).setNegativeButton(R.string.use_your_current_location_ok_button,
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        preferences.edit().putBoolean("gps_enabled", true).commit();
                        showLocalTimeSchedule(requestId);
                    }
                }).setOnCancelListener(new DialogInterface.OnCancelListener() {

            @Override
            public void onCancel(DialogInterface dialog) {
                preferences.edit().putBoolean("gps_enabled", false).commit();
                showStationTimeSchedule();
                dialog.dismiss();
            }

        }).create().show();

    }

    @Override
    public void onBackPressed() {
        // Cleared before leaving so pending location work stops.
        currentTypeOfSchedule = null;
        super.onBackPressed();
    }

    /**
     * A null type falls through to the station adapter; either result may be null before its data
     * has loaded.
     */
    private ArrayAdapter<ScheduleItem> getAdapter() {
        if (currentTypeOfSchedule != null && currentTypeOfSchedule.equals(TYPE_LOCAL_TIME)) {
            return localTimeAdapter;
        } else {
            return stationTimeAdapter;
        }
    }

    /**
     * Posted through handlerWrapper so it can be called from network or location callbacks; the
     * adapter is chosen when the runnable runs, not when it is posted, and a null adapter leaves
     * the list empty.
     */
    private void initializeSchedule() {

        handlerWrapper.post(new Runnable() {

            public void run() {
                if (currentTypeOfSchedule != null && currentTypeOfSchedule.equals(TYPE_LOCAL_TIME)) {
                    scheduleListView.setAdapter(localTimeAdapter);
                } else {
                    scheduleListView.setAdapter(stationTimeAdapter);
                }
            }

        });
    }

    /**
     * Builds one flat row list for the seven days: a day header, a secondary header, then that
     * day's items or one placeholder row. For example a day with three shows gives five rows and
     * an empty day gives three, so the list has at least 21 rows. Expects getScheduleByDaysList()
     * to hold at least seven entries.
     */
    private void generateAdapter(Schedule data) {
        final List<ScheduleItem> listOfItems = new ArrayList<ScheduleItem>();

        for (int indexOfDay = 0; indexOfDay < 7; indexOfDay++) {

            ScheduleItem mainHeaderItem = new ScheduleItem();
            mainHeaderItem.setTypeOfView("header");
            mainHeaderItem.setDayOfWeek(ScheduleItem.DAYS_OF_WEEK[indexOfDay]);
            listOfItems.add(mainHeaderItem);

            ScheduleItem secondaryHeaderItem = new ScheduleItem();
            secondaryHeaderItem.setTypeOfView("secondary header");
            listOfItems.add(secondaryHeaderItem);

            if (data.getScheduleByDaysList()[indexOfDay].getScheduleItems().size() > 0) {
                listOfItems.addAll(data.getScheduleByDaysList()[indexOfDay].getScheduleItems());
            } else {
                // The placeholder keeps an empty day visible; its left text reads " - " because
                // both times are empty.
                ScheduleItem tempEmptyItem = new ScheduleItem();
                tempEmptyItem.setTypeOfView("item");
                tempEmptyItem.setStartTime("");
                tempEmptyItem.setEndTime("");
                tempEmptyItem.setShowName("No Schedule Available");
                listOfItems.add(tempEmptyItem);
            }
        }

        final LayoutInflater layoutInfalter = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        ArrayAdapter<ScheduleItem> adapter = new ArrayAdapter<ScheduleItem>(context, R.layout.schedule_list_item,
                listOfItems) {

            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                // Tags record which layout a recycled view holds: 0 item row, 1 secondary header,
                // 2 day header; -1 stands for a view with no tag, which forces inflation.
                Integer type = -1;
                if (convertView != null && convertView.getTag() != null) {
                    type = (Integer) convertView.getTag();
                }

                ScheduleItem currentItem = listOfItems.get(position);
                if (currentItem.getTypeOfView().equals("item")) {
                    // A recycled view is reused only when its tag matches this row's kind;
                    // otherwise a fresh view of the right layout is inflated.
                    if (convertView == null || type != 0) {
                        convertView = layoutInfalter.inflate(R.layout.schedule_list_item, null);
                    }

                    TextView leftTextView = (TextView) convertView.findViewById(R.id.item_text_left);
                    TextView rightTextView = (TextView) convertView.findViewById(R.id.item_text_right);

                    // For example start 10:00 and end 11:30 show as "10:00 - 11:30".
                    leftTextView.setText(currentItem.getStartTime() + " - " + currentItem.getEndTime());
                    rightTextView.setText(currentItem.getShowName());
                    convertView.setTag(0);

                } else if (currentItem.getTypeOfView().equals("secondary header")) {
                    if (convertView == null || type != 1) {
                        convertView = layoutInfalter.inflate(R.layout.schedule_secondary_header_item, null);
                    }
                    convertView.setTag(1);

                } else if (currentItem.getTypeOfView().equals("header")) {
                    if (convertView == null || type != 2) {
                        convertView = layoutInfalter.inflate(R.layout.schedule_header_item, null);
                    }
                    TextView textView = (TextView) convertView.findViewById(R.id.item_day_title);
                    // The day name stored on the header item is mapped to its localized text in
                    // daysOfWeek.
                    int dayIndex = dayToInt(currentItem.getDayOfWeek());
                    textView.setText(daysOfWeek[dayIndex]);
                    convertView.setTag(2);
                }

                return convertView;
            }
        };

        // The new adapter goes into the cache for the type in effect now, so callers build it
        // before the type can change.
        if (currentTypeOfSchedule != null && TYPE_LOCAL_TIME.equals(currentTypeOfSchedule)) {
            localTimeAdapter = adapter;
        } else {
            stationTimeAdapter = adapter;
        }

    }

    /**
     * Runs the provider lookup on a new thread. A null type means the screen was left and the
     * result is dropped; a null location posts a message and a return to station time, but only
     * while local time is still chosen; any other result is passed straight to the receiver from
     * the provider's callback.
     */
    private void getLocation(final LocationReceiver locationReceiver) {
        new Thread(new Runnable() {
            public void run() {
                locationProvider.getLocation(new LocationReceiver() {
                    public void gotLocation(final Location location, LocationPair locationPair) {

                        if (currentTypeOfSchedule != null) {
                            if (location == null) {
                                // get location error
                                handlerWrapper.post(new Runnable() {
                                    public void run() {
                                        if (currentTypeOfSchedule != null
                                                && TYPE_LOCAL_TIME.equals(currentTypeOfSchedule)) {
                                            DialogUtils.showMessageBox(ScheduleActivity.this,
                                                    getString(R.string.gps_get_location_problems));
                                            showStationTimeSchedule();
                                        }
                                    }
                                });
                            } else {
                                // The receiver is called only with a location; it requests the
                                // local schedule, with empty coordinates if the pair is null.
                                locationReceiver.gotLocation(location, locationPair);
                            }
                        }
                    }
                });
            }
        }).start();
    }


    private void showLoadingimage() {
        // Both this and hideLoadingImage post to handlerWrapper, so a show followed by a hide is
        // applied in that order.
        handlerWrapper.post(new Runnable() {

            public void run() {
                indicatorImageView.setBackgroundResource(R.drawable.activity_indicator_animation);
                indicatorImageView.setVisibility(View.VISIBLE);
                final AnimationDrawable indicatorAnimation = (AnimationDrawable) indicatorImageView.getBackground();
                // Starting is posted once more on the view, so it runs after the new background
                // and visibility are applied.
                indicatorImageView.post(new Runnable() {
                    public void run() {
                        indicatorAnimation.start();
                    }
                });
            }
        });
    }

    private void hideLoadingImage() {
        handlerWrapper.post(new Runnable() {

            public void run() {
                // The null check covers a view with no background; the animation is stopped before
                // the view is hidden.
                AnimationDrawable loadingImage = (AnimationDrawable) indicatorImageView.getBackground();
                if (loadingImage != null) {
                    loadingImage.stop();
                }
                indicatorImageView.setVisibility(View.GONE);
            }
        });
    }

    /**
     * Returns 0 for Monday through 6 for Sunday and -1 for any other string; the comparison is
     * exact and case-sensitive.
     */
    private int dayToInt(String day) {
        int res = -1;
        if (day.equals("Monday")) {
            res = 0;
        } else if (day.equals("Tuesday")) {
            res = 1;
        } else if (day.equals("Wednesday")) {
            res = 2;
        } else if (day.equals("Thursday")) {
            res = 3;
        } else if (day.equals("Friday")) {
            res = 4;
        } else if (day.equals("Saturday")) {
            res = 5;
        } else if (day.equals("Sunday")) {
            res = 6;
        }
        return res;
    }

    @Override
    protected void onDestroy() {
        // Cleared so a location result arriving after destruction is ignored.
        currentTypeOfSchedule = null;
        super.onDestroy();
    }
    

    private void requestScheduleForLocalTime(String longitude, String latitude, final int requestCode) {

        // Whole seconds since the epoch, for example 1234567 ms gives "1234".
        String localTimeStamp = Long.toString(System.currentTimeMillis() / 1000);
        
        mirabexHttpUtils.getLocalSchedule(url, longitude,latitude,localTimeStamp, handlerWrapper, new DataCallback<Schedule>() {

            @Override
            public void onTimeout(SocketTimeoutException exception) {
	 		  	if (requestCode == getCurrentRequestId()) {
	               hideLoadingImage();
	                LogFactory.get().e(ScheduleActivity.class, "Timeout Exception");	
	 		  	}			
		    }

            @Override
            public void onReady(final Schedule data) {
            	if (requestCode == getCurrentRequestId()) {
	                // Unlike the station request, the adapter is built inside a runnable posted
	                // through handlerWrapper.
	                handlerWrapper.post(new Runnable() {                	
	                    @Override
	                    public void run() {
	                    	generateAdapter(data);
	                        initializeSchedule();
	                        hideLoadingImage();
	                    }
	                });
            	}
            }

            @Override
            public void onError(Exception exception) {
           	 if (requestCode == getCurrentRequestId()) {
                    hideLoadingImage();
                    LogFactory.get().e(ScheduleActivity.class, "OnError");
        					
                	}
            }
        });
    }

 
}
