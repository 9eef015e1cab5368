/*
 * Reports external storage state and free space, and builds file paths inside the app's external
 * "alarms" folder.
 */
package com.mirabex.tunekast3.utils;

import android.content.Context;
import android.os.Environment;
import android.os.StatFs;

import com.google.inject.Singleton;

import java.io.File;

@Singleton
public class CardUtils
{
	
	public boolean isSDCardAvailable()
	{
		return Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED);

	}
	
	public long getAvailableBytesOnSDCard()
	{
        long result = -1;
		if (isSDCardAvailable())
        {
            StatFs statFs = new StatFs(Environment.getExternalStorageDirectory().getPath());
            // Casting the block size to long makes the product a long: 1,000,000 blocks × 4096
            // bytes = 4,096,000,000, which exceeds the int range.
            result = statFs.getAvailableBlocks() * (long)statFs.getBlockSize();
        }
		return result;
		
	}
	
	public File getPathToAlarmsDir(Context context, String fileName)
	{
		File alarmsFolder = new File(context.getExternalFilesDir(null), "alarms");
		// Only the folder is created here; the returned File itself is not.
		alarmsFolder.mkdirs();

        return new File(alarmsFolder, fileName);
	}
}
