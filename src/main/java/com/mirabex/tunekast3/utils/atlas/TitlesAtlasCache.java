/*
 * Singleton atlas cache bound under "titles" for wide, short items. The width is the screen width
 * capped at 640 pixels, and the height is a fixed fraction of that width. Images are fitted and
 * centered both ways on white, every URL is cached, initialization is not lazy, and the
 * distributor gets the counts 1 and 3.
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
public class TitlesAtlasCache extends TunekastAtlasCache {

	private int width;
	private int height;
	private AtlasImageDistributor imageDistributor;

	@Inject
	public TitlesAtlasCache(Context context, ImageDecoder imageDecoder, ImageLoader imageLoader) {
		super(context, imageDecoder, imageLoader);
	}

	@Override
	protected void preInit() {

		// preInit runs from the base constructor, and neither field has an initializer, so both
		// values set here survive construction.
		width = context.getResources().getDisplayMetrics().widthPixels;
		if(width > 640)
			width = 640;

		// The cast truncates: a width of 640 gives 70, and a width of 480 gives 52.5, which
		// becomes 52.
		height = (int) (width * 0.109375f);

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
		if(imageDistributor == null){
			// Uses the width and height already computed in preInit.
			imageDistributor = new SimpleRectangleImageDistributor(1, 3, width, height);
		}
		return imageDistributor;
	}
}
