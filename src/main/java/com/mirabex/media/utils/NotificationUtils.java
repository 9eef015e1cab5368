/*
 * Posts, updates and cancels status-bar notifications keyed by an integer id, and shows long
 * toasts on a given Handler's thread. Notifications are built with the Notification constructor
 * and setLatestEventInfo, then given the accumulated notificationFlags, which start as ongoing.
 * The NotificationSettings overloads all delegate to the five-argument notifyMessage, taking from
 * the settings whatever the caller didn't pass. Posting and cancelling share one lock, so on one
 * instance they run one at a time.
 */
package com.mirabex.media.utils;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.os.Handler;
import android.widget.Toast;

import com.axhive.logging.LogFactory;

public class NotificationUtils {

	private NotificationManager notificationManager;
	private Context context;

	private Object notificationLockObject = new Object();

	private int notificationFlags = Notification.FLAG_ONGOING_EVENT;

	public NotificationUtils(final Context context) {
		this.context = context;
		notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
	}

	public void setNotificationFlags(final int notificationFlags) {
		// Flags are ORed into the current set, so this can add flags but never clear
		// FLAG_ONGOING_EVENT or any flag added before.
		this.notificationFlags |= notificationFlags;
	}

	public void cancelNotification(final int targetLayout) {

		synchronized (notificationLockObject) {
			notificationManager.cancel(targetLayout);
		}
	}

	public void notifyMessage(final NotificationSettings settings) {
		notifyMessage(settings.getTitle(), settings.getText(), settings.getIcon(), settings.getTargetLayoutId(), settings.getPendingIntent());
	}

	public void notifyMessage(final String text, final NotificationSettings settings) {
		notifyMessage(settings.getTitle(), text, settings.getIcon(), settings.getTargetLayoutId(), settings.getPendingIntent());
	}

	public void notifyMessage(final String title, final String text, final NotificationSettings settings) {
		notifyMessage(title, text, settings.getIcon(), settings.getTargetLayoutId(), settings.getPendingIntent());
	}

	public void notifyMessage(final String contentTitle, final String contentText, final int icon, final int targetLayoutId, final PendingIntent pendingIntent) {
		synchronized (notificationLockObject) {
			// Does nothing when the id is -1 or there is no PendingIntent; posting again with the
			// same id replaces the shown notification.
			if (notificationManager != null && targetLayoutId != -1 && pendingIntent != null) {
				try {
					// create notification
					Notification notification = new Notification(icon, contentText, System.currentTimeMillis());
					// contentText serves both as the ticker passed to the constructor and as the
					// expanded text.
					notification.setLatestEventInfo(context, contentTitle, contentText, pendingIntent);

					// set notification flags
					notification.flags |= notificationFlags;

					notificationManager.notify(targetLayoutId, notification);
				} catch (Exception e) {
					LogFactory.get().e(getClass(), "Can't execute method", e);
				}
			}
		}
	}

	public static void showMessage(final Context context, final Handler handler, final int textId) {
		// Posting to the handler makes the toast run on that handler's thread, so background
		// threads can call this with a main-looper handler.
		handler.post(new Runnable() {

			@Override
			public void run() {
				Toast.makeText(context, textId, Toast.LENGTH_LONG).show();
			}
		});
	}

	public static void showMessage(final Context context, final Handler handler, final String text) {
		handler.post(new Runnable() {
			@Override
			public void run() {
				Toast.makeText(context, text, Toast.LENGTH_LONG).show();
			}
		});
	}
}
