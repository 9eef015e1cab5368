/*
 * Rebuilds the navigation menu whenever polling delivers new navigation data. It clears the first
 * menu controller, builds a new controller on the menu switcher and initializes it, then reports
 * completion. The model's contents are not read. setMenuViewSwitcher and setFirstMenuController
 * must be called before the first update, because updateUI dereferences both.
 */
package com.mirabex.tunekast3.polling;

import android.content.Context;
import android.os.Handler;
import android.widget.ViewSwitcher;

import com.mirabex.tunekast3.controllers.ViewSwitchController;
import com.mirabex.tunekast3.models.NavigationControl;
import com.google.inject.Inject;

public class NavigationUIAdapter implements UIAdapter<NavigationControl> {

	private ViewSwitcher menuViewSwitcher;
	private ViewSwitchController firstMenuController;
	private ViewSwitchController menuController;
	
	private Handler handler;
	private Context context;
	
	@Inject
	public NavigationUIAdapter(Context context) {
		this.context = context;
		this.handler = new Handler(context.getMainLooper());
	}
	
	@Override
	public void updateUI(NavigationControl model, Runnable onUpdated) {
		firstMenuController.clean();
		// The new menu is built in the menu switcher from the first menu's page factory.
		menuController = new ViewSwitchController(context, menuViewSwitcher, null, null,
				firstMenuController.getPageCreater(), firstMenuController.getPageCreater().isRepeat());
		menuController.initilize();
		
		// Runs synchronously on the caller's thread. In PollingController this returns the state
		// to WAITING and restarts the countdown.
		onUpdated.run();
	}

	public void setMenuViewSwitcher(ViewSwitcher menuViewSwitcher) {
		this.menuViewSwitcher = menuViewSwitcher;
	}

	public void setFirstMenuController(ViewSwitchController firstMenuController) {
		this.firstMenuController = firstMenuController;
	}

}
