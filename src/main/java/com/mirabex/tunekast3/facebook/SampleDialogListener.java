/*
 * Logs how a Facebook dialog ended through LogFactory: completed with or without a post id, failed
 * with a Facebook error, failed with a dialog error, or cancelled. Each callback logs one line and
 * returns. No state is kept between calls, so one instance can serve any number of dialogs.
 */
package com.mirabex.tunekast3.facebook;

import android.os.Bundle;

import com.axhive.logging.LogFactory;
import com.facebook.android.DialogError;
import com.facebook.android.Facebook;
import com.facebook.android.FacebookError;

/**
 * Logs how a Facebook dialog ended; nothing else waits for its result.
 */
public class SampleDialogListener implements Facebook.DialogListener {

    @Override
    public void onComplete(Bundle values) {
        // A null bundle and a bundle without "post_id" both take the nothing-posted branch below.
        String postId = values == null ? null : values.getString("post_id");
        if (postId != null) {
            LogFactory.get().i(SampleDialogListener.class, "Dialog complete, post_id=" + postId);
        } else {
            LogFactory.get().i(SampleDialogListener.class, "Dialog complete, nothing was posted");
        }
    }

    @Override
    public void onFacebookError(FacebookError e) {
        LogFactory.get().e(SampleDialogListener.class, "Facebook error: " + e.getMessage(), e);
    }

    @Override
    public void onError(DialogError e) {
        LogFactory.get().e(SampleDialogListener.class, "Dialog error: " + e.getMessage(), e);
    }

    @Override
    public void onCancel() {
        LogFactory.get().i(SampleDialogListener.class, "Dialog cancelled");
    }
}
