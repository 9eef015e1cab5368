// Stand-in for the old Facebook Android SDK's Facebook client. The Facebook service is not
// rebuilt: a dialog can't be shown, so dialog() answers at once with onError.
package com.facebook.android;

import android.content.Context;
import android.os.Bundle;

public class Facebook {

    public interface DialogListener {
        void onComplete(Bundle values);

        void onFacebookError(FacebookError e);

        void onError(DialogError e);

        void onCancel();
    }

    private final String appId;

    public Facebook(String appId) {
        this.appId = appId;
    }

    /**
     * The context and parameters are ignored, and onError is called on the caller's thread before
     * this returns, where the SDK opens a web dialog.
     */
    public void dialog(Context context, String action, Bundle parameters, DialogListener listener) {
        listener.onError(new DialogError("Facebook dialog \"" + action + "\" is not available (app id " + appId + ")"));
    }
}
