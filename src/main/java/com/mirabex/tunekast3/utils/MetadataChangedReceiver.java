/*
 * Handles a broadcast carrying stream metadata text: it title-cases the text word by word, splits
 * it on hyphens into a station name and a show, and pushes both to the CurrentMasterAccess that
 * was set. When the UI reports itself ready, its text timer is cancelled before the update and
 * restarted after it. With no access object set, the broadcast is only logged.
 */
package com.mirabex.tunekast3.utils;

import android.content.Context;
import android.content.Intent;

import com.mirabex.media.MediaPlayerService;
import com.mirabex.tunekast3.polling.CurrentPlayingPollingController;
import com.axhive.logging.LogFactory;
import com.axhive.utils.StringUtils;

import java.util.Locale;
import java.util.regex.Pattern;

public class MetadataChangedReceiver extends TunekastReceiver {
    private CurrentMasterAccess currentMasterAccess;

    /**
     * Callback surface the receiver drives in the order isUIReady, cancelTimerForText, updateUi,
     * startTimerForText.
     */
    public interface CurrentMasterAccess {
        boolean isUIReady();
        void cancelTimerForText();
        void startTimerForText();
        void updateUi(String stationName, String show, int listeners);
    }
    
    public void setCurrentMasterAccess(CurrentMasterAccess currentMasterAccess) {
        this.currentMasterAccess = currentMasterAccess;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        String metadata = intent.getStringExtra(MediaPlayerService.METADATA);
        LogFactory.get().i(CurrentPlayingPollingController.class, "metadata = " + metadata);
        // Null, empty and single-character metadata are logged and otherwise ignored.
        if (StringUtils.isNotEmpty(metadata) && metadata.length() > 1) {
            // Space, comma, semicolon, equals, apostrophe, period and opening parenthesis start a
            // new word; a hyphen does not, so 'abc-def' becomes 'Abc-def'.
            Pattern p = Pattern.compile("[ ,;,=,'',.,,,(]");
            StringBuilder md = new StringBuilder(metadata);
            boolean upper = true;
            // capitalize the first letter of each word, lower-case the rest
            for (int i = 0; i < md.length(); i++) {
                Character currentChar = md.charAt(i); 
                if (p.matcher(String.valueOf(currentChar)).find()) {
                    upper = true;
                } else {
                    if (upper) {
                        StringBuilder currentUChar = new StringBuilder(md.substring(i, i + 1));
                        md.replace(i, i + 1, currentUChar.toString().toUpperCase(Locale.US));
                        upper = false;
                    } else {
                        StringBuilder currentUChar = new StringBuilder(md.substring(i, i + 1));
                        md.replace(i, i + 1, currentUChar.toString().toLowerCase(Locale.US));
                    }
                }
            }
            String metaText = md.toString();
            // For example, 'ROCK FM - LIVE SHOW' becomes 'Rock Fm - Live Show' and splits into
            // 'Rock Fm ' and ' Live Show', trimmed below. A string of only hyphens splits into an
            // empty array, which the next check skips.
            String[] meta = metaText.split("[-]");
            if (meta.length > 0) {
                if (currentMasterAccess != null) {
                    boolean uiReady = currentMasterAccess.isUIReady();
                    if (uiReady) {
                        currentMasterAccess.cancelTimerForText();
                    }
                    String show = "";
                    String stationName = meta[0].trim();
                    if (meta.length > 1) {
                        show = meta[1].trim();
                    }
                    // The listener count passed is always zero, and any text after a second hyphen
                    // is dropped.
                    currentMasterAccess.updateUi(stationName, show, 0);
                    if (uiReady) {
                        currentMasterAccess.startTimerForText();
                    }
                }
            }
        }
    }
}
