/*
 * Numeric ids for test points, grouped in nested classes by area. Each area has its own band of
 * numbers: Data is in the 1000s, Parser in the 2000s, URI_TEST at 3000 and REVEIVE_BROADCAST at
 * 5000 and 5010. The lower bands go to Application in the 500s, BaseAdActivityTest in the 400s,
 * Interstitial in the 300s, TestControls at 200, Activity in the 100s, and BreakingNews at 1 and
 * 2. TestPointGroup.in compares bare ints, so ids must stay unique across every nested class. A
 * repeated value would match in more than one area.
 */
package com.mirabex.tunekast3.test;

public class TestPoint {
	
	/**
	 * Data inputs sit in the 1000s and station profile inputs in the 1100s.
	 */
	public static class Data{
		final public static int MODEL_AD_SYNC_DATA_INPUT = 1000;
		final public static int MODEL_AD_SYNC_DATA_PARSER_TYPE = 1001;
		final public static int MODEL_AD_SYNC_DATA = 1002;
		
		final public static int STATION_PROFILE_PARSER_INPUT = 1100;
		final public static int STATION_PROFILE_PARSER_JSON = 1101;

	}
	
	/**
	 * Parser ids sit in the 2000s, with station profile at 2050.
	 */
	public static class Parser{
		final public static int AD_SYNC_DATA_PARSER = 2000;
		final public static int STATION_PROFILE_PARSER = 2050;
	}
	
	public static class URI_TEST{
		final public static int HTTP_UTILS_GET_AD_SYNC = 3000;
	}
	
	/**
	 * These are spaced by 10, leaving room for more menu points.
	 */
	public static class REVEIVE_BROADCAST{
		public final static int MENU_SEND_SMS = 5000;
		public final static int MENU_CALL_STATION = 5010;
	}

	public static class Application {
		final public static int FIRST_REQUEST = 500;
		final public static int FIRST_LOAD_STATION_PROFILE = 501;
	}
	
	/**
	 * Ids 400 through 407 cover the foreground and background transitions and the ad requests made
	 * from them.
	 */
	public static class BaseAdActivityTest{
		final public static int GO_BACKGROUND = 400;
		final public static int GO_FORAGROUND = 401;
		final public static int GO_FORAGROUND_AUDIO_SEERVICE_READY = 402;
		final public static int GO_FORAGROUND_IS_AUDIO_STOPPED = 403;
		final public static int GO_FORAGROUND_NEED_SPLASH = 404;
		final public static int GO_FORAGROUND_AFTER_SPLASH = 405;
		final public static int CREATE_VIDEO_REQUEST = 406;
		final public static int REQUEST_INTERSTITIAL_CREATE_REQUEST = 407;
	}
	
	/**
	 * Ids run from 300 to 331 with 316 unassigned. TestPointGroups.InterstitialGroup builds its
	 * point list and names from this class.
	 */
	public static class Interstitial{
		final public static int CREATE_INTERSTITIAL = 300;
		final public static int CALL_REQUEST_NEW_INTERSTITIAL = 301;
		final public static int INITIALIZE_INTERSTITIAL_CONTROLLER = 302;
		final public static int LISTENER_AD_VIDEO_ACTIBITY_LAUNCHED = 303;
		final public static int LISTENER_AD_ACTIBITY_LAUNCHED = 304;
		final public static int LISTENER_ON_CLICK_AD = 305;
		final public static int LISTENER_ON_CLOSE = 306;
		final public static int LISTENER_ON_FAIL_TO_RECEIVE = 307;
		final public static int LISTENER_ON_RECEIVE_AD = 308;
		final public static int LISTENER_ON_REQUEST = 309;
		final public static int TRY_TO_DISPLAY = 310;
		final public static int CALL_DISPLAY_INTERSTITIAL = 311;
		final public static int FIRE_METADATA_RECEIVED = 312;
		final public static int START_METADATA_RECEIVER = 313;
		final public static int STOP_METADATA_RECEIVER = 314;
		final public static int CALL_RESUME = 315;
		final public static int ACTIVITY_CHANGED = 317;
		final public static int DISPOSE_CONTROLLER = 318;
		final public static int START_AD_SYNC = 319;
		final public static int STOP_AD_SYNC = 320;
		final public static int AD_SYNC_UI_ADAPTER = 321;		
		final public static int METADATA_REEIVER_RECEIVE = 322;
		final public static int POLL_STOP_TIMER = 323;
		final public static int POLL_PRE_START_TIMER = 324;
		final public static int POLL_START_TIMER_IF_NO = 325;
		final public static int POLL_CAN_START_TIMER = 326;
		final public static int POLL_START_TIMER = 327;
		final public static int POLL_TIMER_WAIT = 328;
		final public static int POLL_TIMER_REQUEST = 329;
		final public static int POLL_REQUEST_INTERSTITIAL = 330;
		final public static int POLL_TIMER_STATE_NOT_STARTED = 331;
	}
	
	@TestPointAnnotaion
	public static class TestControls{
		final public static int SINGLE_TEST_COMPLE = 200;
	}
	
	@TestPointAnnotaion
	public static class Activity{
		/**
		 * Id 102 is not assigned.
		 */
		final public static int ON_CREATE = 100;
		final public static int ON_RESUME = 101;
		final public static int ON_PAUSE = 103;
		final public static int ON_PAUSE_FINISHING = 104;
		final public static int ON_DESTROY = 105;
		final public static int NEED_STOP = 106;
	}
	@TestPointAnnotaion
	public static class BreakingNews{
		/**
		 * These are the lowest ids in use, below Activity's 100 band.
		 */
		final public static int INITIALIZE_SET_NEWS_URL = 1;
		final public static int INITIALIZE_CHECK_NEWS_URL = 2;
	}
}
