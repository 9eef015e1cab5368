/*
 * Gates test-only behaviour for the whole app as a singleton. Feature flags are named Pair(name,
 * index) constants, registered at class load into a map keyed by name. Their on/off state lives in
 * an optional "Testing" module implementing TestingExtention, looked up once on first use. Without
 * that module every feature reads as disabled and switches are ignored. A Tester set through
 * setCurrentTester receives test points and model data, and any failure it throws is logged
 * through SmartLog and not passed to the caller.
 */
package com.mirabex.tunekast3.modules;

import android.text.TextUtils;
import android.util.Pair;

import com.mirabex.tunekast3.test.TestPointGroups;
import com.mirabex.tunekast3.test.Tester;
import com.mirabex.tunekast3.utils.smartlog.SmartLog;
import com.google.inject.Inject;
import com.google.inject.Singleton;

import java.util.HashMap;

@Singleton
public class TestingHelper {

	@Inject
	private ApplicationModuleFactory applicationModuleFactory;
	
	@Inject
	private TestPointGroups pointGroups;
	
	@Inject
	private SmartLog smartLog;
	
	/**
	 * Null means prepareTestData returns its input unchanged and test does nothing.
	 */
	private Tester tester;
	
	private ApplicationModule module;
	/**
	 * Set on the first lookup so the factory is asked at most once, even when it returns no usable
	 * module.
	 */
	private boolean requested;

	public static final int FEATURE_NOT_EXIST = -1; 
	
	//-----------------------------------define features-------------------------------------------
	
	private static int lastFeature = 0;
	
	/**
	 * Indices come from lastFeature++ in declaration order, so DEBUG is 0 and USE_TEST_URI_SCHEME
	 * is 15. Static initializers run in textual order, so lastFeature must stay above these, and
	 * inserting a constant in the middle shifts every later index.
	 */
	public static final Pair<String, Integer> FEATURE_DEBUG = new Pair<String, Integer>("DEBUG", lastFeature++);
	public static final Pair<String, Integer> FEATURE_GET_BREAKING_NEWS_FROM_TEST_MODEL = new Pair<String, Integer>("GET_BREAKING_NEWS_FROM_TEST_MODEL", lastFeature++);
	public static final Pair<String, Integer> FEATURE_BREAKING_TEST_MODEL_DATA = new Pair<String, Integer>("BREAKING_TEST_MODEL_DATA", lastFeature++);
	public static final Pair<String, Integer> FEATURE_PREROLL_AUDIO_TEST_MODEL_DATA = new Pair<String, Integer>("PREROLL_AUDIO_TEST_MODEL_DATA", lastFeature++);
	public static final Pair<String, Integer> FEATURE_SHOW_INTERSTITIAL_INFORMATION = new Pair<String, Integer>("SHOW_INTERSTITIAL_INFORMATION", lastFeature++);
	public static final Pair<String, Integer> FEATURE_NAVIGATION_CONTROL_TEST_MODEL_DATA = new Pair<String, Integer>("NAVIGATION_CONTROL_TEST_MODEL_DATA", lastFeature++);
	public static final Pair<String, Integer> FEATURE_ALL_MODELS_TEST_DATA = new Pair<String, Integer>("ALL_MODELS_TEST_DATA", lastFeature++);
	public static final Pair<String, Integer> FEATURE_INTERSTITIAL_VIDEO_DATA = new Pair<String, Integer>("INTERSTITIAL_VIDEO_DATA", lastFeature++);
	public static final Pair<String, Integer> FEATURE_DOWNLOADS_MENU_ITEM_DATA = new Pair<String, Integer>("DOWNLOADS_MENU_ITEM_DATA", lastFeature++);
	public static final Pair<String, Integer> FEATURE_USE_HTTP_IN_REQUESTS = new Pair<String, Integer>("USE_HTTP_IN_REQUESTS", lastFeature++);
	public static final Pair<String, Integer> FEATURE_USE_DEV1_STATION = new Pair<String, Integer>("USE_DEV1_STATION", lastFeature++);
	public static final Pair<String, Integer> FEATURE_FAKE_LOCATION = new Pair<String, Integer>("FAKE_LOCATION", lastFeature++);
	public static final Pair<String, Integer> FEATURE_TEST_METADATA = new Pair<String, Integer>("TEST_METADATA", lastFeature++);
	public static final Pair<String, Integer> FEATURE_TEST_BLOCK = new Pair<String, Integer>("TEST_BLOCK", lastFeature++);
	public static final Pair<String, Integer> FEATURE_AUTO_TESTING = new Pair<String, Integer>("AUTO_TESTING", lastFeature++);
	public static final Pair<String, Integer> FEATURE_USE_TEST_URI_SCHEME = new Pair<String, Integer>("USE_TEST_URI_SCHEME", lastFeature++);
	
	
	/**
	 * Defaults of "0" stay in place until setFakeLocation is given two non-null values.
	 */
	public static String FAKE_LATITUDE = "0";
	public static String FAKE_LONNGITUDE = "0";
	
	public static String TEST_URI_START = "internal_test://";
	
	/**
	 * Declared before the static block that fills it, which the textual initialization order
	 * requires.
	 */
	private static final HashMap<String, Pair<String, Integer>> testingFeatures = new HashMap<String, Pair<String, Integer>>();
	
	/**
	 * A duplicate name replaces the earlier entry, so getTotalFeatures would then count fewer than
	 * the declared constants.
	 */
	private static void addFeature(Pair<String, Integer> f) {
		testingFeatures.put(f.first, f);
	}
	
	public static int getFeatureByName(String name) {
		Pair<String, Integer> f = testingFeatures.get(name);

		// An unknown name gives FEATURE_NOT_EXIST (-1) and not an index.
		return f != null? f.second : FEATURE_NOT_EXIST;
	}
	
	public static Pair<String, Integer> getFeatureExByName(String name) {
		return testingFeatures.get(name);
	}
	
	public static int getTotalFeatures() {
		return testingFeatures.size();
	}
	
	static {
		
		// A new feature constant must also be registered here, or name lookup and getTotalFeatures
		// miss it.
		addFeature(FEATURE_DEBUG);
		addFeature(FEATURE_GET_BREAKING_NEWS_FROM_TEST_MODEL);
		addFeature(FEATURE_BREAKING_TEST_MODEL_DATA);
		addFeature(FEATURE_PREROLL_AUDIO_TEST_MODEL_DATA);
		addFeature(FEATURE_SHOW_INTERSTITIAL_INFORMATION);
		addFeature(FEATURE_NAVIGATION_CONTROL_TEST_MODEL_DATA);
		addFeature(FEATURE_ALL_MODELS_TEST_DATA);
		addFeature(FEATURE_INTERSTITIAL_VIDEO_DATA);
		addFeature(FEATURE_DOWNLOADS_MENU_ITEM_DATA);
		addFeature(FEATURE_USE_HTTP_IN_REQUESTS);
		addFeature(FEATURE_USE_DEV1_STATION);
		addFeature(FEATURE_FAKE_LOCATION);
		addFeature(FEATURE_TEST_METADATA);
		addFeature(FEATURE_TEST_BLOCK);
		addFeature(FEATURE_AUTO_TESTING);
		addFeature(FEATURE_USE_TEST_URI_SCHEME);
	}
	
	//---------------------------------------------------------------------------------------------
	
	
	
	public interface TestingExtention {
		
		public boolean hasFeature(int feature);
		
		public void switchFeature(int feature, boolean switchTo);
		
		public <T>T prepareModelData(T data, Object...parameters);
		
		public <T>T prepareModelDataByName(String parsableName, T data, Object...parameters);
		
	}
	
	
	/**
	 * A missing factory or a wrong-typed module leaves module null for good, because requested is
	 * never reset.
	 */
	private void requestModule() {
		
		if (!requested) {
			requested = true;
			if (applicationModuleFactory != null) {
				module = applicationModuleFactory.getModule("Testing");
				if (module == null || !(module instanceof TestingExtention)) module = null;
			}
		}
	}
	
	public static void setFakeLocation(String lat, String lon) {
		
		// A null for either value keeps both old values, so latitude and longitude stay a matching
		// pair.
		if (lat == null || lon == null) return;
		
		FAKE_LATITUDE = lat;
		FAKE_LONNGITUDE = lon;
	}
	
	public boolean isEnabled(Pair<String, Integer> feature) {
		
		requestModule();
		
		// A null feature or a missing module reads as disabled.
		return module != null && feature != null? ((TestingExtention)module).hasFeature(feature.second) : false;
	}
	
	public boolean isEnabled(int feature) {
		
		requestModule();
		
		return module != null? ((TestingExtention)module).hasFeature(feature) : false;
	}
	
	public boolean isTestUri(String uri) {
		return isEnabled(FEATURE_USE_TEST_URI_SCHEME) && !TextUtils.isEmpty(uri) && uri.startsWith(TEST_URI_START);
	}
	
	public String testUriForPoint(int pointId) {
		return TEST_URI_START + "testing?point=" + pointId;
	}
	
	
	public boolean isDebuging() {
		return isEnabled(FEATURE_DEBUG);
	}
	
	public boolean isAutoTesting() {
		return isEnabled(FEATURE_AUTO_TESTING);
	}
	
	public void switchFeature(int feature, boolean switchTo) {
		
		requestModule();
		if (module != null) ((TestingExtention)module).switchFeature(feature, switchTo);
		
	}
	
	public void switchFeature(Pair<String, Integer> feature, boolean switchTo) {
		
		requestModule();
		// A null feature is ignored, as is any switch when no module is available.
		if (module != null && feature != null) ((TestingExtention)module).switchFeature(feature.second, switchTo);
		
	}
	
	public void setCurrentTester(Tester t) {
		tester = t;
	}
	
	public Tester getCurrentTester() {
		return tester;
	}

	public Object prepareTestData(int pointId, Object modelObject, Object...options) {
		
		// Starting from the unchanged model means a missing tester or a thrown error returns the
		// caller's object.
		Object result = modelObject;
		try {
			if (tester != null) result = tester.prepareTestData(pointId, modelObject, options);
		} catch (Throwable ex) {
			smartLog.e("Fail to prepare model at Test ID = " + pointId, ex);
		}
		
		return result;
	}
	
	public void test(int pointId, Object...options) {
		
		try {
			// With no tester set, the test point is silently skipped.
			if (tester != null) tester.executeTest(pointId, options);
		} catch (Throwable ex) {
			smartLog.e("Fail to execute Test ID = " + pointId, ex);
		}

	}
	
	public void log_e(String message) {
		smartLog.e(message);
	}

	public void log_i(String message) {
		smartLog.i(message);
	}
	public void log_w(String message) {
		smartLog.w(message);
	}

}
