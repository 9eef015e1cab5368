/*
 * Base for the app's atlas caches. The constructor stores the context, calls the subclass's
 * preInit, and then calls the library's init with the loader and decoder, so each subclass sets
 * its sizes before init runs. It supplies defaults of ARGB_4444 empty bitmaps, a queue of 10 and 5
 * threads. It also draws the loading placeholder from a saved cover file or the bundled drawable,
 * recording in shared preferences the md5 of a cover file that was actually drawn.
 */
package com.mirabex.tunekast3.utils.atlas;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.preference.PreferenceManager;
import android.text.TextUtils;

import com.mirabex.tunekast3.R;
import com.axhive.cache.atlas.AtlasCache;
import com.axhive.cache.atlas.ImageDecoder;
import com.axhive.cache.atlas.ImageLoader;
import com.axhive.logging.LogFactory;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;

public abstract class TunekastAtlasCache extends AtlasCache {

	protected Context context;

	/**
	 * Order matters here: preInit runs inside this constructor, before subclass field initializers
	 * and constructor bodies and before any field injection. preInit can therefore rely only on
	 * context, and a field it sets must have no initializer.
	 */
	public TunekastAtlasCache(Context context, ImageDecoder imageDecoder, ImageLoader imageLoader) {
		this.context = context;
		preInit();
		init(imageLoader, imageDecoder);
	}

	protected abstract void preInit();

	@Override
	protected Context getContext() {
		return context;
	}

	@Override
	protected Bitmap.Config getEmptyBitmapFormat() {
		return Bitmap.Config.ARGB_4444;
	}

	@Override
	protected int getMaxRequestQueueSize() {
		return 10;
	}

	@Override
	protected int getThreadPoolSize(){
		return 5;
	}

	/**
	 * Draws the placeholder: a saved cover file if one is configured, openable and decodable, otherwise the
	 * bundled loading drawable.
	 */
	@Override
	protected void drawLoadingImage(Canvas canvas, Rect destination) {
		// Preferences are read on every draw, so a newly saved cover path takes effect on the next
		// placeholder without rebuilding the cache.
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
		String loadingImagePath = prefs.getString("SHARED_NO_COVER_FILE_NAME", "");
		String loadingImageMd5 = prefs.getString("SHARED_NO_COVER_FILE_MD5", "");

		InputStream stream;

		SharedPreferences.Editor prefsEdit = prefs.edit();
		// The used-md5 key is cleared on every draw and written back only when the custom file was
		// drawn, so it names the cover last shown or is absent.
		prefsEdit.remove("SHARED_NO_COVER_USED_MD5");

		if (TextUtils.isEmpty(loadingImagePath)) {
			stream = context.getResources().openRawResource(R.drawable.loading);
			// The md5 is blanked whenever the bundled drawable is used, so the key is never
			// written for a file that was not shown.
			loadingImageMd5 = "";
		}
		else{
			try {
				// A missing or unopenable path throws here and falls back to the bundled drawable.
				stream = new FileInputStream(loadingImagePath);
			}
			catch (Exception e) {
				stream = context.getResources().openRawResource(R.drawable.loading);
				loadingImageMd5 = "";
			}
		}

		try{
			Bitmap loadingBitmap = BitmapFactory.decodeStream(stream);
			if (loadingBitmap == null) {
				// An undecodable file falls back to the bundled image.
				loadingBitmap = BitmapFactory.decodeResource(context.getResources(), R.drawable.loading);
				loadingImageMd5 = "";
			}
			Rect src = new Rect(0, 0, loadingBitmap.getWidth(), loadingBitmap.getHeight());
			canvas.drawBitmap(loadingBitmap, src, destination, null);
			// The image has already been copied into the canvas, so its pixel memory is freed at
			// once; System.gc then requests a collection.
			loadingBitmap.recycle();
			// Put only after the custom bitmap decoded and drew; an undecodable file blanks the md5
			// before this point.
			if(!TextUtils.isEmpty(loadingImageMd5))
				prefsEdit.putString("SHARED_NO_COVER_USED_MD5", loadingImageMd5);
			System.gc();
		}
		finally {
			try {
				stream.close();
			} catch (IOException e) {
				LogFactory.get().w(TunekastAtlasCache.class, "Can't close stream", e);
			}
			// The commit sits in finally, so the removal is saved even when decoding or drawing
			// throws; a failed draw leaves no used md5 recorded.
			prefsEdit.commit();
		}
	}

	/**
	 * Returns the largest value, floored at 0: no arguments or all-negative values give 0, and (3,
	 * 7, 5) gives 7.
	 */
	protected int getMaxValue(int... nums){
		int max = 0;
		for(int i = 0;i < nums.length;i++){
			if(nums[i] > max)
				max = nums[i];
		}
		return max;
	}
}
