package com.mirabex.tunekast3.controllers;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

import com.mirabex.tunekast3.R;
import com.mirabex.tunekast3.models.RssItem;
import com.mirabex.tunekast3.models.StationProfile;
import com.mirabex.tunekast3.models.Ticker;
import com.mirabex.tunekast3.utils.MirabexAppUtils;
import com.mirabex.tunekast3.utils.MirabexHttpUtils;
import com.mirabex.tunekast3.utils.DataCallback;
import com.mirabex.tunekast3.utils.HandlerWrapper;
import com.mirabex.tunekast3.utils.StationLoaderHelper;
import com.axhive.logging.LogFactory;
import com.axhive.utils.StringUtils;

import java.net.SocketTimeoutException;
import java.util.Timer;
import java.util.TimerTask;

/**
 * Управляет бегущей строкой (тикером) с заголовками RSS.
 */
public class TickerController {
	/**
	 * Integer.MAX_VALUE means Math.min in onDraw never lowers the ticker size, so every item is
	 * drawn.
	 */
	private static final int MAX_TICKER_READ_ELEMENTS = Integer.MAX_VALUE;

	/**
	 * Scales the pixel step per frame. For example, with xdpi 320 and a 15 ms delta: 320 * 3 *
	 * 0.002 = 1.92, which rounds to 2 px.
	 */
	private static final float STEP_SCALE = 0.002f;

	private Context context;
	private HandlerWrapper handlerWrapper;
	/**
	 * Set by setTickerAndReset and read by onDraw on the main thread. Every access is guarded by
	 * synchronized on this controller.
	 */
	boolean dataReady = false;

	private Timer drawTickerTimer;
	private TickerAnimationView animationView;
	private Ticker ticker;
	private float density;
	private DisplayMetrics displayMetrics;
	private StationProfile stationProfile;

	private Ticker newTicker;
	private MirabexHttpUtils mirabexHttpUtils;
	private StationLoaderHelper.LoadCompleteListener updateTickerListener;
	/**
	 * True while a ticker download is running. It stops updateTicker from starting a second
	 * download thread.
	 */
	boolean updateComplete;


	/**
	 * Конструктор создаёт окошко тикера внутри родительского view
	 *
	 * @param context       контекст
	 * @param handlerWrapper       цикл событий из главной нити
	 * @param parent        окошко в котором будет происходить отображение тикера
	 */
	public TickerController(Context context, HandlerWrapper handlerWrapper, ViewGroup parent,
						MirabexHttpUtils mirabexHttpUtils, StationProfile stationProfile,
						StationLoaderHelper.LoadCompleteListener updateTickerListener) {
		this.context = context;
		this.handlerWrapper = handlerWrapper;
		this.mirabexHttpUtils = mirabexHttpUtils;
		this.stationProfile = stationProfile;
		this.updateTickerListener = updateTickerListener;
		displayMetrics = context.getResources().getDisplayMetrics();

		int height = parent.getMeasuredHeight();

		ViewGroup tickerView = (ViewGroup) LayoutInflater.from(context).inflate(R.layout.ticker, null);
		ViewGroup.LayoutParams tickerViewParams = new ViewGroup.MarginLayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
				height);
		parent.addView(tickerView, tickerViewParams);
		ViewGroup tickerLayout = (ViewGroup) tickerView.findViewById(R.id.ticker_layout);

		animationView = new TickerAnimationView(context, height);
		tickerLayout.addView(animationView);
		// Uses horizontal dpi rather than the density scale, so scroll speed depends on the
		// physical pixel density of the screen.
		density = context.getResources().getDisplayMetrics().xdpi;
	}

	public void initialize(Ticker ticker) {
		this.ticker = ticker;
		startTicker();
	}

	/**
	 * меняет тикер на переданный
	 *
	 * @param ticker новый тикер
	 */
	public void setTickerAndReset(Ticker ticker) {
		// Only stores the ticker. onDraw swaps it in when it reaches STATE_WAIT_COMPETE_LOAD, so
		// the current pass is never cut short.
		synchronized (this) {
			this.newTicker = ticker;
			dataReady = true;
		}
	}

	/**
	 * Starts at most one background download at a time. Every callback path clears updateComplete,
	 * so a later pass can retry after a timeout or error.
	 */
	private void updateTicker() {
		boolean startNewUpdate = false;
		synchronized (this) {
			// Drops any earlier ready flag, so onDraw only swaps in a ticker delivered after this
			// request.
			dataReady = false;
			if (!updateComplete) {
				updateComplete = true;
				startNewUpdate = true;
			}
		}
		if (startNewUpdate) {
			new Thread(new Runnable() {
				@Override
				public void run() {
					mirabexHttpUtils.getTicker(stationProfile.getRssUrl(), handlerWrapper, new DataCallback<Ticker>() {
                        @Override
                        public void onTimeout(SocketTimeoutException e) {
                            LogFactory.get().e(TickerController.class, "Can`t update ticker, timeout.", e);
                            synchronized (TickerController.this) {
                                updateComplete = false;
                            }
                        }

                        @Override
                        public void onReady(Ticker data) {
                            // The loaded ticker goes to updateTickerListener and is not applied
                            // here. It is shown only if the listener calls setTickerAndReset. A
                            // failed download comes back as an empty ticker and is not passed on.
                            if (data != null && data.getSize() > 0) {
                                LogFactory.get().i(StationLoaderHelper.class, "Ticker has loaded");
                                if (updateTickerListener != null) {
                                    updateTickerListener.onComplete(data);
                                }
                            } else {
                                LogFactory.get().e(TickerController.class, "Can`t update, new ticker is null or empty");
                            }
                            synchronized (TickerController.this) {
                                updateComplete = false;
                            }
                        }

                        @Override
                        public void onError(Exception e) {
                            LogFactory.get().e(TickerController.class, "Can`t update ticker, error.", e);
                            synchronized (TickerController.this) {
                                updateComplete = false;
                            }
                        }
                    }, stationProfile.getRssHeadlines());
				}
			}, "UpdateTickerThread").start();
		}
	}

	/**
	 * отвечает за освобождение ресурсов
	 */
	public void dispose() {
		stopTicker();
	}

	private long lastTime = 0;

	private boolean stop = false;

	/**
	 * запускает таймер отображения тикера
	 */
	public void startTicker() {
		// Clears stop left by an earlier stopTicker, so the ticker can be started again.
		stop = false;
		if (!stop) {
			lastTime = System.currentTimeMillis();
			// Cancels any running timer before a new one is made, so two timers never drive the
			// same view. This call also sets stop to true.
			stopTicker();
			LogFactory.get().i(TickerController.class, "Ticker timer was starting");
			drawTickerTimer = new Timer("DrawTickerTimer");
			drawTickerTimer.scheduleAtFixedRate(new TimerTask() {
				@Override
				public void run() {
					// The timer thread only posts the work. View updates and invalidate must run
					// on the thread that owns handlerWrapper.
					handlerWrapper.post(new Runnable() {
						public void run() {
							long currentTime = System.currentTimeMillis();
							// Uses the real elapsed time instead of the 15 ms period, so late or
							// dropped frames still give the same speed.
							long delta = currentTime - lastTime;
							lastTime = currentTime;
							int step = (int) Math.round(density * (delta / 5.0) * STEP_SCALE);

							animationView.update(step);
							animationView.invalidate();
						}
					});
				}
			}, 0, 15);
		}
	}

	/**
	 * останавливает вывод тикера в окошко
	 */
	public void stopTicker() {
		stop = true;
		if (drawTickerTimer != null) {
			drawTickerTimer.cancel();
			drawTickerTimer = null;
			LogFactory.get().i(TickerController.class, "Ticker timer was canceling");
		}
	}

	/**
	 * Ответственная за поток создания изображения тикера
	 */
	private class TickerAnimationView extends View {
		/**
		 * Normal scrolling, then a wait for the last item to scroll off, then a wait for the new
		 * ticker.
		 */
		private static final int STATE_DRAW_NORMAL = 0;
		private static final int STATE_DRAW_LAST_STRING = 1;
		private static final int STATE_WAIT_COMPETE_LOAD = 2;
		private int state = STATE_DRAW_NORMAL;

		/**
		 * The x position and index of the first item still on screen. Items that have scrolled
		 * fully off the left edge move both forward.
		 */
		private int lastTickerX;
		private int lastIndex;
		private int tickerHeight;

		/**
		 * размер шрифта. задаеться наоснвании размеров текстого поля и его величины
		 * не может превышать ticker_text_size_limit
		 */
		private int textSize;
		/**
		 * отступ между отдельными итемами внутри тикера
		 */
		private int interval;
		/**
		 * отступ в пикселях между границей и окошка и текстом
		 */
		private int margin;

		private boolean isClick = false;

		private int clickAreaX;

		/**
		 * создает view в которой будет проиходить выведение изображения тикера на
		 * экран и устанавливает Listners
		 *
		 * @param context контекст
		 */
		public TickerAnimationView(Context context, int tickerHeight) {
			super(context);

			this.tickerHeight = tickerHeight;

			lastIndex = 0;
			lastTickerX = displayMetrics.widthPixels;
			Resources resources = context.getResources();
			interval = (int) resources.getDimension(R.dimen.ticker_text_interval);
			margin = resources.getDimensionPixelSize(R.dimen.ticker_margin);
			// Text fills the height less the top and bottom margins, capped at
			// ticker_text_size_limit.
			textSize = tickerHeight - margin * 2;
			int limit = (int) resources.getDimension(R.dimen.ticker_text_size_limit);
			if (textSize > limit) {
				textSize = limit;
			}
			setOnTouchListener(new OnTouchListener() {
				@Override
				public boolean onTouch(View view, MotionEvent motionEvent) {
					clickAreaX = Math.round(motionEvent.getX());
					isClick = true;
					// Returns false so the touch is not consumed. The click is resolved in the
					// next onDraw pass and dropped if no drawn item covers clickAreaX.
					return false;
				}
			});
		}

		/**
		 * Returns the item's width including the gap, even when it is off screen to the right and
		 * not drawn. It returns 0 when there is no item at startIndex.
		 */
		private int drawTicker(Canvas canvas, int startX, int startIndex) {
			int intervalOfTitle = 0;
			RssItem rssItem = ticker.getRssItem(startIndex);
			if (rssItem != null) {
				final Paint textPaint = new Paint();
				textPaint.setTextSize(textSize);
				textPaint.setTypeface(Typeface.DEFAULT_BOLD);
				textPaint.setColor(Color.WHITE);
				textPaint.setAntiAlias(true);
				textPaint.setDither(true);

				int textIntervalOfTitle = Math.round(textPaint.measureText(rssItem.getTitle()));
				intervalOfTitle = textIntervalOfTitle + interval;
				if (startX < displayMetrics.widthPixels) {
					float y = tickerHeight / 2f + textSize / 2f - margin / 2;
					canvas.drawText(rssItem.getTitle(), startX, y, textPaint);

					// The hit area includes the gap after the title. onDraw clears isClick after
					// each pass, so a miss is not kept for later frames.
					if (isClick && clickAreaX > startX && clickAreaX <= startX + textIntervalOfTitle + interval) {
						String link=ticker.getRssItem(startIndex).getLink();
						if (StringUtils.isNotEmpty(link)) {
							MirabexAppUtils.openBrowser(context, link);
						}
						isClick = false;
					}

					startX = startX + (interval + textIntervalOfTitle);
				}
			}
			return intervalOfTitle;
		}


		public void update(int step) {
			lastTickerX -= step;
			// пока тикер пуст, строка остаётся у правого края экрана
			if (ticker.getSize() <= 0) {
				// Keeps an empty ticker parked at the right edge, so the first item enters from
				// there.
				lastTickerX = displayMetrics.widthPixels;
			}
		}
		/**
		 * при каждом тике таймера происходит перерисовывание View
		 */
		protected void onDraw(Canvas canvas) {
			int tickerSize = ticker != null ? Math.min(ticker.getSize(), MAX_TICKER_READ_ELEMENTS) : 0;
			if (ticker != null && tickerSize > 0) {
				int x = lastTickerX;
				int i = lastIndex;
				switch (state) {
					case STATE_DRAW_NORMAL:
						while(true) {
							if (x < displayMetrics.widthPixels) {
								int width = drawTicker(canvas, x, i);
								// The item has fully left the screen, so the next frame starts
								// from the following item.
								if (x + width <= 0) {
									lastIndex++;
									lastTickerX = x + width;
								}
								x += width;
							} else {
								break;
							}

							// Reaching the end of the list while drawing asks for a fresh ticker
							// and lets the remaining items scroll out.
							if (++i >= tickerSize) {
								state = STATE_DRAW_LAST_STRING;
								synchronized (TickerController.this) {
									dataReady = false;
								}
								updateTicker();
								break;
							}
						}
						break;
					case STATE_DRAW_LAST_STRING:
						// Uses i <= tickerSize, so one index past the end is tried. drawTicker
						// returns 0 for a missing item.
						while (x < displayMetrics.widthPixels && i <= tickerSize) {
							int width = drawTicker(canvas, x, i);
							if (x + width <= 0) {
								lastIndex++;
								// Wait for new data only after every item has scrolled off.
								if (lastIndex > tickerSize) {
									state = STATE_WAIT_COMPETE_LOAD;
								}
								lastTickerX = x + width;
							}
							x += width;
							i++;
						}
						break;
					case STATE_WAIT_COMPETE_LOAD:
						synchronized (TickerController.this) {
							if (dataReady) {
								state = STATE_DRAW_NORMAL;
								// If setTickerAndReset was passed null, ticker becomes null here.
								// onDraw then draws nothing and no later pass swaps in newer data.
								ticker = newTicker;
								lastIndex = 0;
								int w = displayMetrics.widthPixels;
								lastTickerX = w;
								dataReady = false;
							} else if (!updateComplete) {
								// The download ended without new data, so the current ticker
								// scrolls again and the next pass requests another download.
								state = STATE_DRAW_NORMAL;
								lastIndex = 0;
								lastTickerX = displayMetrics.widthPixels;
							}
						}
						break;
				}
			}
			isClick = false;
			super.onDraw(canvas);
		}
	}
}
