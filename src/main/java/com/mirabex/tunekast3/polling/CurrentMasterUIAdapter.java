/*
 * Applies each new CurrentMaster to the screen on the handler's thread. It builds a fresh
 * CurrentMasterFactory and gives it to the metadata receiver. It then replaces the active
 * ViewSwitchController: the old one is cleaned first and the new one initialized after. The view
 * switcher, first controller, receiver and list adapter come in through setters and must be set
 * before updateUI runs.
 */
package com.mirabex.tunekast3.polling;

import android.content.Context;
import android.widget.ArrayAdapter;
import android.widget.ViewSwitcher;

import com.mirabex.tunekast3.controllers.CurrentMasterFactory;
import com.mirabex.tunekast3.controllers.ViewSwitchController;
import com.mirabex.tunekast3.models.CurrentMaster;
import com.mirabex.tunekast3.utils.HandlerWrapper;
import com.mirabex.tunekast3.utils.MetadataChangedReceiver;
import com.axhive.cache.atlas.AtlasCache;
import com.axhive.logging.LogFactory;
import com.google.inject.Inject;
import com.google.inject.name.Named;

public class CurrentMasterUIAdapter implements UIAdapter<CurrentMaster> {

    /**
     * Same switcher for every controller generation.
     */
    private ViewSwitcher currentMasterViewSwitcher;
    private CurrentMasterFactory currentMasterFactory;
    
    @Inject
    @Named("current_master")
    private AtlasCache currentMasterAtlasCache;
    
    private Context context;

    /**
     * Used as the controller to clean only on the first update, while no later controller exists
     * yet.
     */
    private ViewSwitchController firstCurrentMasterController;
    private ViewSwitchController currentMasterController;
    private int mainLayoutWidth;
    private HandlerWrapper handlerWrapper;
    private MetadataChangedReceiver metadataChangedReceiver;

    private ArrayAdapter adapter;


    @Inject
    public CurrentMasterUIAdapter(Context context, HandlerWrapper wrapper) {
        this.context = context;
        this.handlerWrapper = wrapper;
    }

    @Override
    public void updateUI(final CurrentMaster data, final Runnable callback) {
    	// All view work is posted to the handler, so callers may invoke this from pool threads.
    	handlerWrapper.post(new Runnable() {
			
			@Override
			public void run() {
		        LogFactory.get().i(CurrentMasterUIAdapter.class, "Updating UI. data = " + data.toString());
		        // A new factory is built per update, so the receiver must be pointed at it on the
		        // next line.
		        currentMasterFactory = new CurrentMasterFactory(context, data, currentMasterAtlasCache, mainLayoutWidth);
		        metadataChangedReceiver.setCurrentMasterAccess(currentMasterFactory);
		        LogFactory.get().i(CurrentMasterUIAdapter.class, "Updating UI. Factory created.");
		        // The first call cleans the externally supplied controller; later calls clean the
		        // one created by the previous update.
		        final ViewSwitchController previousController = currentMasterController != null
		                ? currentMasterController : firstCurrentMasterController;
		        currentMasterController = new ViewSwitchController(context, currentMasterViewSwitcher,
		                handlerWrapper, null, currentMasterFactory, false);
		        LogFactory.get().i(CurrentMasterUIAdapter.class, "Updating UI. Controller created.");
		        Runnable listener = new Runnable() {
		            @Override
		            public void run() {
		                System.gc();
		                Runnable listener = new Runnable() {
		                    @Override
		                    public void run() {
		                        callback.run();
		                    }
		                };
		                currentMasterController.initilize(listener);
		                adapter.notifyDataSetChanged();
		            }
		        };
		        // The sequence is: clean the old controller, then in its listener initialize the
		        // new one and refresh the list adapter. The caller's callback runs only when
		        // initialization reports completion.
		        previousController.clean(listener);
			}
		});
    }

    public void setFirstCurrentMasterController(ViewSwitchController controller) {
        this.firstCurrentMasterController = controller;
    }

    public void setCurrentMasterViewSwitcher(ViewSwitcher currentMasterViewSwitcher) {
        this.currentMasterViewSwitcher = currentMasterViewSwitcher;
    }

    public void setMainLayoutWidth(int mainLayoutWidth) {
        this.mainLayoutWidth = mainLayoutWidth;
    }

    public void setMetadataChangedReceiver(MetadataChangedReceiver metadataChangedReceiver) {
        this.metadataChangedReceiver = metadataChangedReceiver;
    }

    public void setAdapter(ArrayAdapter adapter) {
        this.adapter = adapter;
    }
}
