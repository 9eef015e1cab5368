/*
 * Crops a bitmap to the box holding every pixel that differs from its top-left colour, and draws
 * that colour wherever the crop is absent. build finds the box and copies it into a new bitmap. It
 * keeps the box origin, the background colour and the density-scaled source size. draw fills the
 * reported size with the colour and places the cropped bitmap at the stored origin, scaled to the
 * bounds. save and load store the crop as PNG and the five numbers as properties in one folder.
 */
package com.mirabex.tunekast3.optimization;

import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;

import com.axhive.logging.LogFactory;
import com.axhive.utils.StringUtils;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Properties;

public class SimpleTrimDrawable extends BitmapDrawable
{	
	private static final String STARTX_KEY = "startx";
	private static final String STARTY_KEY = "starty";
	private static final String WIDTH_KEY = "width";
	private static final String HEIGHT_KEY = "height";
	private static final String COLOR_KEY = "color";
	
	
	/**
	 * startX and startY are in source-bitmap pixels. width and height are the intrinsic size,
	 * which build takes from the density-scaled source.
	 */
	private	int startX;
	private int startY;
	private int width;
	private int height;
	private int backgroundColor;
	
	private static final String IMAGE_FILENAME = "image.png";
	private static final String FIELDS_FILENAME = "fields.properties";
	
	/**
	 * Returns null if any file is missing, if the image fails to decode, or if any of the five
	 * properties is empty or fails to parse as an int.
	 */
	public static SimpleTrimDrawable load(Resources resources, File containingFolder)
	{
		File imageFile = new File(containingFolder, IMAGE_FILENAME);
		File dataFile = new File(containingFolder, FIELDS_FILENAME);
		if(containingFolder.exists() == false || imageFile.exists() == false || dataFile.exists() == false)
		{
			return null;
		}
		
		Bitmap bm = BitmapFactory.decodeFile(imageFile.getAbsolutePath());
		if(bm == null) return null;
		
		SimpleTrimDrawable ret = null;
		
		Properties props = new Properties();
		try
		{
			FileInputStream is = new FileInputStream(dataFile);
			try
			{
				props.load(is);
				String widthStr = props.getProperty(WIDTH_KEY, "");
				String heightStr = props.getProperty(HEIGHT_KEY, "");
				String startXStr = props.getProperty(STARTX_KEY, "");
				String startYStr = props.getProperty(STARTY_KEY, "");
				String colorStr = props.getProperty(COLOR_KEY, "");
				if(StringUtils.isNotEmpty(heightStr) 
				&& StringUtils.isNotEmpty(widthStr)
				&& StringUtils.isNotEmpty(startXStr)
				&& StringUtils.isNotEmpty(startYStr)
				&& StringUtils.isNotEmpty(colorStr)
						)
				{
					try
					{
						int width = Integer.parseInt(widthStr);
						int height = Integer.parseInt(heightStr);
						int startX = Integer.parseInt(startXStr);
						int startY = Integer.parseInt(startYStr);
						int color = Integer.parseInt(colorStr);
						ret = new SimpleTrimDrawable(resources, bm, startX, startY, width, height, color);
					}
					catch(Exception e)
					{
						LogFactory.get().w(SimpleTrimDrawable.class, "can't parse fields", e);
					}
				}
			}
			finally
			{
				try{ is.close(); }catch(IOException e){LogFactory.get().w(SimpleTrimDrawable.class, "can't close input stream", e);}
			}
		}
		catch(IOException e)
		{
			LogFactory.get().w(SimpleTrimDrawable.class, "can't load properies", e);
		}
		
		return ret;
	}

	public static SimpleTrimDrawable build(Resources resources, Bitmap bitmap, Bitmap.Config bitmapConfig)
	{
		int bytesPerPixel = bitmapConfig == Bitmap.Config.ARGB_4444 ? 2: 4;
		
		int[] pixels = new int[bitmap.getWidth()*bitmap.getHeight()];
		bitmap.getPixels(pixels, 0, bitmap.getWidth(), 0, 0, bitmap.getWidth(), bitmap.getHeight());
		
		SimpleTrimDrawable ret;
		
		// the top-left pixel is taken as the background colour to trim away
		int backgroundColor = pixels[0];
		// Each start begins at the far edge and each end at 0, so the first data pixel sets both;
		// the ends are exclusive.
		int startX = bitmap.getWidth(), endX = 0;
		int startY = bitmap.getHeight(), endY = 0;
		for(int i = 0, y = 0; y < bitmap.getHeight(); y++)
		{
			boolean rowContainsData = false;
			
			for(int x = 0; x < bitmap.getWidth(); x++)
			{
				if(pixels[i] != backgroundColor)
				{
					if(rowContainsData == false)
					{
						// Within a row only the first differing pixel can lower startX, because
						// later ones have a larger x.
						startX = Math.min(startX, x);
						rowContainsData = true;
					}
					endX = Math.max(endX, x + 1);
				}
				i++;
			}
			if(rowContainsData)
			{
				if(startY > y)
				{
					startY = y;
				}
				// Rows are scanned top to bottom, so the last row holding data sets endY.
				endY = y + 1;
			}
		}
		// If no pixel differs from the background, end stays below start and the box falls back to
		// 1x1 at the origin. Example: a 5x4 bitmap whose only differing pixels are (1,1) and (3,2)
		// gives startX=1, endX=4, startY=1, endY=3, which is a 3x2 crop.
		if(endX < startX) {startX = 0; endX = 1;}
		if(endY < startY) {startY = 0; endY = 1;}
		LogFactory.get().i(SimpleTrimDrawable.class, "-------------------------------------");
		LogFactory.get().i(SimpleTrimDrawable.class, "size = "+bitmap.getWidth() + "x"+bitmap.getHeight());
		LogFactory.get().i(SimpleTrimDrawable.class, "startX = "+startX);
		LogFactory.get().i(SimpleTrimDrawable.class, "endX = "+endX);
		LogFactory.get().i(SimpleTrimDrawable.class, "startY = "+startY);
		LogFactory.get().i(SimpleTrimDrawable.class, "endY = "+endY);
		int height = bitmap.getHeight();
		int memoryOfOriginal = bitmap.getWidth()*height*bytesPerPixel;
		// Used only for the log lines below; profit is the percentage of memory saved.
		int memoryOfTrimmed = (endY-startY)*(endX-startX)*bytesPerPixel;
		LogFactory.get().i(SimpleTrimDrawable.class, "memoryOfOriginal = "+memoryOfOriginal);
		LogFactory.get().i(SimpleTrimDrawable.class, "memoryOfTrimmed = "+memoryOfTrimmed);
		LogFactory.get().i(SimpleTrimDrawable.class, "profit = "+(100-(int)((double)memoryOfTrimmed/(double)memoryOfOriginal*100))+"%");
		System.gc();		

		// The intrinsic size is scaled for the display density, while the crop offsets stay in
		// source pixels.
		int compressedBitmapWidth = bitmap.getScaledWidth(resources.getDisplayMetrics());
		int compressedBitmapHeight = bitmap.getScaledHeight(resources.getDisplayMetrics());
		
		Bitmap compressedBitmap = Bitmap.createBitmap(endX-startX, endY-startY, bitmapConfig); 
		Canvas canvas = new Canvas(compressedBitmap);
		canvas.drawBitmap(bitmap, new Rect(startX, startY, endX, endY), new Rect(0,0,endX-startX, endY-startY), null);
		
		ret = new SimpleTrimDrawable(resources, compressedBitmap, startX, startY, compressedBitmapWidth, compressedBitmapHeight, backgroundColor);
		return ret;
	}
		
	public SimpleTrimDrawable(Resources resources, Bitmap bitmap, int startX, int startY, int width, int height, int backgroundColor) {
		super(resources, bitmap);
		this.startX = startX;
		this.startY = startY;
		this.backgroundColor = backgroundColor;
		this.width = width;
		this.height = height;
	}
	
	/**
	 * Does nothing if the folder is missing. Old files are deleted first. An image write failure
	 * is logged, and the fields file is still written.
	 */
	public void save(File compressedImageFolder)
	{
		File imageFile = new File(compressedImageFolder, IMAGE_FILENAME);
		File dataFile = new File(compressedImageFolder, FIELDS_FILENAME);

		if(compressedImageFolder.exists() == false)
		{
			return;
		}
		
		if(imageFile.exists())
		{
			imageFile.delete();
		}
		if(dataFile.exists())
		{
			dataFile.delete();
		}
		
		FileOutputStream fileOutput;
		try
		{
			fileOutput = new FileOutputStream(imageFile);
			try
			{
				getBitmap().compress(Bitmap.CompressFormat.PNG, 100, fileOutput);
			}
			finally
			{
				fileOutput.close();
			}
		}
		catch(IOException e)
		{
			LogFactory.get().e(SimpleTrimDrawable.class, "can't save image", e);				
		}

		Properties props = new Properties();
		props.put(WIDTH_KEY, Integer.toString(width));
		props.put(HEIGHT_KEY, Integer.toString(height));
		props.put(STARTX_KEY, Integer.toString(startX));
		props.put(STARTY_KEY, Integer.toString(startY));
		// The colour is written as a signed decimal int, and load's Integer.parseInt reads it back
		// unchanged.
		props.put(COLOR_KEY, Integer.toString(backgroundColor));
		
		FileOutputStream fieldsOutputString;
		try
		{
			fieldsOutputString = new FileOutputStream(dataFile);
			try
			{
				props.store(fieldsOutputString, "");
			}
			finally
			{
				fieldsOutputString.close();
			}
		}
		catch(IOException e)
		{
			LogFactory.get().e(SimpleTrimDrawable.class, "can't save fields", e);				
		}
	}
	
	
	@Override
	public int getIntrinsicHeight() {
		return height;
	}

	@Override
	public int getIntrinsicWidth() {
		return width;
	}

	@Override
	public void draw(Canvas canvas) {
		// Fills the whole intrinsic area with the background colour, then draws the trimmed region
		// at its original offset. The canvas is translated and scaled to the bounds here.
		Rect bounds = getBounds();
		int saveCount = canvas.save();
		canvas.translate(bounds.left, bounds.top);
		canvas.scale((float) bounds.width() / width, (float) bounds.height() / height);
		// The fill uses its own Paint, so the drawable's paint, with its alpha or filter, applies
		// only to the bitmap.
		Paint paint = new Paint();
		paint.setColor(backgroundColor);
		canvas.drawRect(new Rect(0, 0, width, height), paint);

		int bitmapHeight = getBitmap().getHeight();
		int bitmapWidth = getBitmap().getWidth();
		// The whole cropped bitmap is the source, and it is placed at the crop origin inside the
		// width by height area.
		canvas.drawBitmap(getBitmap(), new Rect(0,0,bitmapWidth,bitmapHeight), new Rect(startX, startY, startX + bitmapWidth, startY + bitmapHeight), getPaint());
		canvas.restoreToCount(saveCount);
	}

}
