// Stand-in for the axhive utils library's NotificationUtils: showMessage posts a Toast with the
// message on the given handler, so it may be called from any thread.
package com.axhive.utils;

import android.content.Context;
import android.os.Handler;
import android.widget.Toast;

public final class NotificationUtils {

    private NotificationUtils() {
    }

    public static void showMessage(final Context context, Handler handler, final String message) {
        handler.post(new Runnable() {
            @Override
            public void run() {
                Toast.makeText(context, message, Toast.LENGTH_LONG).show();
            }
        });
    }
}
