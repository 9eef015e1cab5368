/*
 * Thin wrapper over the Google Analytics EasyTracker API: start and stop report an activity's
 * lifecycle, and sendEvent sends one named event under a fixed category and logs it at info level.
 * The public constants are the event names that callers pass to sendEvent.
 */
package com.mirabex.tunekast3.utils;

import android.app.Activity;
import android.content.Context;

import com.axhive.logging.LogFactory;
import com.google.analytics.tracking.android.EasyTracker;
import com.google.analytics.tracking.android.MapBuilder;

public class GoogleAnalytics {
	
	public static final String APP_START = "appStart_android";
	public static final String APP_START_FG_2 = "appStartFg2";
	public static final String APP_IN_FOREGROUND = "appInForeground_android";
	public static final String APP_IN_BACKGROUND = "appInBackground_android";
	
	public static final String RADIO_ON = "radioOn_android";
	public static final String RADIO_OFF = "radioOff_android";
	public static final String LOCAL = "local_android";
	
	public static final String ALARM_ACTIVATED = "alarmActivated_android";
	public static final String SCHEDULE_STATION = "scheduleStation_android";
	public static final String SCHEDULE_LOCAL = "scheduleLocal_android";
	
	public static final String TEXT_STATION = "textStation_android";
	public static final String SMS_STATION = "smsStation_android";
	public static final String HELP = "help_android";
	
	public static final String	PLAYLIST_MOST_POPULAR = "playlistMostPopular_android";
	public static final String	PLAYLIST_RECENTLY_PLAYED = "playlistRecentlyPlayed_android";
	
	public static final String VIDEOS = "videos_android";
	public static final String PODCASTS = "podcasts_android";
	
	public static final String FACEBOOK = "facebook_android";
	public static final String TWITTER = "twitter_android";
	/**
	 * Category attached to every event; the event name is the action, and the label and value are
	 * null.
	 */
	private static final String CATEGORY = "TuneKast3.0_android";
		
	/**
	 * EasyTracker expects each activityStart to be matched by activityStop for the same activity.
	 */
	public static void start(Activity context) {
		EasyTracker.getInstance(context).activityStart(context);
	}

	public static void stop(Activity context) {
		EasyTracker.getInstance(context).activityStop(context);
	}
	
	public static void sendEvent(Context context, String event) {
		EasyTracker easyTracker = EasyTracker.getInstance(context);
		easyTracker.send(
				MapBuilder.createEvent(CATEGORY,event, null, null).build()
				);
		LogFactory.get().i(GoogleAnalytics.class, event);
	}
}
