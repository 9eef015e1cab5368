/*
 * Binds to an Android service as soon as it is constructed and holds the typed interface the
 * binding delivers; subclasses name the service class and convert the binder.
 */
package com.mirabex.media;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.IBinder;
import android.os.IInterface;

import com.axhive.logging.LogFactory;

public abstract class BaseServiceAccessor<T extends IInterface> {
	protected ServiceConnection serviceConnection;
	protected Context context;
	protected T service;

	protected T createServiceStub(IBinder service){
		return (T)service;
	}
	
	protected T getService(){
		return service;
	}
	
	/**
	 * Created once and then reused, so unbindService gets the same connection object that
	 * bindService registered.
	 */
	protected ServiceConnection getServiceConnection() {
		if (serviceConnection == null) {
			serviceConnection = new ServiceConnection() {

				@Override
				public void onServiceConnected(ComponentName classname, IBinder service) {
					BaseServiceAccessor.this.service = createServiceStub(service);
				}

				@Override
				public void onServiceDisconnected(ComponentName name) {
					service = null;
				}
			};
		}
		return serviceConnection;
	}

	/**
	 * Calls getServiceClass from the superclass constructor, so an override must not rely on
	 * subclass fields; service stays null until onServiceConnected runs.
	 */
	public BaseServiceAccessor(Context context) {
		this.context = context;
		onCreate();
	}
	
	protected abstract  Class<?> getServiceClass();

	public void onCreate() {
		this.context.bindService(new Intent(context, getServiceClass()), getServiceConnection(), Context.BIND_AUTO_CREATE);
		LogFactory.get().i(MediaServiceAccessor.class, "Media Service - create");
	}

	public void onDestroy() {
		try {
			this.context.unbindService(getServiceConnection());
			LogFactory.get().i(MediaServiceAccessor.class, "Media Service - destroy");
		} catch (Exception e) {
			LogFactory.get().e(BaseServiceAccessor.class, "Cann't unbind service", e);
		}
	}

}
