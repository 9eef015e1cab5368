/*
 * Builds the station's main screen from data restored through storageDAO (the last station
 * profile, the page master and the alarm setup) and hands the list, player and ticker to their
 * controllers. Menu taps and the end of car mode arrive as broadcasts to menuReceiver.
 * openMenuItem finds the tapped item in the stored navigation control and routes it by view type
 * to a screen, the station picker or a slider broadcast. Changing station runs through a list
 * download, SelectStationActivity and ChangeMultistationHelper, which replaces this activity with
 * a new one. Several getters and the timer views are public, and the activity itself is passed to
 * TimerViewSetup and the slider receiver.
 */
package com.mirabex.tunekast3.activities;

import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.ViewSwitcher;

import com.admarvel.android.ads.AdMarvelView;
import com.mirabex.tunekast3.R;
import com.mirabex.tunekast3.activities.utils.SliderOrCurrentMasterBroadcastReceiver;
import com.mirabex.tunekast3.activities.utils.TimerViewSetup;
import com.mirabex.tunekast3.controllers.MainMenuFactory;
import com.mirabex.tunekast3.controllers.ObjectManager;
import com.mirabex.tunekast3.controllers.ObjectManagerHelper;
import com.mirabex.tunekast3.controllers.TickerController;
import com.mirabex.tunekast3.controllers.ViewSwitchController;
import com.mirabex.tunekast3.models.AdRequestProperties;
import com.mirabex.tunekast3.models.AlarmSetup;
import com.mirabex.tunekast3.models.MenuItem;
import com.mirabex.tunekast3.models.MultistationMaster;
import com.mirabex.tunekast3.models.NavigationControl;
import com.mirabex.tunekast3.models.PageMaster;
import com.mirabex.tunekast3.models.StationProfile;
import com.mirabex.tunekast3.models.Ticker;
import com.mirabex.tunekast3.polling.NavigationUIAdapter;
import com.mirabex.tunekast3.utils.DataCallback;
import com.mirabex.tunekast3.utils.HandlerWrapper;
import com.mirabex.tunekast3.utils.JSONSharedPreferencesStorage;
import com.mirabex.tunekast3.utils.MirabexAppUtils;
import com.mirabex.tunekast3.utils.SelectMultistationParameters;
import com.mirabex.tunekast3.utils.StationLoaderHelper;
import com.mirabex.tunekast3.utils.StorageDAO;
import com.mirabex.tunekast3.utils.TunekastReceiver;
import com.mirabex.tunekast3.utils.ads.AdMarvelFactory;
import com.mirabex.tunekast3.utils.atlas.MenuAtlasCache;
import com.mirabex.tunekast3.utils.calculations.MainMenuCalculations;
import com.mirabex.tunekast3.verticalui.ChangeMultistationHelper;
import com.mirabex.tunekast3.verticalui.VerticalUiController;
import com.axhive.logging.LogFactory;
import com.google.inject.Inject;

import java.net.SocketTimeoutException;

import roboguice.inject.InjectView;

/**
 * The station's main screen: the vertical list of its content, the ticker, the radio player, the
 * alarm and sleep timer strip and the banner. It hosts car mode and sharing, and opens the main
 * menu.
 */
public class MainActivity extends BaseAdActivityGroup {

    /**
     * Set true in onResume and false only in onDestroy, so it stays true while the screen is
     * paused; being static, one flag covers every instance.
     */
    public static boolean mainActivityRunning = false;

    /**
     * Broadcast actions and the extra used between the menu, car mode, the slider and this screen.
     * ACTION_SLIDER_OR_CURRENT_MASTER_CLICKED is both sent by openMenuItem and received by
     * sliderReceiver.
     */
    private static final String ACTION_MENU_ITEM_CLICKED = "com.mirabex.WDTKAM.menuItemClicked";
    private static final String EXTRA_MENU_ITEM = "com.mirabex.WDTKAM.menuItemExtras";
    private static final String ACTION_CAR_MODE_CLOSED = "com.mirabex.WDTKAM.actionCarModeClosed";
    private static final String ACTION_SLIDER_OR_CURRENT_MASTER_CLICKED = "com.mirabex.WDTKAM.sliderOrCurrentMasterItemClicked";
    /**
     * Request code matched in onActivityResult to recognise the station picker's answer.
     */
    private static final int REQUEST_SELECT_STATION = 1;

    /**
     * Height, in design units, of each text row laid over the current master's picture.
     */
    private static final float NOW_PLAYING_DESIGN_HEIGHT = 24;

    @InjectView(R.id.main_root)
    private ViewGroup rootLayout;

    @InjectView(R.id.main_list)
    private ListView listView;

    @InjectView(R.id.main_player)
    private ViewGroup playerLayout;

    @InjectView(R.id.main_ticker_layout)
    private ViewGroup tickerLayout;

    @InjectView(R.id.admarvel_container)
    private RelativeLayout adMarvelContainer;

    @InjectView(R.id.admarvel_view)
    private AdMarvelView adMarvelView;

    /**
     * Public, unlike the other views; onResume posts TimerViewSetup, which is given this activity,
     * only while timerLayout is not visible.
     */
    @InjectView(R.id.main_timer_layout)
    public View timerLayout;

    @InjectView(R.id.main_timer_label)
    public TextView timerTextLabel;

    @InjectView(R.id.main_timer_timer)
    public TextView timerTextTimer;

    @InjectView(R.id.main_timer_hint)
    public TextView timerTextHit;

    @InjectView(R.id.main_menu_layout)
    private View menuLayout;

    @InjectView(R.id.main_menu_switcher)
    private ViewSwitcher menuSwitcher;

    @InjectView(R.id.main_menu_close)
    private View menuCloseButton;

    @Inject
    private NavigationUIAdapter navigationUIAdapter;

    @Inject
    private MenuAtlasCache menuAtlasCache;

    /**
     * Created in onCreate for the menu switcher's id and filled from uiCalculations before the
     * menu can first be shown.
     */
    private MainMenuCalculations mainMenuCalculations;

    @Inject
    private ChangeMultistationHelper changeMultistationHelper;

    @Inject
    private VerticalUiController verticalUiController;

    private StationProfile stationProfile;
    /**
     * Restored in onCreate and again on each onResume, so getAlarmSetup reflects changes made on
     * the alarm screen.
     */
    private AlarmSetup alarmSetup;
    /**
     * Stays null until the ticker layout's posted runnable runs, and always null when the station
     * has no rss url.
     */
    private TickerController tickerController;
    private SliderOrCurrentMasterBroadcastReceiver sliderReceiver;

    private TunekastReceiver menuReceiver = new TunekastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // The car mode action is checked first. For menu clicks the extra holds the item's
            // name, and the name "Open menu" toggles the menu instead of opening an item.
            if (ACTION_CAR_MODE_CLOSED.equals(intent.getAction())) {
                // Car mode may have started or stopped the radio.
                audioUiController.updateViewAfterRecume();
            } else if ("Open menu".equals(intent.getStringExtra(EXTRA_MENU_ITEM))) {
                showMenu();
            } else {
                openMenuItem(intent.getStringExtra(EXTRA_MENU_ITEM));
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Stored per station under the last loaded station's key. It is used below without a null
        // check, so it must be stored before this screen starts.
        stationProfile = (StationProfile) storageDAO.restoreDataFromTempWithParam(StationProfile.class,
                StationLoaderHelper.getLastStationProfileKey(this), false);
        PageMaster pageMaster = (PageMaster) storageDAO.restoreData(PageMaster.class);
        alarmSetup = (AlarmSetup) storageDAO.restoreData(AlarmSetup.class);

        makeTransparentListOnMotorola(listView);

        changeMultistationHelper.setStationProfile(stationProfile);
        // Called by the helper while a station change is loading; finishing here means the old
        // screen never outlives the switch.
        changeMultistationHelper.setBeforeLoadigFinish(new Runnable() {
            @Override
            public void run() {
                // The new station gets a new main screen; its list is built again from scratch.
                verticalUiController.dispose();
                startActivity(new Intent(MainActivity.this, MainActivity.class));
                finish();
            }
        });

        // Passes the restored data, the list and the helpers to the object manager for the
        // MAIN_ACTIVITY setup in one builder chain; prepareAll comes last, after every input is
        // set.
        ObjectManagerHelper.Builder.create(this, objectManagerHelper, ObjectManager.Initializer.MAIN_ACTIVITY)
                .setStorageDAO(storageDAO)
                .setStationProfile(stationProfile)
                .setListView(listView)
                .setPageMaster(pageMaster)
                .setHandlerWrapper(handlerWrapper)
                .setChangeMultistationHelper(changeMultistationHelper)
                .setRssHeadlines(stationProfile.getRssHeadlines())
                .prepareAll();

        audioUiController.addRadioPlayerView(playerLayout, rootLayout);

        // Both receivers are registered here and unregistered in onDestroy; the slider receiver
        // also gets the broadcasts that openMenuItem sends for unhandled view types.
        sliderReceiver = new SliderOrCurrentMasterBroadcastReceiver(this);
        sliderReceiver.registerReceiver(this, new IntentFilter(ACTION_SLIDER_OR_CURRENT_MASTER_CLICKED));
        IntentFilter menuFilter = new IntentFilter(ACTION_MENU_ITEM_CLICKED);
        menuFilter.addAction(ACTION_CAR_MODE_CLOSED);
        menuReceiver.registerReceiver(this, menuFilter);

        mainMenuCalculations = new MainMenuCalculations(R.id.main_menu_switcher);
        mainMenuCalculations.cahceCaculation(uiCalculations);
        menuCloseButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                menuLayout.setVisibility(View.GONE);
            }
        });
        // The alarm and sleep timer strip leads to their settings, as its hint says.
        timerLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                openScreen(AlarmActivity.class, new Intent());
            }
        });

        // The ticker and the banner start last, after the views, the player and the receivers
        // exist.
        startTicker();
        initializeAdBanner();
    }

    /**
     * The ticker takes its height from its parent, so it is built once the layout is measured.
     */
    private void startTicker() {
        // With no rss url the ticker row is hidden and no request is made.
        if (TextUtils.isEmpty(stationProfile.getRssUrl())) {
            tickerLayout.setVisibility(View.GONE);
            return;
        }
        tickerLayout.post(new Runnable() {
            @Override
            public void run() {
                // The controller exists before the request, so onReady and the reload listener can
                // use it; the listener swaps in fresh data with setTickerAndReset.
                tickerController = new TickerController(MainActivity.this, handlerWrapper, tickerLayout,
                        mirabexHttpUtils, stationProfile, new StationLoaderHelper.LoadCompleteListener() {
                            @Override
                            public void onComplete(Object data) {
                                tickerController.setTickerAndReset((Ticker) data);
                            }
                        });
                // The first load fills the ticker; a null result, a timeout or an error leaves it
                // empty and is only logged.
                mirabexHttpUtils.getTicker(stationProfile.getRssUrl(), handlerWrapper, new DataCallback<Ticker>() {
                    @Override
                    public void onReady(Ticker data) {
                        if (data != null) {
                            tickerController.initialize(data);
                        }
                    }

                    @Override
                    public void onTimeout(SocketTimeoutException exception) {
                        LogFactory.get().e(MainActivity.class, "Can't load ticker, timeout", exception);
                    }

                    @Override
                    public void onError(Exception exception) {
                        LogFactory.get().e(MainActivity.class, "Can't load ticker", exception);
                    }
                }, stationProfile.getRssHeadlines());
            }
        });
    }

    /**
     * Shows the navigation control's items in the menu switcher, or hides the menu when it shows.
     */
    private void showMenu() {
        NavigationControl navigationControl = (NavigationControl) storageDAO.restoreData(NavigationControl.class);
        // A missing navigation control also just hides the menu, so the toggle never shows an
        // empty one.
        if (menuLayout.getVisibility() == View.VISIBLE || navigationControl == null) {
            menuLayout.setVisibility(View.GONE);
            return;
        }
        // A new first controller and factory are built every time the menu opens, so it reflects
        // the navigation control stored at that moment.
        navigationUIAdapter.setMenuViewSwitcher(menuSwitcher);
        navigationUIAdapter.setFirstMenuController(new ViewSwitchController(this, menuSwitcher, handlerWrapper, null,
                new MainMenuFactory(this, navigationControl, menuAtlasCache, mainMenuCalculations), false));
        // The layout turns visible only in the callback, after updateUI has filled the switcher.
        navigationUIAdapter.updateUI(navigationControl, new Runnable() {
            @Override
            public void run() {
                menuLayout.setVisibility(View.VISIBLE);
            }
        });
    }

    /**
     * Opens the screen of the menu item with this name by its view type, with the item's next
     * screen url and title; web pages and song info open as the slider's items of that type do.
     */
    private void openMenuItem(String name) {
        // The menu closes before anything else, even when no item matches.
        menuLayout.setVisibility(View.GONE);
        MenuItem item = null;
        NavigationControl navigationControl = (NavigationControl) storageDAO.restoreData(NavigationControl.class);
        if (navigationControl != null) {
            // Names must match exactly; if names repeat, the last matching item wins because the
            // loop does not stop.
            for (MenuItem each : navigationControl.getMenuItemsWithoutAd()) {
                if (each.getName().equals(name)) {
                    item = each;
                }
            }
        }
        String viewType = item == null ? null : item.getViewType();
        // Sharing is chosen by the name "Share" or the view type "share" and works even without a
        // stored item; the station name is sent as the track name as well.
        if ("Share".equals(name) || "share".equals(viewType)) {
            Intent intent = new Intent(this, ShareCodeActivity.class);
            intent.putExtra(ShareCodeActivity.STATION_NAME_PARAMETER, stationProfile.getDisplayStationName());
            intent.putExtra(ShareCodeActivity.TRACK_NAME_PARAMETER, stationProfile.getDisplayStationName());
            intent.putExtra(ShareCodeActivity.URL_FOR_SHARE, stationProfile.getAppSharingUrl());
            intent.putExtra(ShareCodeActivity.LOGO_URL, stationProfile.getLogoUrl());
            launchSingleActivity(ShareCodeActivity.class.getName(), intent);
            return;
        }
        if (item == null) {
            LogFactory.get().w(MainActivity.class, "No menu item " + name);
            return;
        }
        String stationName = stationProfile.getDisplayStationName();
        // Every screen below gets the item's next screen url and title; some also get the url
        // again under their own key, together with the station name.
        Intent intent = new Intent();
        intent.putExtra(MenuItem.NXT_SCRN_URL, item.getNextScreenUrl());
        intent.putExtra(MenuItem.NXT_SCRN_TITLE, item.getNextScreenTitle());
        if ("alarm".equals(viewType)) {
            openScreen(AlarmActivity.class, intent);
        } else if ("schedule".equals(viewType)) {
            openScreen(ScheduleActivity.class, intent);
        } else if ("voice_recorder".equals(viewType)) {
            intent.putExtra("share_name", stationName);
            openScreen(AudioRecorderActivity.class, intent);
        } else if ("sms".equals(viewType)) {
            intent.putExtra(SmsStationActivity.CONTENT_URL_PARAMETER, item.getNextScreenUrl());
            intent.putExtra(SmsStationActivity.STATION_NAME_PARAMETER, stationName);
            openScreen(SmsStationActivity.class, intent);
        } else if ("text_station".equals(viewType)) {
            intent.putExtra(TextStationActivity.CONTENT_URL_PARAMETER, item.getNextScreenUrl());
            intent.putExtra(TextStationActivity.STATION_NAME_PARAMETER, stationName);
            openScreen(TextStationActivity.class, intent);
        } else if ("car_mode".equals(viewType)) {
            // When car mode closes, menuReceiver refreshes the player on ACTION_CAR_MODE_CLOSED.
            intent.setClass(this, CarActivity.class);
            intent.putExtra("ScreenWidth", uiCalculations.getScreenWidth());
            launchSingleActivity(CarActivity.class.getName(), intent);
        } else if ("select_station".equals(viewType)) {
            selectStation(item.getNextScreenUrl(), item.getNextScreenTitle());
        } else {
            // Any other view type, a null one included, goes out as the slider broadcast with the
            // url and with the title as line2.
            Intent action = new Intent(ACTION_SLIDER_OR_CURRENT_MASTER_CLICKED);
            action.putExtra("action_type", viewType);
            action.putExtra("action_url", item.getNextScreenUrl());
            action.putExtra("line2", item.getNextScreenTitle());
            sendBroadcast(action);
        }
    }

    private void openScreen(Class<?> screen, Intent intent) {
        intent.setClass(this, screen);
        // Restricts the intent to this app's package before MirabexAppUtils.openActivity starts
        // it.
        intent.setPackage(getPackageName());
        MirabexAppUtils.openActivity(this, screen, intent);
    }

    /**
     * Loads the station list and lets the user pick one; ChangeMultistationHelper finds the
     * chosen station in the stored list.
     */
    private void selectStation(String url, final String title) {
        mirabexHttpUtils.getMultistations(url, handlerWrapper, new DataCallback<MultistationMaster>() {
            @Override
            public void onReady(MultistationMaster data) {
                // An empty or missing list is logged and the picker does not open.
                if (data == null || data.getSize() == 0) {
                    LogFactory.get().e(MainActivity.class, "Station list is empty");
                    return;
                }
                // Stored before the picker opens, because the helper later looks up the chosen
                // station in this stored copy.
                storageDAO.backupData(MultistationMaster.class, data);
                Intent intent = new Intent(MainActivity.this, SelectStationActivity.class);
                intent.putExtra(SelectMultistationParameters.class.getSimpleName(),
                        new SelectMultistationParameters(data.getStations()));
                intent.putExtra("name", title);
                startActivityForResult(intent, REQUEST_SELECT_STATION);
            }

            @Override
            public void onTimeout(SocketTimeoutException exception) {
                LogFactory.get().e(MainActivity.class, "Can't load station list, timeout", exception);
            }

            @Override
            public void onError(Exception exception) {
                LogFactory.get().e(MainActivity.class, "Can't load station list", exception);
            }
        });
    }

    /**
     * SelectStationActivity answers with the station id as result code and the action "select".
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Other request codes, a result without data or any action but "select" are ignored;
        // resultCode is the station id, so 42 switches to station 42.
        if (requestCode == REQUEST_SELECT_STATION && data != null && "select".equals(data.getAction())) {
            changeMultistationHelper.ChangeStationTo(this, handlerWrapper, resultCode);
        }
    }

    /**
     * Back closes the menu first.
     */
    @Override
    protected boolean onExiting() {
        // Returns false while the menu is open so this back press only closes it; otherwise the
        // base class decides.
        if (menuLayout.getVisibility() == View.VISIBLE) {
            menuLayout.setVisibility(View.GONE);
            return false;
        }
        return super.onExiting();
    }

    @Override
    protected void onResume() {
        super.onResume();
        mainActivityRunning = true;
        // Refreshes the player, which car mode or other screens may have started or stopped while
        // this one was away.
        audioUiController.updateViewAfterRecume();
        verticalUiController.onResume(this);
        // The alarm screen may have changed the setup; a stopped countdown is started again.
        alarmSetup = (AlarmSetup) storageDAO.restoreData(AlarmSetup.class);
        if (timerLayout.getVisibility() != View.VISIBLE) {
            handlerWrapper.post(new TimerViewSetup(this));
        }
    }

    @Override
    protected void onPause() {
        verticalUiController.onPause(this);
        super.onPause();
    }

    @Override
    protected void onDestroy() {
        mainActivityRunning = false;
        // Undoes what onCreate registered; the ticker is disposed only if its posted runnable
        // created it.
        sliderReceiver.unregisterReceiver(this);
        menuReceiver.unregisterReceiver(this);
        if (tickerController != null) {
            tickerController.dispose();
        }
        audioUiController.removeRadioPlayerView(playerLayout);
        // Disposes the list controller only while its main activity is this one, so a controller
        // now held by another MainActivity is left alone.
        if (verticalUiController.getMainActivity() == this) {
            verticalUiController.dispose();
        }
        super.onDestroy();
    }

    @Override
    protected AdRequestProperties createAdBannerProperties() {
        // Banner properties are read from shared preferences under a fixed key and parsed from
        // JSON into AdRequestProperties.
        return (AdRequestProperties) JSONSharedPreferencesStorage.get("SHARED_PAGE_MASTER_AD_PROPERTIES",
                AdRequestProperties.class, preferences);
    }

    @Override
    protected ViewGroup getAdBannerContainer() {
        return adMarvelContainer;
    }

    @Override
    protected AdMarvelView getAdMarvelView() {
        return adMarvelView;
    }

    @Override
    protected int getExtendedActivityLayoutId() {
        // The base class builds this layout and places the screen's content in main_content_frame,
        // filling it in both directions.
        return R.layout.main;
    }

    @Override
    protected int getContentViewId() {
        return R.id.main_content_frame;
    }

    @Override
    protected ViewGroup.LayoutParams getContentViewLayoutParams() {
        return new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
    }

    public HandlerWrapper getHandler() {
        return handlerWrapper;
    }

    public AlarmSetup getAlarmSetup() {
        return alarmSetup;
    }

    public StorageDAO getStorageDAO() {
        return storageDAO;
    }

    public StationProfile getStationProfile() {
        return stationProfile;
    }

    public AdMarvelFactory getAdMarvelFactory() {
        return adMarvelFactory;
    }

    /**
     * Each of the current master's two text rows.
     */
    public int getResultNowPlayingHeight() {
        // Converted from design units to pixels in proportion to the screen width, so the rows
        // keep the same share of the width on any screen.
        return (int) uiCalculations.scaledWidth(NOW_PLAYING_DESIGN_HEIGHT);
    }

    /**
     * The current master block is square, and its picture fills it under the text rows.
     */
    public int getResultCurrentMasterImageHeight() {
        // A square block, so its height equals the screen width in pixels.
        return uiCalculations.getScreenWidth();
    }
}
