/*
 * Singleton atlas cache with a single square item whose side is the screen width capped at 640
 * pixels. It caches no URL, passes no centering options, draws on black, and is not lazily
 * initialized. The distributor gets the counts 1 and 1 and is built once on first use.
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
public class OneImageAtlasCache extends TunekastAtlasCache {

	private int width;
	private AtlasImageDistributor imageDistributor;

	@Inject
	public OneImageAtlasCache(Context context, ImageDecoder imageDecoder, ImageLoader imageLoader) {
		super(context, imageDecoder, imageLoader);
	}

	@Override
	protected void preInit() {

		// Same cap as the other full-width caches: an 800-pixel screen becomes 640, and a
		// 600-pixel screen stays 600.
		width = context.getResources().getDisplayMetrics().widthPixels;
		if(width > 640)
			width = 640;

	}

	@Override
	protected boolean needCache(String url) {
		return false;
	}


	@Override
	protected EnumSet<CenteringOptions> getCenteringOptions(String url) {
		// An empty set gives the decoder none of the fit, crop or centering options that the other
		// caches request.
		return EnumSet.noneOf(CenteringOptions.class);
	}

	@Override
	protected Integer getClearColor() {
		return Color.argb(0xFF, 0x0, 0x0, 0x0);
	}

	@Override
	protected boolean lazyInitialization() {
		return false;
	}

	@Override
	public AtlasImageDistributor getImageDistributor() {
		if(imageDistributor == null){
			// Relies on width having been set by preInit during construction, before anything can
			// call this method.
			imageDistributor = new SimpleRectangleImageDistributor(1, 1, width, width);
		}
		return imageDistributor;
	}
}
