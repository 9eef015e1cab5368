/*
 * Bridges the download layer to the rest of the app. Request methods forward to the injected
 * DownloadManager, each tagged with a fresh request id, while change notifications arrive as
 * broadcasts with the DataChanged action. The receiver re-posts each broadcast to a main-looper
 * HandlerWrapper, reads its "type" extra, and posts one callback per registered
 * DataChangedListener through that listener's own handler. initialize registers the receiver;
 * dispose unregisters it and closes the shared entity.
 */
package com.mirabex.tunekast3.utils;

import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;

import com.mirabex.tunekast3.controllers.ObjectManager;
import com.mirabex.tunekast3.models.DownloadItem;
import com.axhive.logging.LogFactory;
import com.google.inject.Inject;
import com.google.inject.Singleton;

import java.util.ArrayList;
import java.util.List;

@Singleton
public class DownloadServiceAccessor implements ObjectManager.ManagedObject
{
	@Inject
	DownloadManager downloadManager;

	/**
	 * getRequestId returns this value and then increments it, giving 0, 1, 2 and so on; after
	 * Integer.MAX_VALUE the counter wraps to Integer.MIN_VALUE.
	 */
	private int lastRequestId = 0;

	private IntentFilter serviceResultsIntentFilter;
	private ReceiverWithContext serviceResultsReceiver = new ReceiverWithContext()
	{
		@Override
		public void onReceive(final Context context, final Intent intent)
		{
			// Parsing is deferred to handlerWrapper, whose Handler is bound to the main looper, so
			// doReceive runs on that thread.
			handlerWrapper.post(new Runnable()
			{
				@Override
				public void run()
				{
					doReceive(context, intent);
				}
			});
		}

		// Each accepted command copies its extras into finals and posts one Runnable per listener
		// while holding the accessor's lock, so registerListener and unregisterListener cannot
		// change the list mid-loop. The callbacks themselves run later on each listener's handler.
		private void doReceive(final Context context, Intent intent)
		{
			if ((intent != null)
					&& ("com.mirabex.WDTKAM.actionDownloadServiceDataChanged".equals(intent
							.getAction())))
			{
				String command = intent.getStringExtra("type");
				
				// A missing or empty type is logged and dropped.
				if (!TextUtils.isEmpty(command))
				{
					if ("add".equals(command))
					{
						final String itemId = intent.getStringExtra("id");
						// The add, remove and complete commands need a non-empty id; otherwise
						// nothing is posted and an error is logged.
						if (!TextUtils.isEmpty(itemId))
						{
							synchronized (DownloadServiceAccessor.this)
							{
								for (final DataChangedListener listener : dataChangedListeners)
								{
									listener.getHandler().post(new Runnable()
									{
										@Override
										public void run()
										{
											listener.onItemAdded(itemId);
										}
									});
								}
							}
						}
						else
						{
							LogFactory.get().e(DownloadServiceAccessor.class, "(request add) item id is empty");
						}
					}
					else if ("remove".equals(command))
					{
						final String itemId = intent.getStringExtra("id");
						if (!TextUtils.isEmpty(itemId))
						{
							synchronized (DownloadServiceAccessor.this)
							{
								for (final DataChangedListener listener : dataChangedListeners)
								{
									listener.getHandler().post(new Runnable()
									{
										@Override
										public void run()
										{
											listener.onItemRemoved(itemId);
										}
									});
								}
							}
						}
						else
						{
							LogFactory.get().e(DownloadServiceAccessor.class, "(request remove) item id is empty");
						}
					}
					else if ("progress".equals(command))
					{
						final String itemId = intent.getStringExtra("id");
						final float progress = intent.getFloatExtra("data", -1);

						// Progress must be strictly positive, so both the -1 default and exactly 0
						// are rejected and never reach listeners.
						if ((!TextUtils.isEmpty(itemId)) && (progress > 0))
						{
							synchronized (DownloadServiceAccessor.this)
							{
								for (final DataChangedListener listener : dataChangedListeners)
								{
									listener.getHandler().post(new Runnable()
									{
										@Override
										public void run()
										{
											listener.onItemProgress(itemId,
													progress);
										}
									});
								}
							}
						}
						else
						{
							LogFactory.get().e(DownloadServiceAccessor.class,
									"(request progress) item id is empty or Progress < 0");
						}
					}
					else if ("complete".equals(command))
					{
						final String itemId = intent.getStringExtra("id");
						if (!TextUtils.isEmpty(itemId))
						{
							synchronized (DownloadServiceAccessor.this)
							{
								for (final DataChangedListener listener : dataChangedListeners)
								{
									listener.getHandler().post(new Runnable()
									{
										@Override
										public void run()
										{
											listener.onItemComplete(itemId);
										}
									});
								}
							}
						}
						else
						{
							LogFactory.get().e(DownloadServiceAccessor.class,
									"(request canceled) item id is empty");
						}
					}
					else if ("update".equals(command))
					{
						final String itemId = intent.getStringExtra("id");
						final int bytesReady = intent.getIntExtra("data", -1);
						// Unlike progress, 0 passes here. Only the -1 default for a missing extra
						// is rejected.
						if ((!TextUtils.isEmpty(itemId)) && (bytesReady >= 0))
						{
							synchronized (DownloadServiceAccessor.this)
							{
								for (final DataChangedListener listener : dataChangedListeners)
								{
									listener.getHandler().post(new Runnable()
									{
										@Override
										public void run()
										{
											listener.onItemUpdated(itemId,
													bytesReady);
										}
									});
								}
							}
						}
						else
						{
							LogFactory.get().e(DownloadServiceAccessor.class,
									"(request update) item id is empty or BytesReady < 0");
						}
					}
					else if ("error".equals(command))
					{
						// The error branch validates nothing: errorCode is -1 when absent, message
						// or addition may be null, and listeners are still called.
						final int errorCode = intent.getIntExtra("errorCode",
								-1);
						final String message = intent.getStringExtra("data");
						final String addition = intent
								.getStringExtra("additional");

						synchronized (DownloadServiceAccessor.this)
						{
							for (final DataChangedListener listener : dataChangedListeners)
							{
								listener.getHandler().post(new Runnable()
								{
									@Override
									public void run()
									{
										listener.onError(errorCode, message,
												addition);
									}
								});
							}
						}
					}
					else
					{
						LogFactory.get().e(DownloadServiceAccessor.class,
								"(request unknown) ununown command = " + command);
					}
				}
				else
				{
					LogFactory.get().e(DownloadServiceAccessor.class,
							"(request) empty command");
				}
			}
			else
			if (intent == null)
			{
				LogFactory.get().e(DownloadServiceAccessor.class, "intent is null");
			}
			else
			{
				LogFactory.get().e(DownloadServiceAccessor.class,"Wrong Action="+intent.getAction());
			}
		}
	};

	/**
	 * Open/closed flag shared with handlerWrapper; initialize reopens it and dispose closes it.
	 */
	private LocalClosableEntity entity;

	@SuppressWarnings("hiding")
	public interface ServiceErrorListener
	{
		public void onFatal(int errorCode, String message, String additional);
	}
	
	/**
	 * getHandler chooses the thread each callback runs on and is called once per event per
	 * listener.
	 */
	public interface DataChangedListener
	{
		HandlerWrapper getHandler();

		void onItemAdded(String itemId);

		void onItemRemoved(String itemId);

		void onItemProgress(String itemId, float progress);

		void onItemComplete(String itemId);

		void onItemUpdated(String itemId, int bytesReady);

		void onError(int errorCode, String message, String additional);
	}

	private boolean initialized = false;

	private ArrayList<DataChangedListener> dataChangedListeners = new ArrayList<DataChangedListener>();

	private HandlerWrapper handlerWrapper;

	/**
	 * Builds the action filter and the main-looper handler wrapper up front, with the entity open.
	 */
	@Inject
	public DownloadServiceAccessor(Context context)
	{
		serviceResultsIntentFilter = new IntentFilter(
				"com.mirabex.WDTKAM.actionDownloadServiceDataChanged");

		Handler handler = new Handler(Looper.getMainLooper());
		entity = new LocalClosableEntity();
		
		entity.setClosed(false);
		
		handlerWrapper = new HandlerWrapper(context, handler, entity);
	}

	private synchronized int getRequestId()
	{
		return lastRequestId++;
	}

	private class LocalClosableEntity implements ClosableEntity
	{
		private boolean isStopped = false;

		@Override
		public boolean isClosed()
		{
			synchronized (this)
			{
				return isStopped;
			}
		}

		public synchronized void setClosed(boolean isClosed)
		{
			this.isStopped = isClosed;
		}
	}

	/**
	 * Any props other than 2 or 3 is ignored and leaves the state unchanged. Listeners registered
	 * before this call are discarded, so register after initializing.
	 */
	@Override
	public void initialize(Context context, int props)
	{
		if ((props == 3) || (props == 2))
		{
			entity.setClosed(false);

			serviceResultsReceiver.registerReceiver(context.getApplicationContext(), serviceResultsIntentFilter);

			dataChangedListeners.clear();
			initialized = true;
		}
	}
	
	@Override
	public boolean isInitialized() 
	{
		return initialized;
	}

	@Override
	public void configure(Context context, Object props) 
	{

	}
	
	/**
	 * Closes the entity and drops listeners before unregistering the receiver; initialize can
	 * later reopen both.
	 */
	@Override
	public void dispose() 
	{
		initialized = false;
		entity.setClosed(true);
		dataChangedListeners.clear();
		serviceResultsReceiver.unregisterReceiver();
	}
	
	/**
	 * Each forwarding call takes a new id from getRequestId, so no two requests share an id until
	 * the counter wraps.
	 */
	public DownloadItem getOne(String id)
	{
		return downloadManager.getOne(id, getRequestId());
	}
	
	public List<DownloadItem> getAll()
	{
		return downloadManager.getAll(getRequestId());
	}
	
	public void removeItem(String id)
	{
		downloadManager.removeItem(id, getRequestId());
	}
	
	public void addItem(DownloadItem item)
	{
		downloadManager.addItem(item, getRequestId());
	}
	
	

	/**
	 * ArrayList allows duplicates: a listener added twice receives each event twice, and one
	 * unregisterListener call removes only one copy.
	 */
	public synchronized void registerListener(DataChangedListener listener)
	{
		dataChangedListeners.add(listener);
	}

	public synchronized void unregisterListener(DataChangedListener listener)
	{
		dataChangedListeners.remove(listener);
	}

	@Override
	public int getName() 
	{
		return 3;
	}
}
