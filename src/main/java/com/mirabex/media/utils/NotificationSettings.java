/*
 * Plain holder for the player's notification values, filled through setters and read back through
 * getters. No value is checked, so nulls and any ids pass through unchanged.
 */
package com.mirabex.media.utils;

import android.app.PendingIntent;

/**
 * What the player's notification shows. A target layout id of -1 means no notification.
 */
public class NotificationSettings {

    private String title;
    private String text;
    /**
     * A drawable resource id; it stays 0 until set.
     */
    private int icon;
    /**
     * Starts at -1, so a settings object whose layout was never set asks for no notification.
     */
    private int targetLayoutId = -1;
    private PendingIntent pendingIntent;

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getText() {
        return text;
    }

    public void setText(String text) {
        this.text = text;
    }

    public int getIcon() {
        return icon;
    }

    public void setIcon(int icon) {
        this.icon = icon;
    }

    public int getTargetLayoutId() {
        return targetLayoutId;
    }

    public void setTargetLayoutId(int targetLayoutId) {
        this.targetLayoutId = targetLayoutId;
    }

    public PendingIntent getPendingIntent() {
        return pendingIntent;
    }

    public void setPendingIntent(PendingIntent pendingIntent) {
        this.pendingIntent = pendingIntent;
    }
}
