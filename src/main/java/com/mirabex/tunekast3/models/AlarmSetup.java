/*
 * Holds the alarm and shutdown-timer state and provides static helpers that drive alarm checks.
 * getJsonData writes the state as a JSON string. getNextAlarmTime compares the alarm hour and
 * minute with the current time of day and picks how long to wait before checking again.
 * startWaitPediod schedules a broadcast for the next check after that delay. openAlarmActivity
 * then opens the alarm screen directly, or starts the app through the splash screen with a
 * preference flag saying why it was started. The hour, minute and request id travel as intent
 * extras between scheduling and receiving the broadcast.
 */
package com.mirabex.tunekast3.models;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.SystemClock;
import android.preference.PreferenceManager;

import com.mirabex.tunekast3.activities.ActivatedAlarmActivity;
import com.mirabex.tunekast3.activities.SplashActivity;
import com.mirabex.tunekast3.utils.MirabexAppUtils;
import com.mirabex.tunekast3.utils.JsonStorable;
import com.axhive.logging.LogFactory;

import java.io.Serializable;
import java.util.Calendar;

import org.json.JSONException;
import org.json.JSONObject;

public class AlarmSetup implements Serializable, JsonStorable{

	/**
	 * Appended to the package name to form the broadcast action used by startWaitPediod.
	 */
	public static final String ACTION_ON_ALARM = ".ACTION_ON_ALARM";

    public static final int PRE_ALARM_OFF = 0;
    public static final int PRE_ALARM_CUSTOM = 1;
    /**
     * 100 * 1024 = 102,400 bytes.
     */
    public static final long CUSTOM_PRE_ALARM_MAXIMUM_SIZE = 100 * 1024;

    public static final int MAX_PLAY_ALARM_TIME = 60 * 1000;

    /**
     * The polling intervals returned by getNextAlarmTime, in milliseconds: 120,000 (two minutes),
     * 1,000, 30,000, and a threshold of 3,600,000 (one hour).
     */
    public static final long ALARM_BIG_INTERVAL = 2 * 60 * 1000;
    public static final long ALARM_SMALL_INTERVAL = 1 * 1000;
    public static final long ALARM_MID_TIME = 30 * 1000;
    public static final long ALARM_WAIT_MID_TIME = 60 * 60 * 1000;
    public static final long ALARM_WAIT_SMALL_INTERVAL = 1 * 60 * 1000;
    public static final long ALARM_PRE_START_TIMEOUT = 1 * 60 * 1000;

    public static final String EXTRA_ALARM_HOUR = "ALARM_HOUR";
    public static final String EXTRA_ALARM_MINUTE = "ALARM_MINUTE";
    public static final String EXTRA_ALARM_INTENT_ID = "ALARM_INTENT_ID";
    public static final String EXTRA_ALARM_SOUND = "ALARM_SOUND";

    public static final String SHARED_ONE_MINUTE_PRE_START = "SHARED_ONE_MINUTE_PRE_START";

    public static final int LOCK_BEFORE_CLOSE_ALARM = 5000;
    public static final int LOCK_BEFORE_MAIN_ACTIVITY_DELAY = 10000;
    public static final int LOCK_BEFORE_ALARM_DELAY = 3000;
    public static final String PRE_ALARM_CUSTOM_FILE_NAME = "preAmarm.mp3";
    public static final String PRE_ALARM_DEFAULT_FILE_NAME = "beep.mp3";
    public static final int PRE_ALARM_LENGTH = 5000;

    /**
     * Values of -1 here and below mean not yet set.
     */
    private int lastPendingIntentCode = -1;
    private int alarmHour = -1;
    private int alarmMinute = -1;
    private int currentStartHour;
    private int currentStartMinute;
    private boolean isAlarmPlayed = false;
    private boolean isAlarmSet = false;
    private boolean isAlarmSetExternal = false;
    private boolean needPlayRadio;
    private boolean isUseGPS = false;
    private float alarmVolume = 0;
    private int shutdownDelay = -1;
    private long shutdownSetTime = -1;
	private int preAlarmType;
	private boolean prepearedStart;
	
	public int getPreStartHour() {
		return currentStartHour;
	}

	public void setPreStartHour(int currentStartHour) {
		this.currentStartHour = currentStartHour;
	}

	public int getPreStartMinute() {
		return currentStartMinute;
	}

	public void setPreStartMinute(int currentStartMinute) {
		this.currentStartMinute = currentStartMinute;
	}

	public int getPreAlarmType() {
		return preAlarmType;
	}

	public void setPreAlarmType(int preAlarmType) {
		this.preAlarmType = preAlarmType;
	}
    
    public boolean isNeedPlayRadio() {
    	return needPlayRadio;
    }
    
    public void setNeedPlayRadion(boolean needPlayRadio) {
    	this.needPlayRadio = needPlayRadio;

    }
    
    public boolean isUseGPS() {
        return isUseGPS;
    }

    public void setUseGPS(boolean isUseGPS) {
        this.isUseGPS = isUseGPS;
    }

    public boolean isAlarmSetExternal() {
        return isAlarmSetExternal;
    }

    public void setAlarmSetExternal(boolean isAlarmSetExternal) {
        this.isAlarmSetExternal = isAlarmSetExternal;
    }

    public int getLastPendingIntentCode() {
        return lastPendingIntentCode;
    }

    public void setLastPendingIntentCode(int lastPendingIntentCode) {
        this.lastPendingIntentCode = lastPendingIntentCode;
    }

    public int getAlarmHour() {
        return alarmHour;
    }

    public void setAlarmHour(int alarmHour) {
        this.alarmHour = alarmHour;
    }

    public int getAlarmMinute() {
        return alarmMinute;
    }

    public void setAlarmMinute(int alarmMinute) {
        this.alarmMinute = alarmMinute;
    }

    public boolean isAlarmPlayed() {
        return isAlarmPlayed;
    }

    public void setAlarmPlayed(boolean isAlarmPlayed) {
        this.isAlarmPlayed = isAlarmPlayed;
    }

    public boolean isAlarmSet() {
        return isAlarmSet;
    }

    public void setAlarmSet(boolean isAlarmSet) {
        this.isAlarmSet = isAlarmSet;
    }

    public int getShutdownDelay() {
        return shutdownDelay;
    }

    public void setShutdownDelay(int shutdownDelay) {
        this.shutdownDelay = shutdownDelay;
    }

    public long getShutdownSetTime() {
        return shutdownSetTime;
    }

    public void setShutdownSetTime(long shutdownSetTime) {
        this.shutdownSetTime = shutdownSetTime;
    }

    public float getAlarmVolume() {
        return alarmVolume;
    }

    public void setAlarmVolume(float alarmVolume) {
        this.alarmVolume = alarmVolume;
    }
    
    @Override
    public String getJsonData() {
        JSONObject json = new JSONObject();
        try {
            // Fourteen fields are written under their field names. On a JSONException the error is
            // logged and an empty string is returned.
            json.put("lastPendingIntentCode", lastPendingIntentCode);
            json.put("alarmHour", alarmHour);
            json.put("alarmMinute", alarmMinute);
            json.put("alarmVolume", alarmVolume);
            json.put("isAlarmPlayed", isAlarmPlayed);
            json.put("isAlarmSet", isAlarmSet);
            json.put("shutdownDelay", shutdownDelay);
            json.put("shutdownSetTime", shutdownSetTime);
            json.put("isAlarmSetExternal", isAlarmSetExternal);
            json.put("needPlayRadio", needPlayRadio);
            json.put("isUseGPS", isUseGPS);
            json.put("preAlarmType", preAlarmType);
            json.put("currentStartHour", currentStartHour);
            json.put("currentStartMinute", currentStartMinute);
        } catch (JSONException e) {
            LogFactory.get().e(AlarmSetup.class, "Save data to json error", e);
            return "";
        }
        return json.toString();
    }

    @Override
    public void setJsonData(String data) {
    }

	@Override
	public boolean getLoadComplete() {
		// Always true, because this object is never marked as waiting for data.
		return true;
	}

	@Override
	public void setLoadComplete(boolean loadComplete) {
	}
	
    /**
     * Returns the delay before the next check of the alarm time, or 0 when the alarm is due now.
     */
    public static long getNextAlarmTime(int hour, int minute, long []distInMSec){
    	// Only the time of day is used and the date is ignored. Milliseconds are dropped, so
    	// nowInMSec is whole seconds since midnight.
    	Calendar calendar = Calendar.getInstance();
    	int currentHour = calendar.get(Calendar.HOUR_OF_DAY);
    	int currentMinute = calendar.get(Calendar.MINUTE);
    	int currentSec = calendar.get(Calendar.SECOND);
    	long nowInMSec = currentHour * 60 * 60 * 1000 + currentMinute * 60 * 1000 + currentSec * 1000;
    	// At most 23*3,600,000 + 59*60,000 = 86,340,000, which fits in an int before widening to
    	// long.
    	long alarmInMSec = hour * 60 * 60 * 1000 + minute * 60 * 1000;
    	
    	long realDistMSec = alarmInMSec - nowInMSec;
    	
    	// The caller can pass a one-element array to receive the raw signed distance. Null or an
    	// empty array is skipped.
    	if(distInMSec != null && distInMSec.length > 0){
    		distInMSec[0] = realDistMSec;
    	}
    	
    	// The window runs from 3 s after the alarm time to 2 s before it. For an 08:00 alarm
    	// checked at 07:59:59, the distance is 1,000, so the method returns 0 and the alarm is
    	// due.
    	if (realDistMSec  <= 2000 && realDistMSec  >= -3000 ) {
			return 0;
		} else if (realDistMSec  < 0) {
			return ALARM_BIG_INTERVAL;
		}else if (realDistMSec  < 60 * 1000) {
			return ALARM_SMALL_INTERVAL;
		} else if(realDistMSec  < ALARM_WAIT_MID_TIME) {
			return ALARM_MID_TIME;
		} else {
			return ALARM_BIG_INTERVAL;
		}
    	
    	

    }
    
    public static void openAlarmActivity(Context context, String url, boolean isOneMinute) {
        // If MirabexAppUtils.getRunningInstance returns true, the alarm screen opens directly with
        // the URL. Otherwise the app is started through SplashActivity.
        boolean isCopy = MirabexAppUtils.getRunningInstance(context);
        if(isCopy) {
            Intent intent = new Intent();
            intent.setClass(context, ActivatedAlarmActivity.class);
            intent.setPackage(context.getPackageName());
            // FLAG_ACTIVITY_NEW_TASK is required when the context is not an Activity, such as a
            // broadcast receiver.
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            intent.putExtra("alarm_url", url);
            context.startActivity(intent);
        } else {
        	if(isOneMinute){
        		Intent intent = new Intent();
                // commit() writes synchronously, so the flag is stored before the splash screen
                // starts and can read it. The flag name tells the app to start one minute before
                // the alarm.
                PreferenceManager.getDefaultSharedPreferences(context).edit().putBoolean("EXTRA_START_APP_ONE_MINUTE_BEFORE", true).commit();
                intent.setClass(context, SplashActivity.class);
                intent.setPackage(context.getPackageName());
	            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                MirabexAppUtils.openActivity(context, SplashActivity.class, intent);
			} else {
				Intent intent = new Intent();
                // For the alarm itself, a different flag tells the app to start and play the
                // alarm.
                PreferenceManager.getDefaultSharedPreferences(context).edit().putBoolean("EXTRA_START_APP_AND_PLAY_ALARM", true).commit();
                intent.setClass(context, SplashActivity.class);
                intent.setPackage(context.getPackageName());
	            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                MirabexAppUtils.openActivity(context, SplashActivity.class, intent);

			}
            
        }
    }
    
    public static void startWaitPediod(Context context, int hour, int minute, long timeMilli, int pendingIntentId){
		// The extras carry the hour, minute and request id so the receiver can call
		// getNextAlarmTime again and reschedule.
		Intent alarmIntent = new Intent(context.getPackageName() + AlarmSetup.ACTION_ON_ALARM);
		alarmIntent.putExtra(AlarmSetup.EXTRA_ALARM_INTENT_ID, pendingIntentId);
		alarmIntent.putExtra(AlarmSetup.EXTRA_ALARM_HOUR, hour);
		alarmIntent.putExtra(AlarmSetup.EXTRA_ALARM_MINUTE, minute);
		// The request code is pendingIntentId, so a later call with the same id and action matches
		// the same PendingIntent. FLAG_UPDATE_CURRENT then replaces its extras, and the new set()
		// replaces the earlier pending alarm.
		PendingIntent pendingIntentAlarm = PendingIntent.getBroadcast(context, pendingIntentId, alarmIntent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
		
		// timeMilli is a delay, such as a value from getNextAlarmTime. It is added to the time
		// since boot because ELAPSED_REALTIME_WAKEUP counts from boot, includes sleep, and wakes
		// the device when it fires.
		long when = timeMilli + SystemClock.elapsedRealtime();
		AlarmManager am = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        am.set(AlarmManager.ELAPSED_REALTIME_WAKEUP, when, pendingIntentAlarm);
    }

}
