/*
 * Refreshes MainActivity's timer panel and reschedules itself on the activity's handler every
 * second. A shutdown delay of -1 means no sleep timer is running. In that case, if an alarm is
 * set, the panel shows the hours and minutes until the alarm's pre-start time; otherwise the panel
 * is hidden and the loop ends. With a sleep timer running, the panel shows the minutes and seconds
 * left and finishes the activity once the delay has elapsed. Each run either posts itself again or
 * stops, so one post keeps the loop going.
 */
package com.mirabex.tunekast3.activities.utils;

import android.view.View;

import com.mirabex.tunekast3.R;
import com.mirabex.tunekast3.activities.MainActivity;
import com.mirabex.tunekast3.models.AlarmSetup;

import java.util.Calendar;

public class TimerViewSetup implements Runnable {

	private MainActivity activity;
	
	public TimerViewSetup(MainActivity activity) {
		this.activity = activity;
	}

	@Override
	public void run() {
		boolean needExitApp = false;
		boolean needStop = false;
		int delay = 1000;
		if (activity.getAlarmSetup().getShutdownDelay() == -1) {
			if (activity.getAlarmSetup().isAlarmSet() || activity.getAlarmSetup().isAlarmSetExternal()) {
				{
					Calendar now = Calendar.getInstance();
					Calendar alarmTime = Calendar.getInstance();
					alarmTime.set(Calendar.HOUR_OF_DAY, activity.getAlarmSetup().getPreStartHour());
					alarmTime.set(Calendar.MINUTE, activity.getAlarmSetup().getPreStartMinute());
					alarmTime.set(Calendar.SECOND, 0);
					alarmTime.set(Calendar.MILLISECOND, 0);
					// If today's pre-start time has already passed, the target moves to tomorrow.
					// For example, at 22:30 an alarm for 06:15 counts to 06:15 the next day.
					if(now.after(alarmTime)){
						alarmTime.add(Calendar.DATE, 1);
					}
					// subtract the current time to get the time left until the alarm
					alarmTime.add(Calendar.HOUR_OF_DAY, - now.get(Calendar.HOUR_OF_DAY));
					alarmTime.add(Calendar.MINUTE, - now.get(Calendar.MINUTE));
					alarmTime.add(Calendar.SECOND, - now.get(Calendar.SECOND));
					alarmTime.add(Calendar.MILLISECOND, - now.get(Calendar.MILLISECOND));
					// After subtracting the current time, the alarm calendar's time of day is the
					// remaining span. The added minute rounds a partial minute up. Example: at
					// 22:30:20 with the target 06:15 tomorrow, the span is 07:44:40, which becomes
					// 07:45:40 and shows as 7 hours 45 minutes.
					alarmTime.add(Calendar.MINUTE, 1);
					int hours = alarmTime.get(Calendar.HOUR_OF_DAY);
					int minutes = alarmTime.get(Calendar.MINUTE);
					// A span just under 24 hours wraps to 0:00 once the minute is added, for
					// example at 06:15:00.500 for an alarm at 06:15. It is shown as 23 hours 60
					// minutes instead.
					if (hours == 0 && minutes == 0) {
						hours = 23;
						minutes = 60;
					}
					activity.timerTextLabel.setText(activity.getString(R.string.main_timer_alarm_label));
					activity.timerTextTimer.setText(String.format(activity.getString(R.string.main_timer_alarm_timer), hours, minutes));
					activity.timerTextHit.setText(activity.getString(R.string.main_timer_alarm_hint));
					delay = 1000;
				}
			} else {
				needStop = true;
			}
		} else {
			// The number of milliseconds since the sleep timer was started.
			long delta = Calendar.getInstance().getTimeInMillis() - activity.getAlarmSetup().getShutdownSetTime();
			if (delta >= activity.getAlarmSetup().getShutdownDelay()) {
				needStop = true;
				needExitApp = true;
			} else {
				if (delta < 0) { // clock is now before the shutdown set time
					// The start time is reset to now and saved through the storage DAO, so the
					// stored setup matches what is shown, and the full delay is displayed.
					activity.getAlarmSetup().setShutdownSetTime(Calendar.getInstance().getTimeInMillis());
					activity.getStorageDAO().backupData(AlarmSetup.class, activity.getAlarmSetup());
					delta = 0;
				}
				// Example: with a 600000 ms delay and a delta of 125500 ms, 474500 ms remain. That
				// truncates to 474 seconds and shows as 7 minutes 54 seconds.
				int seconds = (int)((activity.getAlarmSetup().getShutdownDelay() - delta) / 1000);
				int minutes = seconds / 60;
				seconds = seconds % 60;
				activity.timerTextLabel.setText(activity.getString(R.string.main_timer_shutdown_label));
				activity.timerTextTimer.setText(String.format(activity.getString(R.string.main_timer_shutdown_timer), minutes, seconds));
				activity.timerTextHit.setText(activity.getString(R.string.main_timer_shutdown_hint));
			}
		}
		// Finishing the activity skips both the visibility change and the reschedule, which ends
		// the loop.
		if (needExitApp) activity.finish();
		else { 
			if (!needStop) {
				activity.timerLayout.setVisibility(View.VISIBLE);
				activity.getHandler().postDelayed(this, delay);
			} else 
			activity.timerLayout.setVisibility(View.GONE);
		}
	}
				
}
