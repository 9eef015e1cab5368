/*
 * Runs the same alarm decision as AlarmBroadcastReceiver, but takes hour, minute and
 * pending-intent code from the stored AlarmSetup instead of from intent extras. This lets a saved
 * alarm be acted on when the broadcast carries none of them.
 */
package com.mirabex.tunekast3.utils;

import android.content.Context;
import android.content.Intent;

import com.mirabex.tunekast3.models.AlarmSetup;
import com.mirabex.tunekast3.models.StationProfile;
import com.axhive.logging.LogFactory;
import com.google.inject.Inject;

import roboguice.receiver.RoboBroadcastReceiver;

public class BootReceiver extends RoboBroadcastReceiver
{
	@Inject
	StorageDAO storageDAO;
	
	@Override
	protected void handleReceive(Context context, Intent intent) 
	{
		super.handleReceive(context, intent);
		
		AlarmSetup alarmSetup = (AlarmSetup)storageDAO.restoreData(AlarmSetup.class);
		
		int alarmHour = alarmSetup.getPreStartHour();
		int alarmMinute = alarmSetup.getPreStartMinute();
		int code = alarmSetup.getLastPendingIntentCode();
		
		// All three stored values must differ from -1. If any equals -1, nothing is scheduled and
		// only an error is logged.
		if ( (code != -1) && (alarmHour != -1) && (alarmMinute != -1))
		{
			// The one-element array lets getNextAlarmTime hand back a second value, read as
			// delay[0] only in the non-zero branch.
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
					StationProfile station = (StationProfile)storageDAO.restoreDataWithParam(StationProfile.class, false);
					if (station != null)
					{
						AlarmSetup.openAlarmActivity(context, station.getAlarmUrl(), true);
					}
				}
				
				// Runs on every non-zero result, whether or not the alarm activity was opened just
				// above.
				AlarmSetup.startWaitPediod(context, alarmHour, alarmMinute, alarmPeriod, code);
			}
		}
		else
		{
			LogFactory.get().e(BootReceiver.class, "wrong Alarm Time");
		}
	}
}
