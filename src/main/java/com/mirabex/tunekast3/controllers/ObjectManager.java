/*
 * Registry of managed controllers keyed by the integer constants in Names. register configures,
 * then initializes, each object. initialization and finalization run initialize or dispose on
 * every registered object in ascending key order, because SparseArray keeps its keys sorted. A
 * Throwable from any single object is logged and does not stop the loop or the caller.
 */
package com.mirabex.tunekast3.controllers;

import android.content.Context;
import android.util.SparseArray;

import com.mirabex.tunekast3.utils.DownloadServiceAccessor;
import com.mirabex.tunekast3.utils.ads.AdSyncController;
import com.mirabex.tunekast3.utils.ads.InterstitialController;
import com.mirabex.tunekast3.utils.smartlog.SmartLog;
import com.mirabex.tunekast3.verticalui.VerticalUiController;
import com.google.inject.Inject;
import com.google.inject.Singleton;

@Singleton
public class ObjectManager {
	
	public static class Names {
		public static final int AUDIO_SERVICE_CONTROLLER = 0;
		public static final int INTERSTITIAL_CONTROLLER = 1;
		public static final int AUDIO_UI_CONTROLLER = 2;
		public static final int DOWNLOADS_ACCESSOR = 3;
		public static final int VERTICAL_UI_CONTROLLER = 4;
		public static final int EPISODE_HISTORY_CONTROLLER = 5;
		public static final int AD_SYNC_CONTROLLER = 6;
		
		/**
		 * Formats a name for logs, e.g. log(5) gives "(EpisodeHistory, 5)".
		 */
		public static String log(int name) {
			return "(" + resolveName(name) + ", " + name + ")";
		}
		
		public static String resolveName(int name) {
			String result = null;
			switch (name) {
			case ObjectManager.Names.AUDIO_SERVICE_CONTROLLER:
				result = AudioServiceController.class.getSimpleName();
				break;
			case ObjectManager.Names.AUDIO_UI_CONTROLLER:
				result = AudioUiController.class.getSimpleName();
				break;
			case ObjectManager.Names.INTERSTITIAL_CONTROLLER:
				result = InterstitialController.class.getSimpleName();
				break;
			case ObjectManager.Names.DOWNLOADS_ACCESSOR:
				result = DownloadServiceAccessor.class.getSimpleName();
				break;
			case ObjectManager.Names.VERTICAL_UI_CONTROLLER:
				result = VerticalUiController.class.getSimpleName();
				break;
			case Names.EPISODE_HISTORY_CONTROLLER:
				result = "EpisodeHistory";
				break;
			case Names.AD_SYNC_CONTROLLER:
				result = AdSyncController.class.getSimpleName();
				break;
			// Unknown keys still produce a marker string so logging never fails on them.
			default:
				result = "<e: Unresloved name>";
				break;
			}
			return result;
		}
		
	}
	
	public static class Initializer {
		public static final int MAIN_ACTIVITY = 1;
		public static final int RESTORE_BASE_ACTIVITY = 2;
		public static final int ON_CREATE = 3;
	}
	
	public interface ManagedObject {
		void initialize(Context context, int initContext);
		void configure(Context context, Object config);
		void dispose();
		boolean isInitialized();
		int getName();
	}
	
	@Inject
	private SmartLog slog;
	
	private SparseArray<ManagedObject> instances = new SparseArray<ObjectManager.ManagedObject>();
	
	/**
	 * A second object with the same name replaces the first without any warning. The object is
	 * stored before configure and initialize run, so it stays registered even if either of them
	 * throws.
	 */
	public synchronized void register(Context context, ManagedObject object, int initContext, Object config) {
		if (object != null) {
			slog.i("register : " + ObjectManager.Names.log(object.getName()));
			instances.put(object.getName(), object);
			try {
				object.configure(context, config);
				object.initialize(context, initContext);
			} catch (Throwable e) {
				slog.e("Fail to configure or initialize: " + ObjectManager.Names.log(object.getName()), e);
			}
		} else {
			slog.e("Passed object is null");
		}
	}
	
	/**
	 * Returns the removed object, or null with an error log when the name was not registered;
	 * deleting a missing key has no effect.
	 */
	public synchronized ManagedObject unregister(int name) {
		ManagedObject result = instances.get(name);
		instances.delete(name);
		if (result == null) {
			slog.e("Passed object did`t found in instances, name : " + ObjectManager.Names.log(name));
		} else {
			slog.i("Unregister name : "  + ObjectManager.Names.log(name));
		}
		return result;
	}
	
	/**
	 * Initialization all managed object
	 * @param context
	 * @param ctxType initialize context type, see {@link Initializer}
	 */
	public synchronized void initialization(Context context, int ctxType) {
		slog.i("Start Initialization");
		// Objects decide from ctxType whether to act, so calling this with an unrelated context
		// type can leave some of them uninitialized.
		for (int i = 0; i < instances.size(); i++) {
			ManagedObject object = instances.valueAt(i);
			int name = instances.keyAt(i);
			slog.i("Init : " + ObjectManager.Names.log(name));
			try {
				object.initialize(context, ctxType);
			} catch (Throwable e) {
				slog.e("Fail to initialize : " + ObjectManager.Names.log(name), e);
			}
		}
	}
	
	/**
	 * Disposes each object but keeps it registered, so a later initialization call can bring it
	 * back.
	 */
	public synchronized void finalization() {
		slog.i("Start finalization");
		for (int i = 0; i < instances.size(); i++) {
			ManagedObject object = instances.valueAt(i);
			int name = instances.keyAt(i);
			slog.i("Dispose : " + ObjectManager.Names.log(name));
			try {
				object.dispose();
			} catch (Throwable e) {
				slog.e("Fail to dispose : " + ObjectManager.Names.log(name), e);
			}
		}
	}
	
	/**
	 * Unlike the methods above, this is not synchronized; a missing name logs an error and returns
	 * null.
	 */
	public ManagedObject get(int name) {
		ManagedObject result = instances.get(name);
		if (result == null) {
			slog.e("Passed object did`t found in instances, name : " + ObjectManager.Names.log(name));
		}
		
		return result;
	}
	
	/**
	 * Returns false both for an unregistered name and for an object that reports itself
	 * uninitialized.
	 */
	public boolean isInitialized(int name) {
		boolean result = false;
		ManagedObject object = instances.get(name);
		if (object == null) {
			slog.e("Passed object did`t found in instances, name : " + ObjectManager.Names.log(name));
		} else {
			result = object.isInitialized();
		}
		
		return result;
	}
	
}
