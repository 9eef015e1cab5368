package com.mirabex.tunekast3.activities;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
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

import com.admarvel.android.ads.AdMarvelView;
import com.mirabex.tunekast3.R;
import com.mirabex.tunekast3.activities.utils.SliderOrCurrentMasterBroadcastReceiver;
import com.mirabex.tunekast3.activities.utils.TimerViewSetup;
import com.mirabex.tunekast3.controllers.ObjectManagerHelper;
import com.mirabex.tunekast3.controllers.TickerController;
import com.mirabex.tunekast3.models.AdRequestProperties;
import com.mirabex.tunekast3.models.AlarmSetup;
import com.mirabex.tunekast3.models.MenuItem;
import com.mirabex.tunekast3.models.NavigationControl;
import com.mirabex.tunekast3.models.PageMaster;
import com.mirabex.tunekast3.models.StationProfile;
import com.mirabex.tunekast3.models.Ticker;
import com.mirabex.tunekast3.utils.DataCallback;
import com.mirabex.tunekast3.utils.HandlerWrapper;
import com.mirabex.tunekast3.utils.JSONSharedPreferencesStorage;
import com.mirabex.tunekast3.utils.StationLoaderHelper;
import com.mirabex.tunekast3.utils.StorageDAO;
import com.mirabex.tunekast3.utils.TunekastReceiver;
import com.mirabex.tunekast3.utils.ads.AdMarvelFactory;
import com.mirabex.tunekast3.verticalui.ChangeMultistationHelper;
import com.mirabex.tunekast3.verticalui.VerticalUiController;
import com.axhive.logging.LogFactory;
import com.google.inject.Inject;

import java.net.SocketTimeoutException;
import java.util.ArrayList;

import roboguice.inject.InjectView;

/**
 * The station's main screen: the vertical list of its content, the ticker, the radio player, the
 * alarm and sleep timer strip and the banner. It hosts car mode and sharing, and opens the main
 * menu.
 */
public class MainActivity extends BaseAdActivityGroup {

    public static boolean mainActivityRunning = false;

    private static final String ACTION_MENU_ITEM_CLICKED = "com.mirabex.WDTKAM.menuItemClicked";
    private static final String EXTRA_MENU_ITEM = "com.mirabex.WDTKAM.menuItemExtras";
    private static final String ACTION_CAR_MODE_CLOSED = "com.mirabex.WDTKAM.actionCarModeClosed";
    private static final String ACTION_SLIDER_OR_CURRENT_MASTER_CLICKED = "com.mirabex.WDTKAM.sliderOrCurrentMasterItemClicked";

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

    @InjectView(R.id.main_timer_layout)
    public View timerLayout;

    @InjectView(R.id.main_timer_label)
    public TextView timerTextLabel;

    @InjectView(R.id.main_timer_timer)
    public TextView timerTextTimer;

    @InjectView(R.id.main_timer_hint)
    public TextView timerTextHit;

    @Inject
    private ChangeMultistationHelper changeMultistationHelper;

    @Inject
    private VerticalUiController verticalUiController;

    private StationProfile stationProfile;
    private AlarmSetup alarmSetup;
    private TickerController tickerController;
    private SliderOrCurrentMasterBroadcastReceiver sliderReceiver;

    private TunekastReceiver menuReceiver = new TunekastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (ACTION_CAR_MODE_CLOSED.equals(intent.getAction())) {
                // Car mode may have started or stopped the radio.
                audioUiController.updateViewAfterRecume();
            } else if ("Open menu".equals(intent.getStringExtra(EXTRA_MENU_ITEM))) {
                showMenu();
            } else {
                LogFactory.get().i(MainActivity.class, "Menu action not handled yet: "
                        + intent.getStringExtra(EXTRA_MENU_ITEM));
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        stationProfile = (StationProfile) storageDAO.restoreDataFromTempWithParam(StationProfile.class,
                StationLoaderHelper.getLastStationProfileKey(this), false);
        PageMaster pageMaster = (PageMaster) storageDAO.restoreData(PageMaster.class);
        alarmSetup = (AlarmSetup) storageDAO.restoreData(AlarmSetup.class);

        makeTransparentListOnMotorola(listView);

        changeMultistationHelper.setStationProfile(stationProfile);
        changeMultistationHelper.setBeforeLoadigFinish(new Runnable() {
            @Override
            public void run() {
                // The new station gets a new main screen; its list is built again from scratch.
                verticalUiController.dispose();
                startActivity(new Intent(MainActivity.this, MainActivity.class));
                finish();
            }
        });

        ObjectManagerHelper.Builder.create(this, objectManager, 1)
                .setStorageDAO(storageDAO)
                .setStationProfile(stationProfile)
                .setListView(listView)
                .setPageMaster(pageMaster)
                .setHandlerWrapper(handlerWrapper)
                .setChangeMultistationHelper(changeMultistationHelper)
                .setRssHeadlines(stationProfile.getRssHeadlines())
                .prepareAll();

        audioUiController.addRadioPlayerView(playerLayout, rootLayout);

        sliderReceiver = new SliderOrCurrentMasterBroadcastReceiver(this);
        sliderReceiver.registerReceiver(this, new IntentFilter(ACTION_SLIDER_OR_CURRENT_MASTER_CLICKED));
        IntentFilter menuFilter = new IntentFilter(ACTION_MENU_ITEM_CLICKED);
        menuFilter.addAction(ACTION_CAR_MODE_CLOSED);
        menuReceiver.registerReceiver(this, menuFilter);

        startTicker();
        initializeAdBanner();
    }

    /**
     * The ticker takes its height from its parent, so it is built once the layout is measured.
     */
    private void startTicker() {
        if (TextUtils.isEmpty(stationProfile.getRssUrl())) {
            tickerLayout.setVisibility(View.GONE);
            return;
        }
        tickerLayout.post(new Runnable() {
            @Override
            public void run() {
                tickerController = new TickerController(MainActivity.this, handlerWrapper, tickerLayout,
                        mirabexHttpUtils, stationProfile, new StationLoaderHelper.LoadCompleteListener() {
                            @Override
                            public void onComplete(Object data) {
                                tickerController.setTickerAndReset((Ticker) data);
                            }
                        });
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
     * The station's navigation menu; opening its screens comes with the menu controller.
     */
    private void showMenu() {
        NavigationControl navigationControl = (NavigationControl) storageDAO.restoreData(NavigationControl.class);
        final ArrayList<MenuItem> items = new ArrayList<MenuItem>();
        if (navigationControl != null && navigationControl.getMenuItems() != null) {
            for (MenuItem item : navigationControl.getMenuItems()) {
                if (!"ad".equals(item.getName()) && !"empty".equals(item.getName())) {
                    items.add(item);
                }
            }
        }
        String[] names = new String[items.size()];
        for (int i = 0; i < names.length; i++) {
            names[i] = items.get(i).getName();
        }
        new AlertDialog.Builder(this).setTitle(R.string.main_menu_title)
                .setItems(names, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        LogFactory.get().i(MainActivity.class, "Menu item chosen: " + items.get(which).toSimpleString());
                    }
                }).show();
    }

    @Override
    protected void onResume() {
        super.onResume();
        mainActivityRunning = true;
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
        sliderReceiver.unregisterReceiver(this);
        menuReceiver.unregisterReceiver(this);
        if (tickerController != null) {
            tickerController.dispose();
        }
        audioUiController.removeRadioPlayerView(playerLayout);
        if (verticalUiController.getMainActivity() == this) {
            verticalUiController.dispose();
        }
        super.onDestroy();
    }

    @Override
    protected AdRequestProperties createAdBannerProperties() {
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
        return (int) uiCalculations.scaledWidth(NOW_PLAYING_DESIGN_HEIGHT);
    }

    /**
     * The current master block is square, and its picture fills it under the text rows.
     */
    public int getResultCurrentMasterImageHeight() {
        return uiCalculations.getScreenWidth();
    }
}
