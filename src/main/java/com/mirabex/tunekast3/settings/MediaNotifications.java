/*
 * Supplies the media library's notification settings from app resources, plus a tap target that
 * reopens the app through its splash screen. The context is field-injected, so every call that
 * reads it needs injection done first. The title comes from the notification_message string
 * resource, while asBinder and the message getter return null.
 */
package com.mirabex.tunekast3.settings;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.IBinder;
import android.os.RemoteException;

import com.mirabex.media.IMediaNotifications;
import com.mirabex.tunekast3.R;
import com.mirabex.tunekast3.activities.SplashActivity;
import com.google.inject.Inject;

public class MediaNotifications implements IMediaNotifications {
	
	@Inject
	private Context context;

	@Override
	public IBinder asBinder() {
		return null;
	}

	@Override
	public String getNotificationMessage() throws RemoteException {
		return null;
	}

	@Override
	public String getNotificationTitle() throws RemoteException {
		return context.getString(R.string.notification_message);
	}

	@Override
	public int getTargetLayoutId() throws RemoteException {
		return com.mirabex.tunekast3.R.layout.main;
	}

	@Override
	public int getNotificationIconId() throws RemoteException {
		return R.drawable.icon_notifications;
	}
	
	@Override
	public PendingIntent getPendingIntent() throws RemoteException {
		Intent notificationIntent = new Intent();
		notificationIntent.setClass(context, SplashActivity.class);
		notificationIntent.setPackage(context.getPackageName());
		notificationIntent.setAction(Intent.ACTION_MAIN);
		notificationIntent.addCategory(Intent.CATEGORY_LAUNCHER);
		// The MAIN action with the LAUNCHER category and RESET_TASK_IF_NEEDED makes a tap behave
		// like a launcher tap, bringing the existing task forward. NEW_TASK is needed because the
		// intent is started from outside an activity.
		notificationIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED);

		// Request code 0 with this same intent yields the same PendingIntent on every call.
		// FLAG_IMMUTABLE stops the receiver from filling in or changing the intent.
		return PendingIntent.getActivity(context, 0, notificationIntent,
				PendingIntent.FLAG_IMMUTABLE);
	}
}
