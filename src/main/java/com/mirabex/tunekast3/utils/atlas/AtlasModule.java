/*
 * Guice module that binds three named atlas cache subclasses and the app's image decoder and image
 * loader implementations.
 */
package com.mirabex.tunekast3.utils.atlas;

import com.mirabex.tunekast3.utils.TunekastImageDecoder;
import com.mirabex.tunekast3.utils.TunekastImageLoader;
import com.axhive.cache.atlas.AtlasCache;
import com.axhive.cache.atlas.ImageDecoder;
import com.axhive.cache.atlas.ImageLoader;
import com.google.inject.AbstractModule;
import com.google.inject.name.Names;

public class AtlasModule extends AbstractModule {

	@Override
	protected void configure() {
		// An injection point that asks for an AtlasCache with one of these names gets the matching
		// subclass. The other subclasses in the package get no named binding here.
		bind(AtlasCache.class).annotatedWith(Names.named("podcasts_playlist")).to(PodcastsPlaylistAtlasCache.class);
		bind(AtlasCache.class).annotatedWith(Names.named("current_master")).to(CurrentMasterAtlasCache.class);
		bind(AtlasCache.class).annotatedWith(Names.named("titles")).to(TitlesAtlasCache.class);
		bind(ImageDecoder.class).to(TunekastImageDecoder.class);
		bind(ImageLoader.class).to(TunekastImageLoader.class);
	}
}
