/*
 * Switches the app to another station of a multistation setup, doing the work on a new background
 * thread. doChangeStationTo resets the per-change flags, builds a HandlerWrapper on the main
 * looper, runs the optional beforeStartLoading hook, restores the MultistationMaster from storage
 * and looks up the target station by id. It then shows a progress dialog and hands loading to a
 * StationLoaderHelper wired with the injected services and chained callbacks. When the loader
 * fires its open-main-activity callback, runMainActivity disposes the audio UI, hides the dialog,
 * posts beforeLoadigFinish and then marks the change complete, which also makes closableEntity
 * report closed.
 */
package com.mirabex.tunekast3.verticalui;

import android.app.ProgressDialog;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.view.Gravity;
import android.widget.TextView;
import android.widget.Toast;

import com.mirabex.tunekast3.R;
import com.mirabex.tunekast3.controllers.AudioUiController;
import com.mirabex.tunekast3.models.MultistationItem;
import com.mirabex.tunekast3.models.MultistationMaster;
import com.mirabex.tunekast3.models.StationProfile;
import com.mirabex.tunekast3.modules.AdIdProviderHelper;
import com.mirabex.tunekast3.modules.OmnitureHelper;
import com.mirabex.tunekast3.utils.MirabexHttpUtils;
import com.mirabex.tunekast3.utils.ClosableEntity;
import com.mirabex.tunekast3.utils.Config;
import com.mirabex.tunekast3.utils.DialogUtils;
import com.mirabex.tunekast3.utils.HandlerWrapper;
import com.mirabex.tunekast3.utils.StationLoaderHelper;
import com.mirabex.tunekast3.utils.StorageDAO;
import com.mirabex.tunekast3.utils.ads.AdSyncController;
import com.mirabex.tunekast3.utils.ads.InterstitialController;
import com.axhive.cache.atlas.ImageDecoder;
import com.axhive.cache.atlas.ImageLoader;
import com.axhive.logging.LogFactory;
import com.google.inject.Inject;

import java.util.concurrent.Executors;

public class ChangeMultistationHelper {

	@Inject
	private Config config;
	@Inject
	private MirabexHttpUtils mirabexHttpUtils;
	@Inject
	private AudioUiController audioUiController;
	@Inject
	private ImageLoader imageLoader;
	@Inject
	private ImageDecoder imageDecoder;
	@Inject
	private Context context;
	@Inject
	private InterstitialController interstitialController;
	@Inject
	private AdSyncController adSyncController;
	@Inject
	private StorageDAO storageDAO;
	@Inject
	private OmnitureHelper omnitureHelper;
	@Inject
	private AdIdProviderHelper adIdProviderHelper;
	
	/**
	 * Only touched from runnables posted to the main looper; ShowProgressDialog dismisses any
	 * earlier dialog first, so at most one is held here.
	 */
	private ProgressDialog progressDialog;
	/**
	 * Rebuilt on every change in doChangeStationTo; runMainActivity and showErrorDialog post
	 * through it, so they require a change to have started on this helper first.
	 */
	private HandlerWrapper handlerWrapper;

	private StationProfile stationProfile;

	/**
	 * Reports closed exactly while isComplete is true; the same instance goes to each
	 * HandlerWrapper and StationLoaderHelper built here, so they share this change's completion
	 * state.
	 */
	private ClosableEntity closableEntity = new ClosableEntity() {
		@Override
		public boolean isClosed() {
			if (isComplete) {
				return true;
			}
			return false;
		}
	};
	/**
	 * Lets runMainActivity act once per change; reset at the start of each change.
	 */
	private boolean isMainActivityCalled = false;
	private Runnable beforeLoadigFinish = null;
	private Runnable beforeStartLoading = null;
	/**
	 * Set true only by changeComplete, which is posted only when beforeLoadigFinish is non-null;
	 * without that hook it stays false for the change.
	 */
	private boolean isComplete = false;			// Is complete initialization
	
	public void setStationProfile(StationProfile stationProfile) {
		this.stationProfile = stationProfile;
	}

	/**
	 * Change multistation to some other
	 */	
	public void ChangeStationTo(final Context appContext, HandlerWrapper handlerWrapper, final int stationId) {
		// The handlerWrapper argument is not used; doChangeStationTo creates its own on the new
		// thread.
		Thread thread = new Thread(new Runnable() {
			@Override
			public void run() {
				doChangeStationTo(appContext, stationId);
			}
		});
		thread.start();
	}
	
	private void doChangeStationTo(Context appContext, final int stationId) {
		// Reset both flags so a repeated change on the same helper starts with closableEntity open
		// and permits one more main-activity call.
		isComplete = false;
		isMainActivityCalled = false;
		// Bound to the main looper so dialogs posted from this background thread are created on
		// the UI thread.
		handlerWrapper = new HandlerWrapper(appContext, new Handler(Looper.getMainLooper()), closableEntity);
		if (beforeStartLoading != null) {
			beforeStartLoading.run();
		}
		// A null restore means no multistation list is stored, which leads to the error branch at
		// the end.
		MultistationMaster multistation = (MultistationMaster) storageDAO.restoreData(MultistationMaster.class);
		if (multistation != null) {
			MultistationItem nextStation = multistation.getStationByStationId(stationId);
			if (nextStation != null) {
				final String nextStationDisplayName = nextStation.getDisplayStationName();
				// ProgressDialog must be created on the UI thread, hence the post instead of a
				// direct call.
				handlerWrapper.post(new Runnable() {
					@Override
					public void run() {
						ShowProgressDialog(nextStationDisplayName);
					}
				});
				final StationLoaderHelper loaderHelper = new StationLoaderHelper(appContext, closableEntity);
				loaderHelper.setStationProfile(stationProfile);
				loaderHelper.setMirabexHttpUtils(mirabexHttpUtils);
				loaderHelper.setImageLoader(imageLoader);
				loaderHelper.setImageDecoder(imageDecoder);
				loaderHelper.setConfig(config);
				loaderHelper.setContext(context);
				loaderHelper.setInterstitialController(interstitialController);
				loaderHelper.setAdSyncController(adSyncController);
				loaderHelper.setAdIdProviderHelper(adIdProviderHelper);
				loaderHelper.setStorageDAO(storageDAO);
				loaderHelper.setOmnitureHelper(omnitureHelper);
				// A new pool of four threads is created for each change and given to the loader.
				loaderHelper.setExecutor(Executors.newFixedThreadPool(4));
				loaderHelper.setMultistationMaster(multistation);
				
				/**
				 * We need multistation - so action after load station profile
				 * is  "continueStartMultistation.run()"
				 */
				loaderHelper.setContinueStartMultistation(new Runnable() {
					@Override
					public void run() {
						loaderHelper.loadMultiStations();
					}
				});  
				
				// Resumes profile loading with whatever profile the loader currently holds, not
				// the one set on this helper.
				loaderHelper.setContinueStartMaster(new Runnable() {
					@Override
					public void run() {
						loaderHelper.continueLoadSelectedStationProfile(loaderHelper.getStationProfile());
					}
				});
				// Routed through runMainActivity so a duplicate callback from the loader is
				// ignored and logged.
				loaderHelper.setOpenMainActivity(new Runnable() {
					@Override
					public void run() {
						runMainActivity();
					}
				});
				loaderHelper.setOnShowErrorMessage(new Runnable() {
					@Override
					public void run() {
						Toast.makeText(context, R.string.connection_error, Toast.LENGTH_LONG).show();
					}
				});
				// Image-load completion is accepted and deliberately ignored here.
				loaderHelper.setStationProfileImageLoaded(new StationLoaderHelper.LoadImageComplete() {
					@Override
					public void onComplete(Object data, String lastLoadedImageUrl) {
					}
				});
				// Starts the loader's callback chain with the resolved station item.
				loaderHelper.useSelectedMultiStation(nextStation);

			} else {
				// The station id is missing from the stored list; the debug text goes to the log
				// and the short text to a dialog.
				showErrorDialog("Can`t change to station, try later.", 
						"fail to change: can`t find station = " + stationId + ", in Stations list");
			}
		} else {
			showErrorDialog("Looks line it is not multistation", 
					"fail to change: can`t load MultistationMaster");
		}
		
	}

	/**
	 * Checks if multistation
	 */
	public boolean isMultistation() {
		// Compares on the literal, so a missing property gives false instead of throwing; any
		// value other than exactly "1" is false.
		return "1".equals(config.getProperty("multistation"));
	}
	

	private void changeComplete() {
		isComplete = true;
	}
	
	public void setBeforeLoadigFinish(Runnable beforeLoadigFinish) {
		this.beforeLoadigFinish = beforeLoadigFinish;
	}
	
	public void setBeforeStartLoading(Runnable beforeStartLoading) {
		this.beforeStartLoading = beforeStartLoading;
	}

	
	/**
	 * Guarded so a second call only logs. The flag is cleared when a new change starts, so each
	 * change on the same helper gets one call through.
	 */
	public void runMainActivity() {
		if (!isMainActivityCalled) {
			isMainActivityCalled = true;
			// All teardown runs on the main looper because it touches the audio UI and the dialog.
			handlerWrapper.post(new Runnable() {
				@Override
				public void run() {
					if (audioUiController.isInitialized()) {
						audioUiController.dispose();
					}
					HideProgressDialog();
					System.gc();
					// beforeLoadigFinish is queued before changeComplete on the same looper, so
					// closableEntity reports closed only after the hook has run.
					if (beforeLoadigFinish != null) {
						handlerWrapper.post(beforeLoadigFinish);
						handlerWrapper.post(new Runnable() {
							@Override
							public void run() {
								changeComplete();
							}
						});
					}
				}
			});
		} else {
			LogFactory.get().e(InterstitialController.class, "Multistation: Problem! - Main activity calls twice!!!");			
		}
	}
	
	/**
	 * Logs the debug text at once and shows the user text in a message box on the main looper.
	 */
	private void showErrorDialog(String error, String debugMessage) {
		LogFactory.get().e(ChangeMultistationHelper.class, debugMessage);
		handlerWrapper.post(new Runnable() {
			@Override
			public void run() {
				DialogUtils.showMessageBox(context, error);
			}
		});
	}

	private void ShowProgressDialog(String stationName) {
		// Dismissing first means a second change while a dialog is up replaces it rather than
		// stacking another.
		HideProgressDialog();
		progressDialog = ProgressDialog.show(context, context.getString(R.string.load_station_message_header), context.getString(R.string.load_station_message_label) + stationName);
		progressDialog.setCancelable(false);
		progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
		// Centres the message text inside the spinner dialog.
		TextView textView = (TextView) progressDialog.findViewById(android.R.id.message);
		textView.setGravity(Gravity.CENTER_HORIZONTAL);
	}

	private void HideProgressDialog() {
		if (progressDialog != null) {
			progressDialog.dismiss();
			progressDialog = null;
		}
	}
}
