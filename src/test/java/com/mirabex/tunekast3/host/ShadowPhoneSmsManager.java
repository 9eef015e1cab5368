/*
 * Splits text into fixed-size chunks of characters: one part of up to 160, or parts of 153 once
 * the text is longer.
 */
package com.mirabex.tunekast3.host;

import android.telephony.SmsManager;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowSmsManager;

import java.util.ArrayList;

/**
 * The host's phone: splits a text into SMS parts as the radio does (160 characters, 153 each when
 * there are more), where Robolectric's SmsManager has no SMS service to ask; sending is kept by
 * Robolectric's shadow.
 */
@Implements(value = SmsManager.class, isInAndroidSdk = false)
public class ShadowPhoneSmsManager extends ShadowSmsManager {

    @Implementation
    protected ArrayList<String> divideMessage(String text) {
        ArrayList<String> parts = new ArrayList<>();
        // A 161-character text gets size 153 and so parts of 153 and 8; exactly 160 stays one
        // part, and an empty text gives an empty list.
        int size = text.length() <= 160 ? 160 : 153;
        for (int start = 0; start < text.length(); start += size) {
            parts.add(text.substring(start, Math.min(text.length(), start + size)));
        }
        return parts;
    }
}
