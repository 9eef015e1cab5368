/*
 * Forwards push-notification launch state to an optional module that the injected factory returns
 * for the name "UrbanAirship". Both methods look it up lazily and keep any non-null result, so a
 * null result is retried on the next call.
 */
package com.mirabex.tunekast3.modules;

import android.content.Context;

import com.google.inject.Inject;

public class UrbanAirshipHelper {

	
	@Inject
	private ApplicationModuleFactory applicationModuleFactory;
	
	private ApplicationModule module;
	
	
	public interface UrbanAirshiExtention {
		
		public boolean isStartedFromNotification(Context sourceContext);
		
		public void setStartefFromNotification(Context sourceContext, boolean value);
		
	}
	
	public boolean isStartedFromNotification(Context sourceContext) {
		
		if (module == null) module = applicationModuleFactory.getModule("UrbanAirship");
		
		// instanceof is false for null, so a missing module reads as false.
		return module instanceof UrbanAirshiExtention? ((UrbanAirshiExtention)module).isStartedFromNotification(sourceContext) : false;
	}
	
	public void setStartefFromNotification(Context sourceContext, boolean value) {
		
		if (module == null) module = applicationModuleFactory.getModule("UrbanAirship");
		
		if (module instanceof UrbanAirshiExtention) ((UrbanAirshiExtention)module).setStartefFromNotification(sourceContext, value);
		
	}
	

}
