/*
 * A vertical-list block that shows the now-playing ("current master") page and keeps it fresh by
 * polling. updateContent fetches the first model from the page's poll URL; on success it stores it
 * as the seed, starts polling through initializeCurrentMaster and, on the controller's handler,
 * marks the block complete and refreshes the list adapter. The polling controller then delivers
 * updates to updateUI, which marks complete, refreshes the adapter and runs the given callback.
 * setupCompleteView rebuilds the page from the polling controller's current model through
 * CurrentMasterFactory. Because the block registers as an activity listener, onPause stops polling
 * and onResume restarts it once data has arrived.
 */
package com.mirabex.tunekast3.verticalui;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.widget.AbsListView;

import com.mirabex.tunekast3.R;
import com.mirabex.tunekast3.controllers.CurrentMasterFactory;
import com.mirabex.tunekast3.models.CurrentMaster;
import com.mirabex.tunekast3.models.CurrentMasterItem;
import com.mirabex.tunekast3.polling.CurrentMasterModelAdapter;
import com.mirabex.tunekast3.polling.CurrentPlayingPollingController;
import com.mirabex.tunekast3.polling.UIAdapter;
import com.mirabex.tunekast3.utils.MirabexHttpUtils;
import com.mirabex.tunekast3.utils.DataCallback;
import com.mirabex.tunekast3.utils.HandlerWrapper;
import com.mirabex.tunekast3.utils.calculations.UiCalculations;
import com.axhive.logging.LogFactory;
import com.google.inject.Inject;

import java.net.SocketTimeoutException;
import java.util.ArrayList;

public class CurrentMasterBlock extends BlockItem implements VerticalUiController.ActivityListener, UIAdapter<CurrentMaster> {
	
	@Inject
	private VerticalUiController controller;
	@Inject
	private CurrentPlayingPollingController currentMasterPollingController;
	@Inject
	private CurrentMasterModelAdapter currentMasterModelAdapter;
	
	@Inject
	private MirabexHttpUtils mirabexHttpUtils;

	/**
	 * Returned by isComplete(); set true on the first successful fetch and on every updateUI,
	 * never reset to false here.
	 */
	private boolean isComplete = false;
	/**
	 * Set only when the first fetch succeeds; onResume restarts polling only after this is true.
	 */
	private boolean topSliderReady = false;
	private boolean resumed = false;
	
	// after extracting the first content it differs NULL or not
	private volatile boolean initialized = false;	
	/**
	 * Seed model handed to the polling controller when polling first starts; cleared on a fetch
	 * timeout or error.
	 */
	private CurrentMaster firstCurrentMaster = null;	

	/**
	 * Lines from the last createBlockPositions call, with the first one flagged as the block
	 * start.
	 */
	private ArrayList<BlockLine> blockPostions;
	
	@Override
	public void initialize(Context context) {
		super.initialize(context);
		// Registers this block so onResume and onPause are delivered to it.
		controller.registerActivityListener(this);
	}

	@Override
	public boolean isComplete() {
		return this.isComplete;
	}

	@Override
	public VerticalItemView createView(VerticalViewFactory viewFactory, BlockLine position) {
		VerticalItemView view = new VerticalItemView(context);

		// Width and height come from the block's size rules applied to the factory's
		// UiCalculations.
		int w = getNearlyWidth(viewFactory.getUiCalculations());
		int h = getNearlyHeight(viewFactory.getUiCalculations());
		
		AbsListView.LayoutParams params = new AbsListView.LayoutParams(w, h);
		view.setLayoutParams(params);
		view.setSize(w, h);
		view.initialize();
		
		// Acts only when the polling model exists and holds at least one item; it broadcasts item
		// 0's action, text and image fields as extras.
		view.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// checks data exists
				if (currentMasterPollingController.getModel() != null && ((CurrentMaster) currentMasterPollingController.getModel()).getSize() > 0) {
					CurrentMasterItem currentMasterItem = ((CurrentMaster) currentMasterPollingController.getModel()).getCurrentMasterItem(0);
					if (currentMasterItem != null) {				
						Intent intent = new Intent();
						intent.setAction("com.mirabex.WDTKAM.sliderOrCurrentMasterItemClicked");
						intent.putExtra("action_type", currentMasterItem.getCellAtmType());
						intent.putExtra("action_url", currentMasterItem.getCellAtmUrl());
						intent.putExtra("line1", currentMasterItem.getLine1());
						intent.putExtra("line2", currentMasterItem.getLine2());
						intent.putExtra("img_url", currentMasterItem.getCellImageUrl());
						intent.putExtra("img_md5", currentMasterItem.getCellImageMd5());
						context.sendBroadcast(intent);
					}
				}			
			}
		});
		return view;
	}

	@Override
	protected void setupCompleteView(BlockLine position, VerticalItemView view) {
		// Both arguments are required; a null either way leaves the view untouched.
		if (position == null || view == null) {
			return;
		}
		if (view != null) {
			view.setBackgroundResource(R.drawable.loading);
		}
		// Builds the page immediately, then starts polling; initializeCurrentMaster does nothing
		// after its first run.
		updateCompleteView(position, false, null, view);
		initializeCurrentMaster();
	}
	
	/* (non-Javadoc)
	 * @see com.mirabex.tunekast3.verticalui.BlockItem#setupLoadingView(com.mirabex.tunekast3.verticalui.BlockLine, com.mirabex.tunekast3.verticalui.VerticalItemView)
	 */
	@Override
	protected void setupLoadingView(BlockLine position, VerticalItemView view) {
		// Back to the loading state: child pages are removed and the loading drawable shows as
		// background.
		if (view != null) {
			view.removeAllViews();
			view.setBackgroundResource(R.drawable.loading);
		}
	}

	/**
	 * The smooth path fades the current first child out over 1000 ms, then builds the new page and
	 * fades it in over 1000 ms, so a swap takes about 2000 ms with an existing child and 1000 ms
	 * without. It requires a non-null callback, run when the fade-in ends. The non-smooth path
	 * replaces the page at once and ignores the callback.
	 */
	private void updateCompleteView(BlockLine position, boolean smooth, final Runnable callback, final VerticalItemView view) {
		if (smooth) {
			final Runnable fadeoutListener = new Runnable() {
				@Override
				public void run() {
					view.removeAllViews();
					CurrentMasterFactory currentMasterFactory = new CurrentMasterFactory(context,
						(CurrentMaster) currentMasterPollingController.getModel(), controller.getCurrentMasterAtlasCache(),
						controller.getViewFactory().getUiCalculations().getScreenWidth());
					currentMasterFactory.setNowPlayingBlockHeight(controller.getMainActivity().getResultNowPlayingHeight());
					currentMasterFactory.setCurrentMasterImageHeight(controller.getMainActivity().getResultCurrentMasterImageHeight());
					View page = currentMasterFactory.createPage(0);
					view.addView(page, view.getViewWidth(), view.getViewHeight());
					UiCalculations uiCalculations = controller.getViewFactory().getUiCalculations();
					uiCalculations.setup(R.id.currentMasterNowPlayingTextView, page.findViewById(R.id.currentMasterNowPlayingTextView));
					uiCalculations.setup(R.id.currentMasterNowPlayingTextView, page.findViewById(R.id.currentMasterTextLayoutText));
					uiCalculations.setup(R.id.currentMasterNowPlayingTextView, page.findViewById(R.id.currentMasterTextLayoutTitle));
	
					// show loaded
					Animation fadeInAnim = new AlphaAnimation(0, 1);
					fadeInAnim.setDuration(1000);
					fadeInAnim.setAnimationListener(new Animation.AnimationListener() {
						@Override
						public void onAnimationStart(Animation animation) {
						}
						
						@Override
						public void onAnimationRepeat(Animation animation) {
						}
						
						@Override
						public void onAnimationEnd(Animation animation) {
							callback.run();
						}
					});
					page.startAnimation(fadeInAnim);
				}
			};

			// hide loader, than loaded
			view.setBackgroundResource(0);
			if (view.getChildCount() > 0) {
				View child = view.getChildAt(0);
				Animation fadeoutAnim = new AlphaAnimation(1, 0);
				fadeoutAnim.setDuration(1000);
				fadeoutAnim.setAnimationListener(new Animation.AnimationListener() {
					@Override
					public void onAnimationStart(Animation animation) {
					}
					
					@Override
					public void onAnimationRepeat(Animation animation) {
					}
					
					@Override
					public void onAnimationEnd(Animation animation) {
						fadeoutListener.run();
					}
				});
				child.startAnimation(fadeoutAnim);
			}  else {
				fadeoutListener.run();
			}
		} else {
			// Immediate replacement: the old children and the loading background are removed
			// before the new page is added.
			view.removeAllViews();
			view.setBackgroundResource(0);
			CurrentMasterFactory currentMasterFactory = new CurrentMasterFactory(context,
					currentMasterPollingController.getModel(), controller.getCurrentMasterAtlasCache(),
					controller.getViewFactory().getUiCalculations().getScreenWidth());
			currentMasterFactory.setNowPlayingBlockHeight(controller.getMainActivity().getResultNowPlayingHeight());
			currentMasterFactory.setCurrentMasterImageHeight(controller.getMainActivity().getResultCurrentMasterImageHeight());
			View page = currentMasterFactory.createPage(0);
			UiCalculations uiCalculations = controller.getViewFactory().getUiCalculations();
			uiCalculations.setup(R.id.currentMasterNowPlayingTextView, page.findViewById(R.id.currentMasterNowPlayingTextView));
			uiCalculations.setup(R.id.currentMasterNowPlayingTextView, page.findViewById(R.id.currentMasterTextLayoutText));
			uiCalculations.setup(R.id.currentMasterNowPlayingTextView, page.findViewById(R.id.currentMasterTextLayoutTitle));

			view.addView(page, view.getViewWidth(), view.getViewHeight());
		}
	}

	/**
	 * initialize current master and start pooling
	 */
	private void initializeCurrentMaster() {
		// Starts polling once per instance. Both onReady and setupCompleteView call it; if
		// setupCompleteView runs first, polling starts with a null seed.
		if (!initialized) {
			initialized = true;
			UiCalculations uiCalculations = controller.getViewFactory().getUiCalculations();
			currentMasterModelAdapter.setMainLayoutWidth(uiCalculations.getScreenWidth());
			currentMasterPollingController.setModel(firstCurrentMaster);
			currentMasterPollingController.start(currentMasterModelAdapter, this, true);
			LogFactory.get().i(CurrentMasterBlock.class, "pooling started");
		}
	}

	@Override
	public void updateContent(HandlerWrapper handlerWrapper) {
		// The poll URL comes from the page this block belongs to.
		String url = page.getLayoutPollUrl();
		mirabexHttpUtils.getCurrentMaster(url, handlerWrapper, new DataCallback<CurrentMaster>() {
			// On timeout or error the seed is cleared and isComplete stays unchanged, so the block
			// keeps its loading look until later polling data arrives.
			@Override
			public void onTimeout(SocketTimeoutException e) {
				// TODO: log data receiving timeout error
				firstCurrentMaster = null;			
			}
			
			@Override
			public void onReady(CurrentMaster currentMaster) {
				LogFactory.get().i(CurrentMasterBlock.class, "data received first");
				firstCurrentMaster = currentMaster;
				// initialize view
				initializeCurrentMaster();
				
				// Flag changes and the adapter refresh are posted to the controller's handler so
				// the list is redrawn on its thread.
				controller.getHandler().post(new Runnable() {
					@Override
					public void run() {
						isComplete = true;
						topSliderReady = true;
						controller.getAdapter().notifyDataSetChanged();
					}
				});
			}
			
			@Override
			public void onError(Exception e) {
				// TODO: log data receiving error
				firstCurrentMaster = null;			
			}
		});
	}

	@Override
	public void onResume(Activity activity) {
		// Does nothing before the first initialization; after it, polling restarts only once the
		// first fetch has succeeded.
		if (initialized) {
			resumed = true;
			if (topSliderReady) {
				currentMasterPollingController.start(currentMasterModelAdapter, this, true);
				LogFactory.get().i(CurrentMasterBlock.class, "pooling resumed");
			}
		}
	}

	@Override
	public void onPause(Activity activity) {
		// Stops polling whenever initialized, whether or not the first fetch succeeded.
		if (initialized) {
			currentMasterPollingController.finish();
			LogFactory.get().i(CurrentMasterBlock.class, "pooling paused");
			resumed = false;
		}
	}

	@Override
	public void updateUI(CurrentMaster currentMaster, Runnable callback) {
		LogFactory.get().i(CurrentMasterBlock.class, "model updated");
		// The callback runs only after the adapter has been notified, on the controller's handler.
		controller.getHandler().post(new Runnable() {
			@Override
			public void run() {
				isComplete = true;
				controller.getAdapter().notifyDataSetChanged();
				callback.run();
			}
		});
	}

	@Override
	public int getType() {
		return BlockTypes.TYPE_CURRENT_MASTER;
	}
	
	/**
	 * Marks the first line as the start of the block.
	 */
	@Override
	public ArrayList<BlockLine> createBlockPositions(UiCalculations uiCalculations) {
		// The block-start mark is skipped when the base class returns no lines.
		blockPostions = super.createBlockPositions(uiCalculations);
		if (blockPostions.size() > 0) {
			blockPostions.get(0).setBlockStart(true);
		}
		return blockPostions;
	}
}
