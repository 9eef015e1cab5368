/*
 * Singleton atlas cache with square items whose side comes from the saved "SliderHeight"
 * preference. It caches every URL, fits images and centers them horizontally on black, and
 * initializes lazily. It raises both the request queue and the thread pool to 20. The distributor
 * gets the counts 1 and 5 and is built once.
 */
package com.mirabex.tunekast3.utils.atlas;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.preference.PreferenceManager;

import com.mirabex.tunekast3.utils.Config;
import com.axhive.cache.atlas.AtlasImageDistributor;
import com.axhive.cache.atlas.ImageDecoder;
import com.axhive.cache.atlas.ImageDecoder.CenteringOptions;
import com.axhive.cache.atlas.ImageLoader;
import com.axhive.cache.atlas.SimpleRectangleImageDistributor;
import com.google.inject.Inject;
import com.google.inject.Singleton;

import java.util.EnumSet;

@Singleton
public class SliderAtlasCache extends TunekastAtlasCache {

	@Inject
	private Config config;
	
	/**
	 * -1 marks "not read yet". These initializers run after the base constructor's preInit, so
	 * anything preInit stored here would be overwritten, which is one reason preInit is empty.
	 */
	private int itemHeight = -1;
	private int itemsCount = -1;
	
	private AtlasImageDistributor imageDistributor;

	@Inject
	public SliderAtlasCache(Context context, ImageDecoder imageDecoder, ImageLoader imageLoader) {
		super(context, imageDecoder, imageLoader);
	}

	/**
	 * Width always equals height, because both getters read the same preference into itemHeight. A
	 * missing key gives 200, and a saved 0 also becomes 200. A negative saved value is returned as
	 * is and read again on the next call.
	 */
	protected int getItemWidth(){
		if(itemHeight < 0){
			SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
			itemHeight = prefs.getInt("SliderHeight", 200);
		}
		if(itemHeight == 0)
			itemHeight = 200;
		return itemHeight;
	}

	/**
	 * Same logic as getItemWidth; the first of the two to run reads the preference and caches it
	 * for the other.
	 */
	protected int getItemHeight(){
		
		if(itemHeight < 0){
			SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
			itemHeight = prefs.getInt("SliderHeight", 200);
		}
		if(itemHeight == 0)
			itemHeight = 200;
		
		return itemHeight;
	}

	@Override
	protected void preInit() {}

	@Override
	protected boolean needCache(String url) {
		return true;
	}


	@Override
	protected EnumSet<CenteringOptions> getCenteringOptions(String url) {
		return EnumSet.of(CenteringOptions.CenterHorizontal, CenteringOptions.Fit);
	}

	@Override
	protected Integer getClearColor() {
		return Color.argb(0xFF, 0x0, 0x0, 0x0);
	}

	@Override
	protected boolean lazyInitialization() {
		return true;
	}

	@Override
	protected int getMaxRequestQueueSize() {
		return 20;
	}
	
	@Override
	protected int getThreadPoolSize(){
		// 20 worker threads, against the base default of 5.
		return 20;
	}

	@Override
	public AtlasImageDistributor getImageDistributor() {
		if(imageDistributor == null){
			// Once built, later changes to the preference no longer affect item size, since both
			// the size and the distributor are kept.
			imageDistributor = new SimpleRectangleImageDistributor(1, 5, getItemWidth(), getItemHeight());
		}
		return imageDistributor;
	}
}
