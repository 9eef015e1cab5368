/*
 * Client side of the bound media player service. Most public methods forward one call over the
 * binder when connected and otherwise do nothing or return a fixed default such as -1, 0, an empty
 * string or false. A RemoteException is logged and treated like the disconnected case. Two async
 * methods poll readiness every 500 ms on a background thread before delivering a listener, and
 * onDestroy stops playback, waits for the service to leave its active states and then unbinds.
 */
package com.mirabex.media;

import android.content.Context;
import android.os.Handler;
import android.os.IBinder;
import android.os.RemoteException;

import com.axhive.logging.LogFactory;

public class MediaServiceAccessor extends BaseServiceAccessor<IMediaService> {
	
	public MediaServiceAccessor(Context context) {
		super(context);
	}

	@Override
	protected Class<?> getServiceClass() {
		return MediaPlayerService.class;
	}

	/**
	 * Asks the AIDL stub to wrap the binder as IMediaService, which gives a local object in the
	 * same process or a proxy otherwise.
	 */
	@Override
	protected IMediaService createServiceStub(IBinder service){
		return IMediaService.Stub.asInterface(service);
	}
	
	public void setMediaPreferences(IMediaPreferences preferences) {
		try {
			// Calls made before the service connects are dropped without notice, not queued.
			if(isReady()){
				getService().setMediaPreferences(preferences);
			}
		} catch (RemoteException e) {
			LogFactory.get().e(MediaServiceAccessor.class, "Can't execute method", e);
		}
	}

	public void setMediaNotifications(IMediaNotifications notifications) {
		try {
			if(isReady()){
				getService().setMediaNotifications(notifications);
			}
		} catch (RemoteException e) {
			LogFactory.get().e(MediaServiceAccessor.class, "Can't execute method", e);
		}
	}

	/**
	 * True only between onServiceConnected and onServiceDisconnected of the base class's
	 * connection.
	 */
	public boolean isReady() {
		return (getService() != null);
	}

	/**
	 * False both when the service is not connected and when the remote call fails.
	 */
	public boolean isPreferencesReady() {
		try {
			if(isReady()){
				return getService().isMediaPreferencesReady();
			}
		} catch (RemoteException e) {
			LogFactory.get().e(MediaServiceAccessor.class, "Can't execute method", e);
		}
		return false;
	}

	/**
	 * If the service is already connected, the listener runs at once, on the caller's thread when
	 * handler is null. Otherwise a thread sleeps 500 ms before each check, so delivery comes at
	 * least 500 ms later, on that thread when handler is null.
	 */
	public void isServiceReadyAsync(final Runnable readyListener, final Handler handler) {
		if (isReady()) {
			if (handler != null) {
				handler.post(readyListener);
			} else {
				readyListener.run();
			}

		} else {
			new Thread(new Runnable() {
				@Override
				public void run() {
					do {
						try {
							Thread.sleep(500);
						} catch (InterruptedException e) {
							// An interrupt is logged and polling goes on, with no limit on
							// attempts.
							LogFactory.get().e(MediaServiceFacade.class, e.getMessage(), e);
						}
					} while (!isReady());
					if (handler != null) {
						handler.post(readyListener);
					} else {
						readyListener.run();
					}
				}
			},"isServiceReadyAsync").start();
		}
	}	
	
	/**
	 * Also waits for the preferences, which costs one remote call per 500 ms poll once the service
	 * is connected.
	 */
	public void isReadyAsync(final Runnable readyListener, final Handler handler) {
		if (isReady() && isPreferencesReady()) {
			if (handler != null) {
				handler.post(readyListener);
			} else {
				readyListener.run();
			}

		} else {
			new Thread(new Runnable() {
				@Override
				public void run() {
					do {
						try {
							Thread.sleep(500);
						} catch (InterruptedException e) {
							LogFactory.get().e(MediaServiceFacade.class, e.getMessage(), e);
						}
					} while (!isReady() || !isPreferencesReady());
					if (handler != null) {
						handler.post(readyListener);
					} else {
						readyListener.run();
					}
				}
			},"isReadyAsync").start();
		}
	}

	public void playNative(String playContext, String url, int position, boolean showNotificationMessage) {
		try {
			if(isReady()){
				getService().playNative(playContext, url, position, showNotificationMessage);
			}
		} catch (RemoteException e) {
			LogFactory.get().e(MediaServiceAccessor.class, "Can't play native", e);
		}		
	}

	/**
	 * Same as the four-argument form, but forwards the extra context to playNativeContext.
	 */
	public void playNative(String playContext, String url, int position, int context, boolean showNotificationMessage) {
		try {
			if(isReady()){
				getService().playNativeContext(playContext, url, position, context, showNotificationMessage);
			}
		} catch (RemoteException e) {
			LogFactory.get().e(MediaServiceAccessor.class, "Can't play native", e);
		}		
	}
	
	public void stop(boolean showNotificationMessage) {
		try {
			if(isReady()){
				getService().stop(showNotificationMessage);
			}
		} catch (RemoteException e) {
			LogFactory.get().e(MediaServiceAccessor.class, "Can't execute method", e);
		}		
	}

	public void stop(int stopContext, boolean showNotificationMessage) {
		try {
			if(isReady()){
				getService().stopContext(stopContext, showNotificationMessage);
			}
		} catch (RemoteException e) {
			LogFactory.get().e(MediaServiceAccessor.class, "Can't execute method", e);
		}		
	}
	public void pause(boolean showNotificationMessage) {
		try {
			if(isReady()){
				getService().pause(showNotificationMessage);
			}
		} catch (RemoteException e) {
			LogFactory.get().e(MediaServiceAccessor.class, "Can't execute method", e);
		}		
	}

	public void resume(boolean showNotificationMessage) {
		try {
			if(isReady()){
				getService().resume(showNotificationMessage);
			}
		} catch (RemoteException e) {
			LogFactory.get().e(MediaServiceAccessor.class, "Can't execute method", e);
		}		
	}

	public void stopNative(boolean showNotificationMessage) {
		try {
			if(isReady()){
				getService().stopNative(showNotificationMessage);
			}
		} catch (RemoteException e) {
			LogFactory.get().e(MediaServiceAccessor.class, "Can't stop native", e);
		}		
	}
	
	public void stopNative(int stopContext, boolean showNotificationMessage) {
		try {
			if(isReady()){
				getService().stopNativeContext(stopContext, showNotificationMessage);
			}
		} catch (RemoteException e) {
			LogFactory.get().e(MediaServiceAccessor.class, "Can't stop native", e);
		}		
	}
	
	/**
	 * Returns -1 when not connected or when the remote call fails.
	 */
	public int state() {
		try {
			if(isReady()){
				return getService().state();
			}
		} catch (RemoteException e) {
			LogFactory.get().e(MediaServiceAccessor.class, "Can't execute method", e);
		}
		return -1;
	}

	public int getType() {
		try {
			if(isReady()){
				return getService().getType();
			}
		} catch (RemoteException e) {
			LogFactory.get().e(MediaServiceAccessor.class, "Can't execute method", e);
		}
		return -1;
	}
	
	public int getContext() {
		try {
			if(isReady()){
				return getService().getContext();
			}
		} catch (RemoteException e) {
			LogFactory.get().e(MediaServiceAccessor.class, "Can't execute method", e);
		}
		return -1;
	}

	public void notifySongChanged(String title) {
		try {
			if(isReady()){
				getService().notifySongChanged(title);
			}
		} catch (RemoteException e) {
			LogFactory.get().e(MediaServiceAccessor.class, "Can't execute method", e);
		}		
	}

	public String getUrl() {
		try {
			if(isReady()){
				return getService().getUrl();
			}
		} catch (RemoteException e) {
			LogFactory.get().e(MediaServiceAccessor.class, "Can't execute method", e);
		}
		return "";
	}

	public boolean isWorking() {
		try {
			if(isReady()){
				return getService().isWorking();
			}
		} catch (RemoteException e) {
			LogFactory.get().e(MediaServiceAccessor.class, "Can't execute method", e);
		}
		return false;
	}

	/**
	 * Reports the position of the service's native player, or 0 when not connected.
	 */
	public int getPosition() {
		try {
			if(isReady()){
				return getService().getNativePosition();
			}
		} catch (RemoteException e) {
			LogFactory.get().e(MediaServiceAccessor.class, "Can't execute method", e);
		}
		return 0;
	}

	/**
	 * Returns 0 when the duration cannot be read.
	 */
	public int getDuration() {
		try {
			if(isReady()){
				return getService().getDuration();
			}
		} catch (RemoteException e) {
			LogFactory.get().e(MediaServiceAccessor.class, "Can't execute method", e);
		}
		return 0;
	}

	public void seek(int position) {
		try {
			if(isReady()){
				getService().seek(position);
			}
		} catch (RemoteException e) {
			LogFactory.get().e(MediaServiceAccessor.class, "Can't execute method", e);
		}		
	}

	public void stopCLib(boolean showNotificationMessage) {
		try {
			if(isReady()){
				getService().stopCLib(showNotificationMessage);
			}
		} catch (RemoteException e) {
			LogFactory.get().e(MediaServiceAccessor.class, "Can't execute method", e);
		}
	}

	public void stopCLib(int stopContext, boolean showNotificationMessage) {
		try {
			if(isReady()){
				getService().stopCLibContext(stopContext, showNotificationMessage);
			}
		} catch (RemoteException e) {
			LogFactory.get().e(MediaServiceAccessor.class, "Can't execute method", e);
		}
	}
	
	public void playCLib(String playContext, String url, boolean showNotificationMessage) {
		try {
			if(isReady()){
				getService().playCLib(playContext, url, showNotificationMessage);
			}
		} catch (RemoteException e) {
			LogFactory.get().e(MediaServiceAccessor.class, "Can't execute method", e);
		}
	}

	public void playCLib(String playContext, String url, int context, boolean showNotificationMessage) {
		try {
			if(isReady()){
				getService().playCLibContext(playContext, url, context, showNotificationMessage);
			}
		} catch (RemoteException e) {
			LogFactory.get().e(MediaServiceAccessor.class, "Can't execute method", e);
		}
	}

	/**
	 * An empty string, not null, signals that no URL could be read.
	 */
	public String getEpisodeAudioUrl() {
		try {
			if(isReady()){
				return getService().getEpisodeAudioUrl();
			}
		} catch (RemoteException e) {
			LogFactory.get().e(MediaServiceAccessor.class, "Can't execute method", e);
		}

		return "";
	}	

	/**
	 * Ignored when not connected, so a URL set before binding completes is lost.
	 */
	public void setEpisodeAudioUrl(String url){
		try {
			if(isReady()){
				getService().setEpisodeAudioUrl(url);
			}
		} catch (RemoteException e) {
			LogFactory.get().e(MediaServiceAccessor.class, "Can't execute method", e);
		}
	}
	
	@Override
	public void onDestroy() {
		//Stop all sounds!
		stopNative(MediaPlayerService.STOP_BY_INTERUPT, false);
		stop(MediaPlayerService.STOP_BY_INTERUPT, false);
		
		// wait until the service leaves the buffering and playing states
		for(int i=0;;i++){
			// Sleeps before every check, so onDestroy blocks its thread for at least 500 ms; if
			// the service stops after 1.2 s, checks fall near 0.5, 1.0 and 1.5 s and the loop
			// exits at i = 2.
			LogFactory.get().i(MediaServiceAccessor.class, "stopping audio (" + i + ")");
			
			try {
				Thread.sleep(500);
			} catch (InterruptedException e) {
				LogFactory.get().e(MediaServiceAccessor.class, "", e);
			}
			
			// Each state() here is a separate remote call, so the two reads may see different
			// states.
			if ((state() != MediaPlayerService.STATE_BUFFERING) && (state() != MediaPlayerService.STATE_PLAYING)){
				break;
			}
		}
		
		try{
			// Unbinding happens only after the loop, so the service stays bound while it finishes
			// stopping; any failure here is logged, not rethrown.
			super.onDestroy();
		}catch (Throwable e){
			LogFactory.get().e(MediaServiceFacade.class, "", e);
		}
	}	
}
