/*
 * Base for the per-context filters that turn media player events into AudioServiceController
 * calls. Each subclass names itself, reports the MediaPlayerService context it serves, and
 * overrides only the hooks it handles. Every hook here returns false, which means not handled, so
 * a subclass opts in by overriding a hook and returning true.
 */
package com.mirabex.tunekast3.broadcastfilters;

import com.mirabex.tunekast3.controllers.AudioServiceController;

public abstract class MediaServiceFilter {
    protected AudioServiceController audioServiceController;

    public MediaServiceFilter(AudioServiceController audioServiceController) {
        this.audioServiceController = audioServiceController;
    }

    public abstract String getName();

    public abstract int getFilterContext();

    public boolean onBufferingClib() { return false;}

    public boolean onStreamBuffering(int percent){ return false;}

    public boolean onStartClib() { return false;}

    public boolean onStopClib(int stopContext) { return false;}

    public boolean onStopNative(int stoppingContext, int at) { return false; }
    public boolean onPauseNative(int at) { return false; }
    public boolean onStartNative(){ return false;}
    public boolean onResumeNative(){ return false;}
    public boolean onBufferingNative(){ return false;}
    public boolean onBufferingPercentNative(int percent){ return false;}
}
