/*
 * Shrinks a bitmap by collapsing each run of adjacent columns with matching checksums into one
 * column, and stretches those columns back out when drawn. build scans the pixels twice with the
 * same run rules: the first pass sizes the compressed bitmap, and the second copies columns into
 * it while filling map, which is indexed by compressed column. draw walks map from left to right,
 * drawing copied spans one to one and stretching single columns, while the intrinsic size reports
 * the source size. save writes the bitmap as PNG plus the source width and map as properties into
 * one folder, and load reads that pair back.
 */
package com.mirabex.tunekast3.optimization;

import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;

import com.axhive.logging.LogFactory;
import com.axhive.utils.StringUtils;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Arrays;
import java.util.Properties;

public class SimpleHorizontalCompressionDrawable extends BitmapDrawable {

	/**
	 * Property keys shared by save and load; map is stored as comma-separated integers.
	 */
	private static final String MAP_KEY = "map";
	private static final String WIDTH_KEY = "width";
	
	/**
	 * Width before compression, used by draw and reported as intrinsic width; the height never
	 * changes because only columns are removed.
	 */
	private int 				sourceBitmapWidth; 
	private int 				sourceBitmapHeight; 
	/**
	 * The first column of a copied span holds the span's length and the other columns of that span
	 * stay 0, so draw never reads them.
	 */
	private int[] 				map;
	
	private static final String IMAGE_FILENAME = "image.png";
	private static final String FIELDS_FILENAME = "fields.properties";
	
	
	/**
	 * Returns null if the folder, image or fields file is missing, if the image fails to decode,
	 * if either property is empty, or if any value fails to parse.
	 */
	public static SimpleHorizontalCompressionDrawable load(Resources resources, File containingFolder)
	{
		File imageFile = new File(containingFolder, IMAGE_FILENAME);
		File dataFile = new File(containingFolder, FIELDS_FILENAME);
		if(containingFolder.exists() == false || imageFile.exists() == false || dataFile.exists() == false)
		{
			return null;
		}
		
		Bitmap bm = BitmapFactory.decodeFile(imageFile.getAbsolutePath());
		if(bm == null) return null;
		
		SimpleHorizontalCompressionDrawable ret = null;
		
		Properties props = new Properties();
		try
		{
			FileInputStream is = new FileInputStream(dataFile);
			try
			{
				props.load(is);
				String mapStr = props.getProperty(MAP_KEY, "");
				String widthStr = props.getProperty(WIDTH_KEY, "");
				if(StringUtils.isNotEmpty(mapStr) && StringUtils.isNotEmpty(widthStr))
				{
					try
					{
						int width = Integer.parseInt(widthStr);
						// For example "2,0,-3,1" gives four entries, one per compressed column.
						String[] tmpMap = mapStr.split(",");
						int[] map = new int[tmpMap.length];	
						for(int i = 0; i < map.length; i++) map[i] = Integer.parseInt(tmpMap[i]);
						ret = new SimpleHorizontalCompressionDrawable(resources, bm, map, width);
					}
					catch(Exception e)
					{
						LogFactory.get().w(SimpleHorizontalCompressionDrawable.class, "can't parse fields", e);
					}
				}
			}
			finally
			{
				// A close failure is only logged, and a drawable already built is still returned.
				try{ is.close(); }catch(IOException e){LogFactory.get().w(SimpleHorizontalCompressionDrawable.class, "can't close input stream", e);}
			}
		}
		catch(IOException e)
		{
			LogFactory.get().w(SimpleHorizontalCompressionDrawable.class, "can't load properies", e);
		}
		
		return ret;
	}
	
	/**
	 * Needs a bitmap at least two columns wide, since checks[1] is read before the loops. Columns
	 * with equal checksums are treated as identical. bytesPerPixel only feeds the logged memory
	 * figures.
	 */
	public static SimpleHorizontalCompressionDrawable build(Bitmap bitmap, Resources resources, Bitmap.Config bitmapConfig)
	{
		int bytesPerPixel = bitmapConfig == Bitmap.Config.ARGB_4444 ? 2: 4;
		
		int height = bitmap.getHeight();
		int width = bitmap.getWidth();
		
		int[] pixels = new int[width*height];
		bitmap.getPixels(pixels, 0, width, 0, 0, width, height);
		// per-column checksum used to detect identical neighbouring columns
		int[] checks = new int[width];
		Arrays.fill(checks, 0);
		for(int i = 0, j = 0; j < height; j++)
			for(int k = 0; k < width; k++)
			{
				// Pixels are in row-major order, so i steps across each row and every column k
				// folds in one pixel per row.
				checks[k] = 13*checks[k] + pixels[i];
				i++;
			}

		System.gc();
		
		int newWidth = 0;
		// i marks the boundary between columns i-1 and i, and j is the start of the open segment.
		// curTheSame is false at i == width, so the last segment is always closed. Trace for
		// checksums A,B,C,C,C,D: at i=3 columns 0-1 close (j=2), at i=5 the run 2-4 closes as one
		// column, and at i=6 column 5 closes, so newWidth = 4.
		boolean theSame = (checks[1] == checks[0]);
		for(int i = 1, j = 0; i <= width; i++)
		{
			boolean curTheSame = i > 0 && i < width && (checks[i-1] == checks[i]); 
			if(curTheSame != theSame || i == width)
			{
				if(curTheSame)
				{
					// Column i-1 is left out because it begins the identical run.
					newWidth += i - j - 1;
					j = i - 1;
				}
				else if(!theSame)
				{
					newWidth += i - j;
					j = i;
				}
				else
				{
					// A whole identical run costs one output column.
					newWidth++;
					j = i;
				}
				theSame = curTheSame;
			}
		}
		
		Bitmap compressedBitmap = Bitmap.createBitmap(newWidth, height, bitmapConfig);
		// positive entry: number of columns copied as is; negative entry: one column stretched over -entry columns
		int[] map = new int[newWidth];
		Arrays.fill(map, 0);
		Canvas canvas = new Canvas(compressedBitmap);
		
		newWidth = 0;
		// This pass must repeat the first pass's decisions exactly, so that the copied spans fill
		// the newWidth columns allocated above.
		theSame = (checks[1] == checks[0]);
		for(int i = 1, j = 0; i <= width; i++)
		{
			boolean curTheSame = i > 0 && i < width && (checks[i-1] == checks[i]); 
			if(curTheSame != theSame || i == width)
			{
				if(curTheSame)
				{
					canvas.drawBitmap(bitmap, new Rect(j,0,i-1,height), new Rect(newWidth,0,newWidth+i-j-1,height), null);
					// In the A,B,C,C,C,D trace, map ends up as [2,0,-3,1].
					map[newWidth] = i - j - 1;
					newWidth += i - j - 1;
					j = i - 1;
				}
				else if(!theSame)
				{
					canvas.drawBitmap(bitmap, new Rect(j,0,i,height), new Rect(newWidth,0,newWidth+i-j,height), null);
					map[newWidth] = i - j;
					newWidth += i - j;
					j = i;
				}
				else
				{
					canvas.drawBitmap(bitmap, new Rect(j,0,j+1,height), new Rect(newWidth,0,newWidth+1,height), null);
					map[newWidth] = -(i-j);
					newWidth++;
					j = i;
				}
				theSame = curTheSame;
			}
		}		
		
		System.gc();

		SimpleHorizontalCompressionDrawable ret = new SimpleHorizontalCompressionDrawable(resources, compressedBitmap, map, width);
		// Estimates for the log only. Six columns reduced to four gives 4/6*100 = 66 after
		// truncation, which is logged as 34%.
		int memoryOfOriginal = width*height*bytesPerPixel;
		int memoryNow = newWidth*height*bytesPerPixel;
		LogFactory.get().i(SimpleHorizontalCompressionDrawable.class, "-------------------------------------");
		LogFactory.get().i(SimpleHorizontalCompressionDrawable.class, "size = "+width + "x"+height);
		LogFactory.get().i(SimpleHorizontalCompressionDrawable.class, "memoryOfOriginal = "+memoryOfOriginal);
		LogFactory.get().i(SimpleHorizontalCompressionDrawable.class, "memoryNow = "+memoryNow);
		LogFactory.get().i(SimpleHorizontalCompressionDrawable.class, "profit = "+(100-(int)((double)memoryNow/(double)memoryOfOriginal*100))+"%");
		
		
		return ret;
	}
		
	public SimpleHorizontalCompressionDrawable(Resources resources, Bitmap bitmap, int[] map, int sourceBitmapWidth) {
		super(resources, bitmap);
		this.map = map;
		this.sourceBitmapWidth = sourceBitmapWidth;
		// The compressed bitmap has the same height as the source.
		this.sourceBitmapHeight = bitmap.getHeight();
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
			LogFactory.get().e(SimpleHorizontalCompressionDrawable.class, "can't save image", e);				
		}

		Properties props = new Properties();
		props.put(WIDTH_KEY, Integer.toString(sourceBitmapWidth));
		
		StringBuilder mapBuf = new StringBuilder();
		for(int i = 0; i < map.length; i++)
		{
			mapBuf.append(Integer.toString(map[i]));
			if(i < map.length - 1) mapBuf.append(",");
		}
		props.put(MAP_KEY, mapBuf.toString());
		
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
			LogFactory.get().e(SimpleHorizontalCompressionDrawable.class, "can't save fields", e);				
		}
	}	

	@Override
	public int getIntrinsicHeight() {
		return sourceBitmapHeight;
	}

	@Override
	public int getIntrinsicWidth() {
		// Layouts size this drawable as the uncompressed image.
		return sourceBitmapWidth;
	}

	@Override
	public void draw(Canvas canvas) {
		int x = 0, y = 0;
		
		canvas.save();
		
		Rect r = getBounds();
		// Scales from source size to bounds, so the map's source-pixel offsets land in bounds
		// space. The translate comes before the scale, so r.left and r.top are not scaled.
		canvas.translate(r.left, r.top);
		canvas.scale((float)r.width()/(float)sourceBitmapWidth, (float)r.height()/(float)sourceBitmapHeight);
		
		// i is the compressed column and x the output column in source space; y stays 0. A
		// positive entry moves i past its whole span to the next nonzero entry. With map
		// [2,0,-3,1], columns 0-1 go to x 0-2, column 2 is stretched over x 2-5, and column 3 goes
		// to x 5-6.
		for(int i = 0; i < map.length;)
		{
			if(map[i] < 0)
			{
				canvas.drawBitmap(getBitmap(), new Rect(i,y,i+1,y+sourceBitmapHeight), new Rect(x,y,x-map[i],y+sourceBitmapHeight), getPaint());
				x += -map[i];
				i++;
			}
			else
			{
				canvas.drawBitmap(getBitmap(), new Rect(i,y,i+map[i],y+sourceBitmapHeight), new Rect(x,y,x+map[i],y+sourceBitmapHeight), getPaint());
				x += map[i];
				i += map[i];
			}
		}
		
		canvas.restore();
	}	
}
