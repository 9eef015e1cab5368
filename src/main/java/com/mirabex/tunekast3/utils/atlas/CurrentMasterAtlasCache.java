/*
 * Singleton atlas cache with square items whose side is the screen width capped at 640 pixels. It
 * caches every URL, fits images and centers them both ways on a white clear color, and is not
 * lazily initialized. The distributor is built with the counts 2 and 1 on first use and then
 * reused.
 */
package com.mirabex.tunekast3.utils.atlas;

import android.content.Context;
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
public class CurrentMasterAtlasCache extends TunekastAtlasCache {

	private int width;
	private AtlasImageDistributor imageDistributor;

	@Inject
	public CurrentMasterAtlasCache(Context context, ImageDecoder imageDecoder, ImageLoader imageLoader) {
		super(context, imageDecoder, imageLoader);
	}

	@Override
	protected void preInit() {

		// This runs from the base constructor before this class's field initializers; width has no
		// initializer, so the value set here survives. For example, a 1080-pixel screen is capped
		// to 640, while a 480-pixel screen keeps 480.
		width = context.getResources().getDisplayMetrics().widthPixels;
		if(width > 640)
			width = 640;

	}

	@Override
	protected boolean needCache(String url) {
		return true;
	}


	@Override
	protected EnumSet<CenteringOptions> getCenteringOptions(String url) {
		return EnumSet.of(CenteringOptions.Fit, CenteringOptions.CenterHorizontal, CenteringOptions.CenterVertical);
	}

	@Override
	protected Integer getClearColor() {
		return Color.argb(0xFF, 0xFF, 0xFF, 0xFF);
	}

	@Override
	protected boolean lazyInitialization() {
		return false;
	}

	@Override
	public AtlasImageDistributor getImageDistributor() {
		// The base constructor runs preInit before init, so width is already set whenever the
		// distributor is first built.
		if(imageDistributor == null){
			imageDistributor = new SimpleRectangleImageDistributor(2, 1, width, width);
		}
		return imageDistributor;
	}
}
