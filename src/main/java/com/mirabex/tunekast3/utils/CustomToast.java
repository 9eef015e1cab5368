/*
 * Shows long-duration toasts, either the standard text toast or one built from
 * big_text_toast_layout; the two short overloads just pick the type.
 */
package com.mirabex.tunekast3.utils;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import com.mirabex.tunekast3.R;

public class CustomToast 
{
	public static final int TYPE_DEFAULT = 0;
	public static final int TYPE_BIG_TEXT = 1;
	
	public static final boolean DO_NOT_USE_CUSTOM_TOAST = false; 
	
	public static void showToast(int type, Context context, String toastText)
	{
		Toast toast;
		LayoutInflater inflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		// Only TYPE_BIG_TEXT gets the custom view. TYPE_DEFAULT and any other int fall through to
		// Toast.makeText.
		switch (type) {
			case TYPE_BIG_TEXT:
				// A Toast made with its constructor has no view, so the setView call below is
				// required before show.
				toast = new Toast(context);
				View textEntryView = inflater.inflate(R.layout.big_text_toast_layout,
						null);
				TextView textView = (TextView) textEntryView
						.findViewById(R.id.big_toast_text);
				textView.setText(toastText);
				
				toast.setDuration(Toast.LENGTH_LONG);
				toast.setView(textEntryView);
				
				break;

			default:
				toast = Toast.makeText(context, toastText, Toast.LENGTH_LONG);
				break;	
		}
		toast.show();
	}
	
	public static void showBigToast(Context context, String toastText)
	{
		showToast(TYPE_BIG_TEXT, context, toastText);
	}
	
	public static void showToast(Context context, String toastText)
	{
		showToast(TYPE_DEFAULT, context, toastText);
	}
}
