/*
 * Receives an alarm broadcast carrying hour, minute and request-code extras and lets
 * AlarmSetup.getNextAlarmTime decide what happens. A result of 0 opens the stored StationProfile's
 * alarm URL with false. Any other result may first open that URL with true, and then always starts
 * a new wait period.
 */
package com.mirabex.tunekast3.utils;

import android.content.Context;
import android.content.Intent;

import com.mirabex.tunekast3.models.AlarmSetup;
import com.mirabex.tunekast3.models.StationProfile;
import com.google.inject.Inject;

import roboguice.receiver.RoboBroadcastReceiver;

public class AlarmBroadcastReceiver extends RoboBroadcastReceiver
{
	@Inject
	StorageDAO storageDAO; 
	
	@Override
	protected void handleReceive(Context context, Intent intent)
	{
		super.handleReceive(context, intent);
		
		// Missing extras default to -1. Only hour and minute are checked, so a missing code still
		// reaches startWaitPediod as -1.
		int alarmHour = intent.getIntExtra("ALARM_HOUR", -1);
		int alarmMinute = intent.getIntExtra("ALARM_MINUTE", -1);
		int code = intent.getIntExtra("ALARM_INTENT_ID", -1);
		
		if ((alarmHour != -1) && (alarmMinute != -1))
		{
			long delay[] = new long[1];
			long alarmPeriod = AlarmSetup.getNextAlarmTime(alarmHour, alarmMinute, delay);
			
			if (alarmPeriod == 0)
			{
				StationProfile station = (StationProfile)storageDAO.restoreDataWithParam(StationProfile.class, false);
				if (station != null)
				{
					AlarmSetup.openAlarmActivity(context, station.getAlarmUrl(), false);
				}
			}
			else
			{
				//has been called during wait period.
				if ((delay[0] > 0) && (delay[0] < 60000L) && (!MirabexAppUtils.getRunningInstance(context)))
				{
					// Reached only when delay[0] lies strictly between 0 and 60000 and
					// getRunningInstance returns false; a null profile skips the open.
					StationProfile station = (StationProfile)storageDAO.restoreDataWithParam(StationProfile.class, false);
					if (station != null)
					{
						AlarmSetup.openAlarmActivity(context, station.getAlarmUrl(), true);
					}
				}
				
				AlarmSetup.startWaitPediod(context, alarmHour, alarmMinute, alarmPeriod, code);
			}
		}
	}
}
