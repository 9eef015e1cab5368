/*
 * Singleton atlas cache bound under "podcasts_playlist", with square items a third of the screen
 * width. It fits images and centers them horizontally on black, caches no URL, initializes lazily,
 * and allows 15 queued requests, which matches the distributor's 3 by 5 counts.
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
public class PodcastsPlaylistAtlasCache extends TunekastAtlasCache {

	private AtlasImageDistributor imageDistributor;

	@Inject
	public PodcastsPlaylistAtlasCache(Context context, ImageDecoder imageDecoder, ImageLoader imageLoader) {
		super(context, imageDecoder, imageLoader);
	}

	/**
	 * The display metrics are read on every call rather than stored; integer division truncates,
	 * so 1080 gives 360 and 1000 gives 333.
	 */
	protected int getItemWidth(){
		return context.getResources().getDisplayMetrics().widthPixels / 3;
	}

	protected int getItemHeight(){
		return getItemWidth();
	}

	/**
	 * Nothing needs preparing, because the base constructor sets the context before preInit and
	 * item sizes are computed on demand from it.
	 */
	@Override
	protected void preInit() {}

	@Override
	protected boolean needCache(String url) {
		return false;
	}


	@Override
	protected EnumSet<CenteringOptions> getCenteringOptions(String url) {
		return EnumSet.of(CenteringOptions.Fit, CenteringOptions.CenterHorizontal);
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
		// 3 × 5 = 15, matching the counts passed to the distributor below.
		return 3 * 5;
	}


	@Override
	public AtlasImageDistributor getImageDistributor() {
		if(imageDistributor == null){
			// The sizes are captured when the distributor is first built; a later change in
			// display metrics does not resize it.
			imageDistributor = new SimpleRectangleImageDistributor(3, 5, getItemWidth(), getItemHeight());
		}
		return imageDistributor;
	}
}
