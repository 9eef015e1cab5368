/*
 * Produces download item ids, either from a counter persisted in SharedPreferences or by
 * URL-encoding a source URL.
 */
package com.mirabex.tunekast3.utils;

import android.content.SharedPreferences;

import com.axhive.logging.LogFactory;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

public class DownloadsAudioIdGenerator
{
	private static final String SHARED_LAST_AUDIO_ID = "SHARED_LAST_AUDIO_ID";

	public static String generateIdFromInternalCounter(SharedPreferences storage)
	{
		int suffix = storage.getInt(SHARED_LAST_AUDIO_ID, 0);
		storage.edit().putInt(SHARED_LAST_AUDIO_ID, suffix + 1).commit();
		
		// Returns the value read before the increment: the first call gives "internalAudio_0" and
		// stores 1.
		return "internalAudio_"+suffix;

	}

	public static String generateIdFrom(String url)
	{
		try
		{
			// For example, "a b/c" becomes "a+b%2Fc". If the charset is rejected, the url is
			// returned unencoded.
			url = URLEncoder.encode(url, "utf8");
		} 
		catch (UnsupportedEncodingException ue)
		{
			LogFactory.get().e(DownloadsAudioIdGenerator.class, "can`t get ut8", ue);
		}
		return url;
	}
}
