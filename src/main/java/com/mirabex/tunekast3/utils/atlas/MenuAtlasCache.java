/*
 * Singleton atlas cache for square items 40% of the screen width, cropped to fill, on a black
 * clear color. Bitmaps are stored as ARGB_4444 and every URL is cached. The request queue is
 * raised to 54, which matches the 18 by 3 counts given to the distributor.
 */
package com.mirabex.tunekast3.utils.atlas;

import android.content.Context;
import android.graphics.Bitmap.Config;
import android.graphics.Color;

import com.axhive.cache.atlas.AtlasImageDistributor;
import com.axhive.cache.atlas.ImageDecoder;
import com.axhive.cache.atlas.ImageDecoder.CenteringOptions;
import com.axhive.cache.atlas.ImageLoader;
import com.axhive.cache.atlas.SimpleRectangleImageDistributor;
import com.google.inject.Inject;
import com.google.inject.Singleton;

import java.util.EnumSet;

@Singleton
public class MenuAtlasCache extends TunekastAtlasCache {


	private int width;

	private AtlasImageDistributor imageDistributor;

	@Inject
	public MenuAtlasCache(Context context, ImageDecoder imageDecoder, ImageLoader imageLoader) {
		super(context, imageDecoder, imageLoader);
	}

	@Override
	protected void preInit() {

		// The cast truncates: a 1080-pixel screen gives 432 and a 720-pixel screen gives 288.
		// Unlike the other caches here, this width has no 640 cap.
		width = (int) (context.getResources().getDisplayMetrics().widthPixels * 0.4);

	}

	@Override
	protected boolean needCache(String url) {
		return true;
	}


	@Override
	protected EnumSet<CenteringOptions> getCenteringOptions(String url) {
		return EnumSet.of(CenteringOptions.Crop);
	}

	@Override
	protected Integer getClearColor() {
		return Color.argb(0xFF, 0, 0, 0);
	}

	@Override
	protected boolean lazyInitialization() {
		return false;
	}

	@Override
	protected Config getBitmapFormat() {
		// ARGB_4444 uses two bytes per pixel instead of the four used by ARGB_8888, which halves
		// memory at the cost of color depth.
		return Config.ARGB_4444;
	}

	@Override
	protected int getMaxRequestQueueSize() {
		// That is 54 pending requests, against the base default of 10, and it equals 18 × 3 below.
		return 6 * 9;
	}

	@Override
	public AtlasImageDistributor getImageDistributor() {
		if(imageDistributor == null){
			// Built on first call and reused after that; width is already set by preInit from the
			// constructor.
			imageDistributor = new SimpleRectangleImageDistributor(18, 3, width, width);
		}
		return imageDistributor;
	}
}
