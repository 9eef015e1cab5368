/*
 * Handles the live radio stream's events, which arrive through the Clib hooks rather than the
 * Native ones the other filters override. Start clears the interrupt flag, sends a radioOn_android
 * analytics event, shows the radio as playing and calls nielsenHelper.play. Stop resets the start
 * sequence, sends radioOff_android, pauses the radio UI and calls nielsenHelper.stop. It sets the
 * interrupt flag only for an interrupt. Buffering updates always return true.
 */
package com.mirabex.tunekast3.broadcastfilters;

import android.os.Bundle;

import com.mirabex.media.MediaPlayerService;
import com.mirabex.tunekast3.controllers.AudioServiceController;
import com.mirabex.tunekast3.modules.NielsenHelper;
import com.mirabex.tunekast3.utils.GoogleAnalytics;
import com.axhive.logging.LogFactory;

/**
 * Filter for the live radio stream; it reports MediaPlayerService.CONTEXT_STREAM.
 */
public class MediaServiceRadioFilter extends MediaServiceFilter {
	private NielsenHelper nielsenHelper;

    public MediaServiceRadioFilter(AudioServiceController audioServiceController) {
        super(audioServiceController);
	}

	/**
	 * This must be called before onStartClib or onStopClib, since both call the helper without a
	 * null check.
	 */
	public void setNielsenHelper(NielsenHelper nielsenHelper) {
		this.nielsenHelper = nielsenHelper;
	}

    @Override
    public int getFilterContext() {
        return MediaPlayerService.CONTEXT_STREAM;
    }

    @Override
    public String getName() {
        return "RadioFilter";
    }

    @Override
    public boolean onBufferingClib() {
        audioServiceController.updateUi("com.mirabex.WDTKAMAudioUiController.BufferingRadio", null);
        return true;
    }
    @Override
    public boolean onStreamBuffering(int percent){

        // A negative percent sends the update with null data instead of a BUFFER_PERCENT value; 0
        // and above pass through, for example 40 gives BUFFER_PERCENT=40.
        Bundle data = null;
	    if(percent>=0) {
		    data = new Bundle();
		    data.putInt(MediaPlayerService.BUFFER_PERCENT,percent);
	    }


	    audioServiceController.updateUi("com.mirabex.WDTKAMAudioUiController.BufferingStreamPercent",
			    data);

	    return true;
    }

    @Override
    public boolean onStartClib() {
        audioServiceController.setStreamInterrupt(false);

        GoogleAnalytics.sendEvent(
		        audioServiceController.getAppContext(),
		        "radioOn_android");

	    audioServiceController.updateUi("com.mirabex.WDTKAMAudioUiController.PlayRadio", null);
	    nielsenHelper.play();

		return true;
    }

    @Override
    public boolean onStopClib(int stopContext) {
        LogFactory.get().i(AudioServiceController.class, "Stop c_lib");
        // Only an interrupt stop marks the stream as interrupted. Every stop resets the start
        // sequence and pauses the UI.
        if(stopContext == MediaPlayerService.STOP_BY_INTERUPT) {
            audioServiceController.log("stop c_lib, by interupt.");
            audioServiceController.setStreamInterrupt(true);
        }
        // The start sequence is reset for every stop context, not only interrupts.
        audioServiceController.resetStartSequence();
	    GoogleAnalytics.sendEvent(
			    audioServiceController.getAppContext(),
			    "radioOff_android");
	    audioServiceController.updateUi("com.mirabex.WDTKAMAudioUiController.PauseRadio", null);
	    nielsenHelper.stop();

		return true;
    }

}
