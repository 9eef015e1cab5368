/*
 * Posts runnables to an Android Handler but runs each one only if its owning ClosableEntity is
 * still reachable and not closed when the message arrives. The owner is held through a
 * WeakReference, so queued work does not keep it alive. After dispoce, getIsClosed reports true
 * and new posts are refused, so wrapped runnables still queued are dropped.
 */
package com.mirabex.tunekast3.utils;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;

import com.mirabex.tunekast3.utils.smartlog.SmartLog;
import com.axhive.logging.LogFactory;
import com.google.inject.Inject;

import java.lang.ref.WeakReference;

import roboguice.RoboGuice;

public class HandlerWrapper {
	private static boolean DEBUG = false;
	private WeakReference<ClosableEntity> entity;
	private Handler handler;
	@Inject private SmartLog smartLog;
	/**
	 * Id counter shared by all instances and used only in log messages.
	 */
	static int last = 0;
	
	/**
	 * Injectable constructor; the activity must implement ClosableEntity or a RuntimeException is
	 * thrown. Members are injected from the application context.
	 */
	@Inject
	public HandlerWrapper(Context context,Handler handler,Activity entity) {
		RoboGuice.injectMembers(context.getApplicationContext(), this);
		this.handler = handler;
		if (!(entity instanceof ClosableEntity)) {
			throw new RuntimeException("Activity "+entity+" is not ClosableEntity!");
		} 
		this.entity = new WeakReference<ClosableEntity>((ClosableEntity) entity);
	}

	/**
	 * A null entity fails the instanceof check and also throws.
	 */
	public HandlerWrapper(Context context, Handler handler,ClosableEntity entity) {
		this.handler = handler;
		RoboGuice.injectMembers(context.getApplicationContext(), this);
		if (!(entity instanceof ClosableEntity)) {
			throw new RuntimeException("Activity "+entity+" is not ClosableEntity!");
		} 
		this.entity = new WeakReference<ClosableEntity>(entity);
	}
	
	public Handler getHandler() {
		return handler;
	}
	
	/**
	 * A disposed wrapper, a collected owner or a missing owner all count as closed.
	 */
	public boolean getIsClosed() {
		boolean result = true;
		if (entity!=null) {
			ClosableEntity localEntity = entity.get();
			if (localEntity!=null) {
				boolean closed = localEntity.isClosed();
				result = closed;
			} 
		} 
		return result;
	}
	
	/**
	 * The closed check runs when the message is delivered, not when it is posted.
	 */
	public void post(final Runnable runnable) {
		final int current = last;
		if (DEBUG) {
			last++;
			smartLog.i("id : " + current);
		}
		if (handler!=null && runnable !=null) {
			handler.post(new Runnable() {					
				@Override
				public void run() {
					if (runnable!=null && !getIsClosed()) {
						runnable.run();
					} else {
						smartLog.i("id : " + current);
						LogFactory.get().w(HandlerWrapper.class, "post : no runnable or was closed");	
					}					
				}
			});
		} else {
			LogFactory.get().w(HandlerWrapper.class, "post : no handler or runnable");
		}
	}

	/**
	 * Unlike post, this always advances the counter and logs the id; time is the delay in
	 * milliseconds.
	 */
	public void postDelayed(final Runnable runnable,long time) {
		final int current = last;
		last++;
		smartLog.i("id : " + current);
		if (handler!=null && runnable!=null) {
			handler.postDelayed(new Runnable() {					
				@Override
				public void run() {
					if (runnable!=null && !getIsClosed()) {
						runnable.run();
					} else {
						smartLog.i("id : " + current);
						LogFactory.get().w(HandlerWrapper.class, "post : no runnable or was closed");
					}					
				}
			},time);
		} else {
			LogFactory.get().w(HandlerWrapper.class, "post : no handler or runnable");
		}
	}
	
	public void dispoce() {
		handler = null;
		entity = null;
	}
}
