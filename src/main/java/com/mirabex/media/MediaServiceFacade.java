/*
 * Wraps a media playback service accessor behind mostly synchronized methods and adds automatic
 * reconnection over a list of stream URLs. initialize stores the context, creates the accessor
 * once, hands it the injected preferences and notifications when the service reports ready, and
 * registers a receiver for stream-error broadcasts. On each error broadcast the receiver retries
 * the head of the current URL list a limited number of times, then drops it, refills the list from
 * the full list a limited number of times, and finally broadcasts a stop action. Each retry runs
 * on a delayed "reconnect" thread that the stop methods interrupt. initialize must run first,
 * since most methods dereference the accessor without a null check.
 */
package com.mirabex.media;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Handler;
import android.os.Looper;
import android.os.RemoteException;

import com.axhive.logging.LogFactory;
import com.google.inject.Inject;
import com.google.inject.Singleton;

import java.util.ArrayList;
import java.util.List;

@Singleton
public class MediaServiceFacade {
	/**
	 * Action the error receiver is registered for; error intents may carry the three extras read
	 * by the receiver below.
	 */
	public static final String ERROR_NOTIFY_ACTION ="com.mirabex.tunekast3.errornotify";
	/**
	 * Broadcast sent when reconnection gives up, when an empty URL list is played, or when a
	 * pending reconnect is stopped.
	 */
	public static final String ERROR_NOTIFY_STOP_ACTION ="com.mirabex.tunekast3.errorNotifyStop";
	public static final String ERROR_NOTIFY_URL = "error url";
	public static final String ERROR_NOTIFY_PLAY_CONTEXT = "error play context";
	public static final String ERROR_NOTIFY_CONTEXT = "error context";
	public static final String ERROR_NOTIFY_SHOW_NOTIFY = "error show notify";
	
	/**
	 * Extra plays per URL before it is dropped: with 2, a URL gets its first play plus two
	 * retries, and the third error removes it.
	 */
	private static final int ATTEMPTS = 2;
	/**
	 * Number of times the current list may be refilled from the full list once every URL in it has
	 * been dropped.
	 */
	private static final int LIST_ATTEMPTS = 20;
	/**
	 * Delay in milliseconds the reconnect thread sleeps before replaying a URL.
	 */
	private static final int RECONNECT_WAIT_PERIOD = 4000;
	
	/**
	 * Guarded by reconnectThreadLockObject; the active flag below has its own lock so the
	 * reconnect thread can clear it without taking the thread lock.
	 */
	protected Thread reconnectThread = null;
	private Object reconnectThreadLockObject = new Object();
	private boolean reconnectThreadActive = false;
	private Object reconnectThreadActiveLockObject = new Object();
	
	private Handler handler;
	
	@Inject
	private IMediaPreferences mediaPreferences;
	
	@Inject
	private IMediaNotifications mediaNotifications;
	
	private MediaServiceAccessor serviceAccessor;
	
	private Context context;
	 
	private boolean isBroadcastRegistered = false;
	
	/**
	 * allUrlList holds the list passed to play(List...); currentUrlList is a copy whose first
	 * element is the URL being retried and which shrinks as URLs are dropped.
	 */
	private List<String> allUrlList;
	private List<String> currentUrlList;
	/**
	 * Both counters are reset by play(List...); the receiver decrements them as errors arrive.
	 */
	private int attempts = ATTEMPTS;
	private int listAttempts = LIST_ATTEMPTS;

    /**
     * Initialize the services
     *
     * @param context
     */
	public void initialize(Context context) {
		this.context = context;

        // setup the handler if it doesn't exist
		if (handler == null) {
			// Main-looper handler passed to the readiness callback so the accessor can deliver it
			// there.
			handler = new Handler(Looper.getMainLooper());
		}

        // create the service accessor
		if (serviceAccessor == null) {
			// The accessor is created only on the first call; later calls reuse it and only
			// re-register the receiver if onDestroy unregistered it.
			serviceAccessor = new MediaServiceAccessor(context);

            // wait until the service is ready
			isServiceReadyAsync(new Runnable() {
				@Override
                public void run() {
					// Preferences and notifications are wired in only if the accessor reports
					// ready when the callback runs.
					if (serviceAccessor.isReady()) {

                        // setup the services
						serviceAccessor.setMediaPreferences(mediaPreferences);
						serviceAccessor.setMediaNotifications(mediaNotifications);
					}
				}
			}, handler);
		}
		
        // setup up the broadcast receiver
		registerReceiver();
	}
	
	private void registerReceiver() {
		// The flag prevents registering the same receiver twice; onDestroy clears it.
		if(!isBroadcastRegistered){
			context.registerReceiver(getBroadcastReceiver(), new IntentFilter(ERROR_NOTIFY_ACTION));
			isBroadcastRegistered = true;
		}
	}
	
	private BroadcastReceiver broadcastReceiver;
	/**
	 * Lazily creates one receiver instance and keeps it, so onDestroy unregisters the same object
	 * that was registered.
	 */
	private BroadcastReceiver getBroadcastReceiver(){
		if(broadcastReceiver == null){
			broadcastReceiver = new BroadcastReceiver() {
	    		@Override
	    		public void onReceive(Context context, final Intent intent) {
	    			LogFactory.get().e(MediaServiceFacade.class, "Receive stream error, try to reconnect");

	    			boolean showError = false;
	    			boolean playSomeUrl = false;
	    			
	    			// A null or empty full list leaves nothing to retry, so the error path sends
	    			// the stop broadcast.
	    			if(allUrlList != null && allUrlList.size() > 0){
	        			// Trace with the default 2: attempts goes 2 to 1, then 1 to 0, replaying
	        			// the same URL each time; on the next error it is 0, so the head URL is
	        			// removed and attempts restored to 2 for the next one.
	        			if(attempts <= 0){
	        				LogFactory.get().e(MediaServiceFacade.class, "To many attempt to connect to url(0), connect to next url, list="+currentUrlList);
	        				if(currentUrlList.size() > 0){
	        					currentUrlList.remove(0);
	            				//restore attempts count;
	        					attempts = ATTEMPTS;
	        				}
	        				
	        			}else{
	        				LogFactory.get().e(MediaServiceFacade.class, "Try to reconnect to url(0), list="+currentUrlList);
	        				attempts = attempts - 1;
	        			}
	        			
	        			// Once the current list is used up it is rebuilt from the full list while
	        			// listAttempts remains; with three URLs each refill allows three plays per
	        			// URL again, and only when listAttempts reaches 0 does the receiver give
	        			// up.
	        			if(currentUrlList == null || currentUrlList.size() == 0){
	        				if(listAttempts <= 0){
	        					LogFactory.get().e(MediaServiceFacade.class, "Too many atempts. Looks like can`t start playig");
	        					context.sendBroadcast(new Intent(ERROR_NOTIFY_STOP_ACTION));
		        				showError = true;
	        				}else{
		        				listAttempts--;
	        					currentUrlList = new ArrayList<String>(allUrlList.size());
	        					currentUrlList.addAll(allUrlList);
		        				//restore attempts count;
	        					attempts = ATTEMPTS;

	        					LogFactory.get().e(MediaServiceFacade.class, "Reset stream urls sequence, listAttempts="+listAttempts);
	        					
	        					playSomeUrl = true;
	        				}
	        			}else{
	        				playSomeUrl = true;
	        			}
		    		}else{
		    			showError = true;
		    			LogFactory.get().e(MediaServiceFacade.class, "Urls is empty :(, problems with list of urls.");
		    		}
	    			// An error outcome takes priority over a pending play, so no reconnect is
	    			// scheduled once showError is set.
	    			if(showError){
	    				if(playSomeUrl){
	    					LogFactory.get().e(MediaServiceFacade.class, "\n\n\n\nLogical failure, we have ERROR and we need to PLAY!\n\n\n\n");
	    				}
	    				context.sendBroadcast(new Intent(ERROR_NOTIFY_STOP_ACTION));
	    			}else if(playSomeUrl){
	    				// The replay reuses the play context, playback context and notification
	    				// flag carried by the error intent.
	    				playFirstUrlFromCurrentList(intent);
	    			}else{
	    				LogFactory.get().e(MediaServiceFacade.class, "\n\n\n\nLogical failure, we have NOT errors  and we does NOT need to play!\n\n\n\n");
	    			}
	    		}

				private void playFirstUrlFromCurrentList(Intent intent) {
					// Missing extras fall back to context 0, no notification message and a null
					// play context.
					final int contextForPlay = intent.getIntExtra(ERROR_NOTIFY_CONTEXT, 0);
					final boolean showNotificationMessage = intent.getBooleanExtra(ERROR_NOTIFY_SHOW_NOTIFY, false);
					final String playContext = intent.getStringExtra(ERROR_NOTIFY_PLAY_CONTEXT);

					if(currentUrlList != null && currentUrlList.size() > 0){
						
						final String url = currentUrlList.get(0);
						LogFactory.get().e(MediaServiceFacade.class, "Stream url "+url+" try start again");
						// Only one reconnect thread is kept: the previous one is interrupted
						// before being replaced, so a burst of errors results in a single delayed
						// play.
						synchronized (reconnectThreadLockObject) {
							if(reconnectThread != null)
								reconnectThread.interrupt();
							reconnectThread = new Thread(new Runnable() {
								@Override
								public void run() {
									try {
										// Each interrupt check lets a stop or a newer error cancel
										// this replay before, during or after the sleep.
										if(Thread.interrupted())
											return;
					 
				    					try {
				    						Thread.sleep(RECONNECT_WAIT_PERIOD);
				    					} catch (InterruptedException e) {
				    						//interrupted by stop
				    						return;
				    					}
					 
										if(Thread.interrupted())
											return;
										
										// internalPlay only starts another thread, so the facade
										// monitor is held just long enough to launch playback.
										synchronized (MediaServiceFacade.this) {
											if(Thread.interrupted())
												return;
											internalPlay(playContext, url, contextForPlay, showNotificationMessage);
										}
									} finally {
										// In finally so the flag is cleared on every exit,
										// including interrupts and exceptions from internalPlay,
										// unless a newer reconnect thread has replaced this one.
										synchronized(reconnectThreadActiveLockObject) {
											if(reconnectThread == Thread.currentThread())
												reconnectThreadActive = false;
										}
									}
								}
							}, "reconnect");
							// The flag is set before start so stopReconnectThreadAndNotify can see
							// it immediately; the thread clears it on exit only if it is still the
							// current reconnect thread.
							setReconnectThreadActive(true);
							reconnectThread.start();
						}
					}else{
						LogFactory.get().e(MediaServiceFacade.class, "\n\n\n\nLogical failure, we have not urls to play, but playing was started!\n\n\n\n");
					}
				}
	    	};
		}
		return broadcastReceiver;
	}
	
	public synchronized String getUrl()
	{
		return serviceAccessor.getUrl();
	}
	
	public synchronized String getEpisodeAudioUrl()
	{
		return serviceAccessor.getEpisodeAudioUrl();
	}
	
	public synchronized void setEpisodeAudioUrl(String url)
	{
		serviceAccessor.setEpisodeAudioUrl(url);
	}
	
	/**
	 * Uses the default play context from preferences; a RemoteException is logged and not
	 * rethrown, so the call simply does nothing on failure.
	 */
	public synchronized void play(String url, boolean showNotificationMessage)
	{
		try
		{
			play(mediaPreferences.getDefaultPlayContext(), url, showNotificationMessage);
		}
		catch (RemoteException e)
		{
			LogFactory.get().e(MediaServiceFacade.class, "Can't execute method", e);
		}
	}
	
	public synchronized void play(String url, int context, boolean showNotificationMessage)
	{
		try
		{
			play(mediaPreferences.getDefaultPlayContext(), url, context, showNotificationMessage);
		}
		catch (RemoteException e)
		{
			LogFactory.get().e(MediaServiceFacade.class, "Can't execute method", e);
		}
	}
	
	/**
	 * Without an explicit context the stream context is used.
	 */
	public synchronized void play(String playContext, String url, boolean showNotificationMessage)
	{
		play(playContext, url, MediaPlayerService.CONTEXT_STREAM, showNotificationMessage);
	}
	
	/**
	 * Resets all reconnect state for a new list: copies the list, restores both counters, cancels
	 * any pending reconnect, then plays the first URL or broadcasts stop when the list is empty.
	 */
	public synchronized void play(List<String> urlList, int context, boolean showNotificationMessage)
	{
		try
		{
			allUrlList = urlList;
			currentUrlList = new ArrayList<String>(allUrlList.size());
			currentUrlList.addAll(allUrlList);
			listAttempts = LIST_ATTEMPTS;
			attempts = ATTEMPTS;
			synchronized(reconnectThreadLockObject) {
				if(reconnectThread != null)
					reconnectThread.interrupt();
			}
			if(allUrlList.size() > 0){
				play(mediaPreferences.getDefaultPlayContext(), allUrlList.get(0), context, showNotificationMessage);
			}else{
				this.context.sendBroadcast(new Intent(ERROR_NOTIFY_STOP_ACTION));
				LogFactory.get().e(MediaServiceFacade.class, "\n\n\n\nERROR there is no urls to play, size == 0!\n\n\n\n");
			}
		}
		catch (RemoteException e)
		{
			LogFactory.get().e(MediaServiceFacade.class, "Can't execute method", e);
		}
	}
	
	public synchronized void play(String playContext, String url, int context, boolean showNotificationMessage)
	{
		internalPlay(playContext, url, context, showNotificationMessage);
	}
	
	/**
	 * Starts a new thread per call and returns at once, so the accessor's play runs outside the
	 * facade lock and off the caller's thread.
	 */
	public synchronized void internalPlay(final String playContext, final String url, final int context, final boolean showNotificationMessage) {
		new Thread(new Runnable() {
			@Override
			public void run() {
				LogFactory.get().e(MediaServiceFacade.class, "in internal Play");
				serviceAccessor.playCLib(playContext, url, context, showNotificationMessage);
			}
		}, "internalPlay").start();
	}
	
	public synchronized void playNative(String url, int context, boolean showNotificationMessage)
	{
		try
		{
			playNative(mediaPreferences.getDefaultPlayContext(), url, context, showNotificationMessage);
		}
		catch (RemoteException e)
		{
			LogFactory.get().e(MediaServiceFacade.class, "Can't execute method", e);
		}
	}
	
	public synchronized void playNative(String playContext, String url, int context, boolean showNotificationMessage)
	{
		// Starts native playback at position 0.
		playNative(playContext, url, 0, context, showNotificationMessage);
	}
	
	public synchronized void playNative(String playContext, String url, int position, int context, boolean showNotificationMessage)
	{
		serviceAccessor.playNative(playContext, url, position, context, showNotificationMessage);
	}
	
	public synchronized boolean isReady()
	{
		return serviceAccessor.isReady();
	}

	public synchronized void stop(boolean showNotificationMessage) {
		
		stopReconnectThreadAndNotify();
		
		LogFactory.get().i(MediaServiceFacade.class, "stopping CLib Player");
		
		serviceAccessor.stopCLib(showNotificationMessage);
	}
	
	/**
	 * Acts only when a reconnect is flagged and its thread is still alive; in that case it cancels
	 * the thread, clears the reference and flag, and broadcasts stop so listeners learn the retry
	 * sequence ended.
	 */
	private void stopReconnectThreadAndNotify() {
		if(isReconnectThreadActive()){
			synchronized(reconnectThreadLockObject)
			{
				if(reconnectThread != null && reconnectThread.isAlive())
				{
					LogFactory.get().i(MediaServiceFacade.class, "stopping reconnectThread");
					// The reconnect thread checks the interrupt while holding this object's monitor,
					// which the stop holds, so no delayed internalPlay can start after the stop.
					reconnectThread.interrupt();
					
					reconnectThread = null;
					setReconnectThreadActive(false);
					context.sendBroadcast(new Intent(ERROR_NOTIFY_STOP_ACTION));
				}
			}
		}
	}
	
	public synchronized void stop(int stopContext, boolean showNotificationMessage) {
		
		stopReconnectThreadAndNotify();
		
		LogFactory.get().i(MediaPlayerService.class, "stopping CLib Player");
		
		serviceAccessor.stopCLib(stopContext, showNotificationMessage);
	}
	
	public synchronized void pauseNative(boolean showNotificationMessage)
	{
		serviceAccessor.pause(showNotificationMessage);
	}
	
	public synchronized void resumeNative(boolean showNotificationMessage)
	{
		serviceAccessor.resume(showNotificationMessage);
	}
	
	public synchronized void stopNative(boolean showNotificationMessage)
	{
		serviceAccessor.stopNative(showNotificationMessage);
	}
	
	public synchronized void stopNative(int stopContext, boolean showNotificationMessage)
	{
		serviceAccessor.stopNative(stopContext, showNotificationMessage);
	}
	
	public synchronized int getState()
	{
		// These getters return -1 before initialize has created the accessor.
		return serviceAccessor != null ? serviceAccessor.state() : -1;
	}
	
	public synchronized int getType()
	{
		return serviceAccessor != null ? serviceAccessor.getType() : -1;
	}
	
	public synchronized int getContext()
	{
		return serviceAccessor != null ? serviceAccessor.getContext() : -1;
	}
	
	public void notifySongChanged(String text)
	{
		serviceAccessor.notifySongChanged(text);
	}
	
	public synchronized boolean isWorking() {
		return serviceAccessor.isWorking();
	}
	
	public synchronized int getNativePosition() {
		return serviceAccessor.getPosition();
	}
	
	public synchronized int getNativeDuration() {
		return serviceAccessor.getDuration();
	}
	
	public synchronized void seekNative(int msec) {
		serviceAccessor.seek(msec);
	}
	
	/**
	 * Not synchronized; initialize calls isServiceReadyAsync right after creating the accessor.
	 */
	public void isReadyAsync(Runnable readyListener, Handler handler) {
		serviceAccessor.isReadyAsync(readyListener, handler);
	}
	
	public void isServiceReadyAsync(Runnable readyListener, Handler handler) {
		serviceAccessor.isServiceReadyAsync(readyListener, handler);
	}

	/**
	 * Unregisters the receiver only if registered; the accessor reference is kept, so a later
	 * initialize reuses it instead of creating a new one.
	 */
	public void onDestroy()
	{
		if(isBroadcastRegistered){
			context.unregisterReceiver(getBroadcastReceiver());
			isBroadcastRegistered = false;
		}
		
		serviceAccessor.onDestroy();
	}
	
	public void setReconnectThreadActive(boolean newVal) {
		synchronized(reconnectThreadActiveLockObject) {
			reconnectThreadActive = newVal;
		}
	}
	
	public boolean isReconnectThreadActive() {
		synchronized(reconnectThreadActiveLockObject) {
			return reconnectThreadActive;
		}
	}

}
