/*
 * Makes updates follow stream metadata broadcasts while the player reports metadata, and falls
 * back to timer polling otherwise. start registers two receivers. One reacts to the
 * metadata-enabled flag and switches between timer polling (super.start and super.finish) and
 * metadata mode. The other stores each new metadata string on the model adapter and triggers a
 * load when that string changes. The adapter passed to start must be a MetadataDrivenModelAdapter
 * because it is cast.
 */
package com.mirabex.tunekast3.polling;

import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import com.mirabex.media.MediaPlayerService;
import com.mirabex.tunekast3.controllers.CurrentMasterFactory;
import com.mirabex.tunekast3.utils.TunekastReceiver;
import com.axhive.logging.LogFactory;
import com.google.inject.Inject;

import java.util.Timer;
import java.util.TimerTask;

public class MetaDataDrivenPollingController<T extends MetadataDrivenModel> extends PollingController<T> {
	
	/**
	 * Passed to loadContentAndUpdateUI as the loading case, apart from REASON_TIMEOUT (1) and
	 * REASON_FORCE (2).
	 */
	public static final int REASON_METADATA = 10;
	
	@Inject
	private Context context;
	
	private TunekastReceiver metadataEnabledReceiver = new TunekastReceiver() {
		
		@Override
		public void onReceive(Context context, Intent intent) {
			boolean hasMetadata = intent.getBooleanExtra(MediaPlayerService.METADATA_HAS, false); 
			// Metadata together with a positive polling time still counts as timer mode. Only
			// metadata with a zero or negative polling time selects metadata mode.
			boolean hasMetadataAndPollingTimeNotNull = hasMetadata && modelAdapter.getPollingTime(getModel()) > 0;
			
			// Acts only when either flag differs from the last seen values, so repeated identical
			// broadcasts do nothing.
			if (hasMetadata != oldValueHasMetadata || hasMetadataAndPollingTimeNotNull != oldValueHasPollTime) {
				oldValueHasMetadata = hasMetadata;
				oldValueHasPollTime = hasMetadataAndPollingTimeNotNull;
				// super.finish stops the timer and bumps the model version so in-flight responses
				// are dropped. Calling it instead of this.finish keeps both receivers registered.
				MetaDataDrivenPollingController.super.finish();
				LogFactory.get().i(MetaDataDrivenPollingController.class, "metadataEnabled: hasMetadata = " + hasMetadata + 
						", hasMetadataAndPollingTimeNotNull = " + hasMetadataAndPollingTimeNotNull + ", start update");
				if (hasMetadata && !hasMetadataAndPollingTimeNotNull) {
					modelAdapter.setHasMetadata(true);
					if (MetaDataDrivenPollingController.this.forceRefreshOnStart) {
						// The forced load runs once, 500 ms later on its own timer thread, and
						// then clears forceRefreshOnStart.
						Timer t = new Timer("forceRefreshOnStartMetadataDrivenPollingController");
						t.schedule(new TimerTask() {
							@Override
							public void run() {
								LogFactory.get().i(MetaDataDrivenPollingController.class, "load content on metadataEnabled event");
								loadContentAndUpdateUI(REASON_METADATA);
								MetaDataDrivenPollingController.this.forceRefreshOnStart = false;
							}
						}, 500L);
					}
					if (modelAdapter != null) {
						LogFactory.get().i(MetaDataDrivenPollingController.class, "reseting metadata #3");
						// Clearing the stored metadata lets the next non-null metadata string
						// differ from it and trigger a load.
						modelAdapter.setMetadata(null);
					} else {
						LogFactory.get().i(MetaDataDrivenPollingController.class, "modelAdapter = null #3");
					}
				} else {
					modelAdapter.setHasMetadata(false);
					// super.finish just above cleared isStarted, so this restarts the timer with
					// the current adapters.
					MetaDataDrivenPollingController.super.start(modelAdapter, uiAdapter, forceRefreshOnStart);
				}
			}
		}
	};

	private TunekastReceiver metadataReceiver = new TunekastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			// Only default-type intents carry metadata here. Other types are ignored or logged.
			int type = intent.getIntExtra("CurrentMasterIntentType", CurrentMasterFactory.INTENT_DEFAULT);
			if (type == CurrentMasterFactory.INTENT_DEFAULT) {
				String newMetadata = intent.getStringExtra(MediaPlayerService.METADATA);
				LogFactory.get().i(MetaDataDrivenPollingController.class, "newMetadata = " + (newMetadata == null ? "<null>" : newMetadata) + 
						" currentMetadata = " + (modelAdapter == null ? "<modelAdapter=null>" : (modelAdapter.getMetadata() == null ? "<null>" : modelAdapter.getMetadata())));
				// A null or repeated metadata string does not reload, so a re-sent title causes no
				// request.
				if (newMetadata != null && !newMetadata.equals(modelAdapter.getMetadata())) {
					LogFactory.get().i(MetaDataDrivenPollingController.class, "update");
					modelAdapter.setMetadata(newMetadata);
					LogFactory.get().i(MetaDataDrivenPollingController.class, "load content and update UI");
					loadContentAndUpdateUI(REASON_METADATA);
				}
			} else if (type == CurrentMasterFactory.INTENT_BREAKING_NEWS || type == CurrentMasterFactory.INTENT_BREAKING_NEWS_FINISH) { 
				// breaking news messages are ignored here
			} else {
				LogFactory.get().i(MetaDataDrivenPollingController.class, "Metadata receiver, receive message, type = " + type + " intent: " + intent);
			}
		}
	};
	
	/**
	 * Typed copies for the receivers, kept apart from the superclass's private adapter fields.
	 */
	protected MetadataDrivenModelAdapter<T> modelAdapter;
	protected UIAdapter<T> uiAdapter;
	/**
	 * Last seen flag values that the enabled receiver compares against.
	 */
	protected boolean oldValueHasMetadata;
	protected boolean oldValueHasPollTime;
	
	@SuppressWarnings("unchecked")
	@Override
	public void start(ModelAdapter<T> modelAdapter, UIAdapter<T> uiAdapter, boolean forceRefreshOnStart) {
		// The cast checks the raw type, so any other adapter type throws ClassCastException here.
		this.modelAdapter = (MetadataDrivenModelAdapter<T>) modelAdapter;
		this.uiAdapter = uiAdapter;
		this.forceRefreshOnStart = forceRefreshOnStart;
		
		if (modelAdapter != null) {
			LogFactory.get().i(MetaDataDrivenPollingController.class, "reseting metadata #2");
			this.modelAdapter.setMetadata(null);
			LogFactory.get().i(MetaDataDrivenPollingController.class, "reseting breaking news json #2");
		} else {
			LogFactory.get().i(MetaDataDrivenPollingController.class, "modelAdapter = null #2");
		}
		
		// An existing model is marked for refresh. setModel does the same for models set later
		// while the flag holds.
		if (getModel() != null && forceRefreshOnStart) {
			getModel().setNeedRefresh(true);
		}
		
		// Both receivers are registered before the flags are seeded, so later broadcasts are
		// compared with the adapter's starting state.
		metadataEnabledReceiver.registerReceiver(context, new IntentFilter(MediaPlayerService.METADATA_ENABLED));
		metadataReceiver.registerReceiver(context, new IntentFilter(MediaPlayerService.METADATA_RECEIVED));
		
		oldValueHasMetadata = this.modelAdapter.hasMetadata();
		oldValueHasPollTime = oldValueHasMetadata && modelAdapter.getPollingTime(getModel()) > 0;
		// Without metadata, polling is timer driven. With metadata, no timer starts and only an
		// optional delayed forced load runs.
		if (!this.modelAdapter.hasMetadata()) {
			LogFactory.get().i(MetaDataDrivenPollingController.class, "start polling");
			super.start(modelAdapter, uiAdapter, forceRefreshOnStart);
		} else {
			if (forceRefreshOnStart) {
				 Timer t = new Timer("forceRefreshOnStartMetadataDrivenPollingController");
				 t.schedule(new TimerTask() {
					 @Override
					 public void run() {
						 LogFactory.get().i(MetaDataDrivenPollingController.class, "load content on start");						 
						 loadContentAndUpdateUI(PollingController.REASON_FORCE);
						 MetaDataDrivenPollingController.this.forceRefreshOnStart = false;
					 }
				 }, 500L);
			}
			LogFactory.get().i(MetaDataDrivenPollingController.class, "start with metadata");
		}
	}
	
	@Override
	public void setModel(T model) {
		// super.setModel bumps the model version first, so a load still running for the previous
		// model is discarded.
		super.setModel(model);
		
		if (forceRefreshOnStart && model != null) {
			model.setNeedRefresh(true);
		}
	}

	@Override
	public void finish() {
		metadataEnabledReceiver.unregisterReceiver(context);
		metadataReceiver.unregisterReceiver(context);
		// The timer is stopped only when not in metadata mode. In metadata mode start or the
		// receiver has already skipped or stopped it.
		if (modelAdapter == null || !modelAdapter.hasMetadata()) {
			LogFactory.get().i(MetaDataDrivenPollingController.class, "finish polling");
			super.finish();
		} else {
			LogFactory.get().i(MetaDataDrivenPollingController.class, "finish with metadata");
		}
	}
}
