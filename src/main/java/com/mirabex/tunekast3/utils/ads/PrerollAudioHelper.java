/*
 * Fetches preroll audio from the URL that the audio service controller supplies, through the HTTP
 * utils, and posts either the failure runnable or the received runnable on the given handler
 * wrapper. A static counter tags each request. Every callback compares its tag with the current
 * counter and returns silently if a later request or incrementRequestCounter has moved it, so only
 * the newest request reports.
 */
package com.mirabex.tunekast3.utils.ads;

import android.content.Context;
import android.text.TextUtils;

import com.mirabex.tunekast3.controllers.AudioServiceController;
import com.mirabex.tunekast3.models.PrerollAudio;
import com.mirabex.tunekast3.modules.TestingHelper;
import com.mirabex.tunekast3.utils.MirabexHttpUtils;
import com.mirabex.tunekast3.utils.DataCallback;
import com.mirabex.tunekast3.utils.HandlerWrapper;
import com.mirabex.tunekast3.utils.RunnableWithParams;
import com.axhive.logging.LogFactory;
import com.google.inject.Inject;

import java.net.SocketTimeoutException;

public class PrerollAudioHelper {
	
	@Inject private AudioServiceController audioServiceController;
	@Inject private MirabexHttpUtils mirabexHttpUtils;
	@Inject private TestingHelper testingHelper;
	
	/**
	 * Shared by every instance because it is static; each request captures its value at the moment
	 * it starts.
	 */
	private static int requestId = 0;
	
	private synchronized int getNextRequestId(){
		requestId++;
		return requestId;
	}
	
	private synchronized int getCurrentRequestId(){
		return requestId;
	}
	
	/**
	 * Moving the counter without starting a request makes every request in flight stale, so its
	 * timeout, ready and error callbacks all return without posting anything.
	 */
	public synchronized void incrementRequestCounter(){
		requestId++;
	}

	public void requestPrerollAudio(Context context, final HandlerWrapper handlerWrapper, final Runnable onFailToReceive,  final RunnableWithParams<PrerollAudio> onReceived){
		final String url = audioServiceController.getPrerollAudioUrl();
		// A null or empty URL posts the failure at once, and no request id is taken, so pending
		// requests stay current.
		if(TextUtils.isEmpty(url)){
			LogFactory.get().e(PrerollAudioHelper.class, "Fail to request preroll audio: url is empty");
			handlerWrapper.post(onFailToReceive);
			return;
		}
		
		// Taken before the HTTP call starts. For example, if this gets 3 and a later call moves
		// the counter to 4, every callback of request 3 is dropped.
		final int localRequestId = getNextRequestId();
		mirabexHttpUtils.getPrerollAudio(url, handlerWrapper, new DataCallback<PrerollAudio>() {

			@Override
			public void onTimeout(SocketTimeoutException e) {
				// A stale request ends here, posting neither failure nor success, so callers of a
				// cancelled request hear nothing.
				if(localRequestId != getCurrentRequestId())
					return;
				
				LogFactory.get().e(PrerollAudioHelper.class, "Fail to request preroll audio: Timeout", e);
				handlerWrapper.post(onFailToReceive);				
			}

			@Override
			public void onReady(PrerollAudio data) {
				if(localRequestId != getCurrentRequestId())
					return;
				
				// A null payload counts as a failure and goes to the failure runnable, just like a
				// timeout or an error.
				if(data == null){
					LogFactory.get().e(PrerollAudioHelper.class, "Fail to request preroll audio: Reeived data is null");
					handlerWrapper.post(onFailToReceive);	
					return;
				}
				// The data rides on the runnable object itself: it is set before posting, so the
				// runnable reads it when the handler runs it.
				onReceived.setParam(data);
				handlerWrapper.post(onReceived);
			}

			@Override
			public void onError(Exception e) {
				if(localRequestId != getCurrentRequestId())
					return;
				
				LogFactory.get().e(PrerollAudioHelper.class, "Fail to request preroll audio: Error", e);
				handlerWrapper.post(onFailToReceive);	
			}
		});

	}
}
