/*
 * Forwards analytics calls to an optional module that the injected factory returns for the name
 * "Omniture", and does nothing when that module is missing or doesn't implement OmnitureExtention.
 * onAppStart, onShared and onCall run the same sequence: set one event code, set evar and prop to
 * a call sign, track, then clear the variables. onAppStart saves its call sign in the default
 * shared preferences. onShared and onCall read that call sign back, so they report an empty string
 * if no start has been recorded yet.
 */
package com.mirabex.tunekast3.modules;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.axhive.logging.LogFactory;
import com.google.inject.Inject;

public class OmnitureHelper {


	@Inject
	private ApplicationModuleFactory applicationModuleFactory;
	
	private ApplicationModule module;
	
	
	public static boolean debugOmniture = true;
	
	
	/**
	 * Event codes sent by onCall, onShared and onAppStart respectively.
	 */
	private static final String EVENT_CALL = "event1";
	private static final String EVENT_SHARE = "event2";
	private static final String EVENT_START = "event3";
	
	
	public interface OmnitureExtention {
		
		public void setEvents(Context context, String events);
		
		public void setEvar(Context context, String value);
		
		public void setProp(Context context, String value);
		
		public void track(Context context);
		
		public void clearVars(Context context);
		
	}
	
	
	/**
	 * A non-null module is cached even when it lacks OmnitureExtention, so the factory is asked
	 * again only while it returns null. Callers then use the field directly and rely on a non-null
	 * return to mean the cast to OmnitureExtention holds.
	 */
	private ApplicationModule requestOmnitureModule() {
		
		if (module == null) {
			module = applicationModuleFactory.getModule("Omniture");
		}
		
		return module != null && module instanceof OmnitureExtention? module : null;
	}
	
	public void onResume(Context context) {
		// A non-null result means module is set and is an OmnitureExtention, so lifecycle calls
		// reach only a usable module.
		if (requestOmnitureModule() != null) module.onResume(context);
	}
	
	public void onPause(Context context) {
		if (requestOmnitureModule() != null) module.onPause(context);
	}
	
	
	private void storeCallSign(Context context, String callSign) {
		SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(context);
		// commit writes synchronously, so the call sign is stored before the start event is
		// tracked.
		pref.edit().putString("SHARED_LAST_CALL_SIGN", callSign).commit();
	}
	
	private String getStoredCallSign(Context context) {
		SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(context);
		// Falls back to an empty string when onAppStart has never stored a call sign.
		return pref.getString("SHARED_LAST_CALL_SIGN", "");
	}
	
	
	public void setEvents(Context context, String events) {
		
		if (requestOmnitureModule() != null) ((OmnitureExtention)module).setEvents(context, events);
		
	}
	
	
	public void setEvar(Context context, String value) {

		if (requestOmnitureModule() != null) ((OmnitureExtention)module).setEvar(context, value);
		
	}
	
	public void setProp(Context context, String value) {

		if (requestOmnitureModule() != null) ((OmnitureExtention)module).setProp(context, value);
		
	}
	
	
	public void track(Context context) {
		
		if (requestOmnitureModule() != null) ((OmnitureExtention)module).track(context);
		
	}
	
	public void clearVars(Context context) {
		
		if (requestOmnitureModule() != null) ((OmnitureExtention)module).clearVars(context);
		
	}
	
	public void onAppStart(Context context, String callsign) {
		
		LogFactory.get().i(OmnitureHelper.class, "Station profile requested. Context:" + context.getClass().getSimpleName());

		setEvents(context, EVENT_START);
		storeCallSign(context, callsign);
		setEvar(context, callsign);
		setProp(context, callsign);
		
		// Tracking must come before clearVars; in the other order the report would go out without
		// its event and call sign.
		track(context);	
		clearVars(context);
	}
	
	public void onShared(Context context) {
		
		LogFactory.get().i(OmnitureHelper.class, "Share action. Context:" + context.getClass().getSimpleName());	

		setEvents(context, EVENT_SHARE);
		String callsign = getStoredCallSign(context);
		setEvar(context, callsign);
		setProp(context, callsign);
		
		track(context);	
		clearVars(context);
	
		
	}
	
	public void onCall(Context context) {
		
		LogFactory.get().i(OmnitureHelper.class, "Call action. Context:" + context.getClass().getSimpleName());	

		setEvents(context, EVENT_CALL);
		String callsign = getStoredCallSign(context);
		setEvar(context, callsign);
		setProp(context, callsign);
		
		track(context);	
		clearVars(context);
		
	}
	
}
