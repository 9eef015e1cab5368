/*
 * Saves objects implementing StorableToJson as JSON strings in SharedPreferences under the key
 * each object supplies, and rebuilds them from those strings.
 */
package com.mirabex.tunekast3.utils;

import android.content.SharedPreferences;
import android.text.TextUtils;

import com.axhive.logging.LogFactory;

import org.json.JSONObject;

public class JSONSharedPreferencesStorage {
	
	public static interface StorableToJson {
		public String getJsonKey();
		public void fromJson(JSONObject jsonObject);
		public JSONObject toJson();
	}
	
	/**
	 * Returns null when the class is null or not a StorableToJson, when nothing is stored, or when
	 * parsing or construction fails; newInstance needs an accessible no-arg constructor.
	 */
	public static StorableToJson get(String key, Class<?> clazzForCreateInstance,SharedPreferences prefs) {
		StorableToJson result = null;
		String jsonDataStr = prefs.getString(key,"");
		
		if ( (clazzForCreateInstance != null) && (StorableToJson.class.isAssignableFrom(clazzForCreateInstance))) {
			if (!TextUtils.isEmpty(jsonDataStr)) {
				try {
					JSONObject	jsObject = new JSONObject(jsonDataStr);
					result = (StorableToJson) clazzForCreateInstance.newInstance();
					result.fromJson(jsObject);			
				} catch (Exception e) {
					LogFactory.get().e(JSONSharedPreferencesStorage.class, "fail to parse, for class="+clazzForCreateInstance.getSimpleName()+", for key="+key,e);
					result = null;
				}
			}
		}
		return result;
	}
	
	/**
	 * commit writes synchronously and its result is ignored; an empty key or null JSON is skipped
	 * with no log.
	 */
	public static void save(StorableToJson data,SharedPreferences prefs) {
		if ((data != null) && (!TextUtils.isEmpty(data.getJsonKey()))) {
			JSONObject  jsObject = data.toJson();
			if (jsObject != null) {
				prefs.edit().putString(data.getJsonKey(), jsObject.toString()).commit();
			}
		}
	}

}
