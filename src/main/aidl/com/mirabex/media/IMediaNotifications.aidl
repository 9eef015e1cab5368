package com.mirabex.media;

import android.app.PendingIntent;

// What the player's notification shows and opens.
interface IMediaNotifications {
	String getNotificationMessage();
	String getNotificationTitle();
	int getTargetLayoutId();
	int getNotificationIconId();
	PendingIntent getPendingIntent();
}
