/*
 * Makes a WebView's background fully transparent and, on Honeycomb and later, switches it to a
 * software layer through reflection.
 */
package com.mirabex.tunekast3.utils;

import android.graphics.Paint;
import android.os.Build;
import android.webkit.WebView;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

public class WebViewUtils {

	
	public static void transpareWebView(WebView webView)
	{
		webView.setBackgroundColor(0x00000000);

		// setLayerType is looked up by name and exact parameter types, first with primitive int
		// and then with boxed Integer. Each reflection failure is printed and ignored, which
		// leaves only the transparent background applied.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB)
		{
		    Method method = null;
		    try
		    {
		        Class[] args = new Class[2];
		        args[0] = Integer.TYPE;
		        args[1] = Paint.class;
		        method = WebView.class.getMethod("setLayerType", args);
		    }
		    catch (NoSuchMethodException e)
		    {
		        try
				{
					Class[] args = new Class[2];
			        args[0] = Integer.class;
			        args[1] = Paint.class;
					method = WebView.class.getMethod("setLayerType", args);
				}
				catch (NoSuchMethodException ex)
				{
					ex.printStackTrace();
				}
				catch (SecurityException ex)
				{
					ex.printStackTrace();
				}
		    }
		    catch (SecurityException e)
		    {
		        e.printStackTrace();
		    }
		    
		    if (method != null)
		    {
		        try
		        {
		            // layer type 1 is the software layer
		            Object[] args = new Object[2];
		            // Method.invoke unwraps the boxed value to the int parameter, and the null
		            // second argument means no Paint for the layer.
		            args[0] = 1;
		            args[1] = null;
		            method.invoke(webView, args);
		        }
		        catch (IllegalArgumentException e)
		        {
		            e.printStackTrace();
		        }
		        catch (IllegalAccessException e)
		        {
		            e.printStackTrace();
		        }
		        catch (InvocationTargetException e)
		        {
		            e.printStackTrace();
		        }
		        catch (SecurityException e)
		        {
		            e.printStackTrace();
		        }
		    }
		}
	}
}
