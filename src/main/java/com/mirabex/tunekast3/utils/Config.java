/*
 * Loads key/value settings from the bundled config.properties asset once, in the constructor, and
 * serves lookups from them.
 */
package com.mirabex.tunekast3.utils;

import android.content.Context;

import com.axhive.logging.LogFactory;
import com.google.inject.Inject;
import com.google.inject.Singleton;

import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;

@Singleton
public class Config 
{
	private Properties properties;
	
	@Inject
	public Config(Context ctx) 
	{
		properties = new Properties();
		try 
		{
            InputStream in = ctx.getAssets().open("config.properties");
            try
            {
            	properties.load(in);
            }
            finally
            {
            	// Closing in finally releases the stream even when load throws.
            	in.close();
            }
		} catch (IOException e) 
        {
			// On a read failure the error is logged and properties stays empty, so getProperty
			// returns null for every key.
			LogFactory.get().e(MirabexHttpUtils.class, "can't load config.properies", e);
		}
	}
	
	public String getProperty(String key)
	{
		return properties.getProperty(key);
	}
}
