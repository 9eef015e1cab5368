/*
 * Decodes encoded image bytes with BitmapFactory, either drawing them into a region of a
 * caller-supplied bitmap or returning a new bitmap or just the dimensions. The drawing decode
 * reads the header size first and works out a target size and source rectangle from the centering
 * options. It then picks a subsampling factor, optionally paints the uncovered margins, and scales
 * the real decode onto the destination through a Canvas.
 */
package com.mirabex.tunekast3.utils;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;

import com.axhive.cache.atlas.ImageDecoder;
import com.axhive.cache.atlas.ImageSize;
import com.google.inject.Singleton;

import java.util.EnumSet;

@Singleton
public class TunekastImageDecoder implements ImageDecoder {

	public TunekastImageDecoder(){
		
	}
	
	/**
	 * Returns null when the full decode fails, in which case only the optional clear-color bands
	 * have been drawn. Otherwise it returns the destination size under Fit and the drawn size in
	 * other modes.
	 */
	@Override
	public ImageSize decode(byte[] rawImage, Bitmap destinationBitmap,
			Rect destinationRect, EnumSet<CenteringOptions> centerintOptions,
			Integer clearColor) {
		
		ImageSize actualSize = null;
		
		BitmapFactory.Options optionsSizeFetch = new BitmapFactory.Options();
		optionsSizeFetch.inJustDecodeBounds = true;
		BitmapFactory.decodeByteArray(rawImage, 0, rawImage.length, optionsSizeFetch);
		
		int fetchedWidth = optionsSizeFetch.outWidth;
		int fetchedHeight = optionsSizeFetch.outHeight;
		double ratio = (double) fetchedWidth / (double)fetchedHeight;
		
		int measuredWidth = fetchedWidth;
		int measuredHeight = fetchedHeight;
		
		Rect rectToDraw;
		
		rectToDraw = new Rect(0, 0, fetchedWidth, fetchedHeight);
		
		// Crop keeps source pixels at full scale and takes a centered window of at most the
		// destination size. For example, a 400x300 source into 200x200 gives left 100, right 300,
		// top 50, bottom 250.
		if (centerintOptions.contains(CenteringOptions.Crop)) {
			
			int left;
			int right;
			if (measuredWidth > destinationRect.width()) {
				// measured width should be set to apropriate size
				left = (measuredWidth - destinationRect.width()) / 2;
				measuredWidth = destinationRect.width();
				right = left + destinationRect.width();

				
			} else {
				left = 0;
				right = left + measuredWidth;
			}
			
			int top;
			int bottom;
			if (measuredHeight > destinationRect.height()) {
				// measured height should be set to apropriate size
				top = (measuredHeight - destinationRect.height()) / 2;
				measuredHeight = destinationRect.height();
				bottom = top + destinationRect.height();
			} else {
				top = 0;
				bottom = top + measuredHeight;
			}
			
			rectToDraw = new Rect(left, top, right, bottom);
			
		} else {
			// Fit matches the destination width first and falls back to the height if that
			// overflows. For example, 200x400 into 300x300 first gives 300x600, then 150x300.
			if (centerintOptions.contains(CenteringOptions.Fit)) {
				measuredWidth = destinationRect.width();
				measuredHeight = (int) ((double)measuredWidth / ratio);
				if (measuredHeight > destinationRect.height()) {
					measuredHeight = destinationRect.height();
					measuredWidth = (int) ((double)measuredHeight * ratio);
				}
			} else {
				// Without Fit or Crop the image is only shrunk, never enlarged, and each side is
				// checked in turn, so a result that is still too tall is shrunk again by height.
				if (measuredWidth > destinationRect.width()) {
					// measured width should be set to apropriate size
					measuredWidth = destinationRect.width();
					
					measuredHeight = (int) ((double)measuredWidth / ratio);

				}
				
				if (measuredHeight > destinationRect.height()) {
					// measured height should be set to apropriate size
					measuredHeight = destinationRect.height();
					
					measuredWidth = (int) ((double)measuredHeight * ratio);
				}
			}
		}
		
		// Crop skips the loop, so scale stays 1 and the crop rectangle stays valid in full-size
		// decode coordinates.
		int scale = 1;
		
		if (!centerintOptions.contains(CenteringOptions.Crop)) {
			
			// Raises the factor while the next one would still leave both sides above the target.
			// For example, 1000x800 toward 300x240 stops at 3, because a factor of 4 gives
			// 250x200. drawBitmap later scales the decode to the exact size.
			while(
					fetchedHeight > measuredHeight 
					&&
					fetchedWidth > measuredWidth
			){
				fetchedHeight = optionsSizeFetch.outHeight / (scale + 1);
				fetchedWidth = optionsSizeFetch.outWidth / (scale + 1); 
				if(fetchedHeight > measuredHeight
				&&
				fetchedWidth > measuredWidth
				){
					scale++;
				}
			}
		}
		int measuredStartTop = 0;
		int measuredStartLeft = 0;
		
		// Offsets exist only under Fit; in every other mode the image is drawn at the
		// destination's top-left corner.
		if (centerintOptions.contains(CenteringOptions.Fit)) {
			if (centerintOptions.contains(CenteringOptions.CenterVertical)) {
				measuredStartTop = (destinationRect.height() - measuredHeight) / 2;
			}
			if (centerintOptions.contains(CenteringOptions.CenterHorizontal)) {
				measuredStartLeft = (destinationRect.width() - measuredWidth) / 2;
			}
		}
		
		
		
		Canvas canvas = new Canvas(destinationBitmap);
		
		// Paints left and right strips over the full height, then top and bottom strips over the
		// full width; with zero offsets the left and top strips are empty.
		if (clearColor != null) {
			Paint p = new Paint();
			p.setColor(clearColor);
			Rect backupRect;
			backupRect = new Rect(
					destinationRect.left,
					destinationRect.top,
					destinationRect.left + measuredStartLeft,
					destinationRect.bottom
			);
			
			canvas.drawRect(backupRect, p);
			
			backupRect = new Rect(
					destinationRect.left + measuredStartLeft + measuredWidth,
					destinationRect.top,
					destinationRect.right,
					destinationRect.bottom
			);
			
			canvas.drawRect(backupRect, p);
			
			backupRect = new Rect(
					destinationRect.left, 
					destinationRect.top, 
					destinationRect.right, 
					destinationRect.top + measuredStartTop
			);
			
			canvas.drawRect(backupRect, p);

			backupRect = new Rect(
					destinationRect.left,
					destinationRect.top + measuredStartTop + measuredHeight,
					destinationRect.right,
					destinationRect.bottom
			);
			canvas.drawRect(backupRect, p);
		}
		
		// The bounds-only options are reused, so inJustDecodeBounds must be switched off here or
		// no pixels would be decoded.
		optionsSizeFetch.inJustDecodeBounds = false;
		optionsSizeFetch.inSampleSize = scale;
		Bitmap toReturn = BitmapFactory.decodeByteArray(rawImage, 0, rawImage.length, optionsSizeFetch);
		
		if(toReturn != null){
			if (!centerintOptions.contains(CenteringOptions.Crop)) {
				// Outside Crop the whole subsampled bitmap is the source, since its size depends
				// on the factor the decoder actually applied.
				rectToDraw = new Rect(0, 0, toReturn.getWidth(), toReturn.getHeight());
			}
		
			canvas.drawBitmap(
				toReturn, 
				rectToDraw, 
				new Rect(
					destinationRect.left + measuredStartLeft, 
					destinationRect.top + measuredStartTop, 
					destinationRect.left + measuredStartLeft + measuredWidth, 
					destinationRect.top + measuredStartTop + measuredHeight
				),
				null
			);
			
			toReturn.recycle();
			System.gc();
			if(centerintOptions.contains(CenteringOptions.Fit)) {
				actualSize = new ImageSize(destinationRect.width(), destinationRect.height());
			} else {
				actualSize = new ImageSize(measuredWidth, measuredHeight);
			}
		}

		return actualSize;
	}
	
	/**
	 * Returns null for null or empty input, and otherwise whatever BitmapFactory returns, which is
	 * null for undecodable bytes.
	 */
	@Override
	public Bitmap decode(byte[] rawImage, boolean isInputShareable, boolean isPurgeable, Bitmap.Config preferredConfig) {
		Bitmap toReturn = null;
		
		if(rawImage != null && rawImage.length > 0){
			BitmapFactory.Options options = new BitmapFactory.Options();
			options.inInputShareable = isInputShareable;
			options.inPreferredConfig = preferredConfig;
			options.inPurgeable = isPurgeable;
			
			toReturn = BitmapFactory.decodeByteArray(rawImage, 0, rawImage.length, options);
		}
		
		return toReturn;
	}
	
	@Override
	public ImageSize getSize(byte[] rawImage){
		 BitmapFactory.Options options = new BitmapFactory.Options();
	        options.inJustDecodeBounds = true;
	        BitmapFactory.decodeByteArray(rawImage, 0, rawImage.length, options);
	        
	        return new ImageSize(options.outWidth, options.outHeight);
	}
	
	
}
