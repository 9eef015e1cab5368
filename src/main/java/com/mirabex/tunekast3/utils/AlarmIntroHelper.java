/*
 * Instance wrapper around the static StationLoaderHelper.getAlarmIntroUrl, plus a completion/error
 * callback interface.
 */
package com.mirabex.tunekast3.utils;

import android.content.Context;

/**
 * StationLoaderHelper is using for loading!
 */
public class AlarmIntroHelper
{
	public String getAlarmIntroUrl(Context context)
	{
		return StationLoaderHelper.getAlarmIntroUrl(context);
	}
	
	public static interface AlarmIntroListener
	{
		public void onComplete();
		public void onError();
	}
}
