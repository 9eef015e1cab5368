/*
 * Restores a saved AlarmSetup from JSON: alarm and pre-start times, volume, several flags, a
 * shutdown timer and a pre-alarm type. Empty input yields a default AlarmSetup with its own
 * initial values. Malformed JSON is logged and returns that default as well.
 */
package com.mirabex.tunekast3.parsers;

import android.text.TextUtils;

import com.mirabex.tunekast3.models.AlarmSetup;
import com.axhive.logging.LogFactory;

import org.json.JSONException;
import org.json.JSONObject;

public class AlarmSetupParser implements Parser<AlarmSetup>{

	@Override
	public AlarmSetup parse(String data) {
		AlarmSetup alarmSetup = new AlarmSetup();
		if(!TextUtils.isEmpty(data)){
			try {
				JSONObject json = new JSONObject(data);
				
				// A missing or non-numeric value falls back to -1 for the code, hour, minute and
				// shutdown fields.
				alarmSetup.setLastPendingIntentCode(json.optInt("lastPendingIntentCode", -1));
				alarmSetup.setAlarmHour(json.optInt("alarmHour", -1));
				alarmSetup.setAlarmMinute(json.optInt("alarmMinute", -1));
				// The pre-start time is read from the currentStart keys.
				alarmSetup.setPreStartHour(json.optInt("currentStartHour", -1));
				alarmSetup.setPreStartMinute(json.optInt("currentStartMinute", -1));
				
				// Volume defaults to 0 and is narrowed from double to float.
				alarmSetup.setAlarmVolume((float)json.optDouble("alarmVolume", 0));
				
				alarmSetup.setAlarmPlayed(json.optBoolean("isAlarmPlayed", false));
				alarmSetup.setAlarmSet(json.optBoolean("isAlarmSet", false));
				alarmSetup.setShutdownDelay(json.optInt("shutdownDelay", -1));
				alarmSetup.setShutdownSetTime(json.optLong("shutdownSetTime", -1));
				alarmSetup.setAlarmSetExternal(json.optBoolean("isAlarmSetExternal", false));
				alarmSetup.setNeedPlayRadion(json.optBoolean("needPlayRadio", false));
				alarmSetup.setUseGPS(json.optBoolean("isUseGPS", false));
				
				// Pre-alarm type defaults to 0, not -1 like the other integers.
				alarmSetup.setPreAlarmType(json.optInt("preAlarmType", 0));
				
			} catch (JSONException e) {
				LogFactory.get().e(PodcastParser.class, "Parser error ", e);
			}
		}	
		
		System.gc();
		
		return alarmSetup;
	}

}
