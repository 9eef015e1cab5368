/*
 * Builds and drives an ad row in the vertical list. createBlockPositions lays out an optional
 * title line, one line per style element and an optional "more" line. Each ad line carries an int
 * array of per-cell ad states, and setupView binds views by switching on those states. A polling
 * controller fetches AdCellMaster data through load. Each successful fetch marks every cell for
 * refresh, and loadAdditionalContent sets isComplete so that ads start being requested. Ad-load
 * callbacks write success or failure back into the shared state array and refresh the adapter,
 * which re-runs setupView and may resize the line.
 */
package com.mirabex.tunekast3.verticalui;

import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.text.TextUtils;
import android.util.Pair;
import android.view.View;
import android.view.ViewGroup.LayoutParams;
import android.widget.AbsListView;
import android.widget.LinearLayout;

import com.mirabex.tunekast3.R;
import com.mirabex.tunekast3.models.AdCellItem;
import com.mirabex.tunekast3.models.AdCellMaster;
import com.mirabex.tunekast3.polling.MetadataDrivenModelAdapter;
import com.mirabex.tunekast3.polling.PollingController;
import com.mirabex.tunekast3.polling.UIAdapter;
import com.mirabex.tunekast3.utils.MirabexHttpUtils;
import com.mirabex.tunekast3.utils.DataCallback;
import com.mirabex.tunekast3.utils.HandlerWrapper;
import com.mirabex.tunekast3.utils.RunnableWithParams;
import com.mirabex.tunekast3.utils.calculations.CalculationTypes;
import com.mirabex.tunekast3.utils.calculations.UiCalculations;
import com.axhive.logging.LogFactory;
import com.google.inject.Inject;

import java.net.SocketTimeoutException;
import java.util.ArrayList;

/**
 * Represents "ad-row" at vertical UI<br>
 * 
 */
public class AdBlockItem extends BlockItem implements UIAdapter<AdCellMaster>, MetadataDrivenModelAdapter<AdCellMaster>,
			VerticalUiController.ActivityListener {

	/**
	 * Per-cell ad states, stored in the int array each ad BlockLine holds as its data. setupView
	 * switches on them, and the ad-load callback and markAllAsNotLoaded overwrite them.
	 */
	private static final int AD_LOADING = 0;
	private static final int AD_LOAD_SUCCESS = 1;
	private static final int AD_LOAD_FAIL = 2;
	private static final int AD_NOT_REQUESTED = 3;
	private static final int AD_REFRESH = 4;

	/**
	 * Set only by loadAdditionalContent. Until then, setupView shows only loading placeholders and
	 * markAllAsNotLoaded leaves the states untouched.
	 */
	private boolean isComplete;
	/**
	 * Rebuilt on every createBlockPositions call. markAllAsNotLoaded iterates it, so it must exist
	 * before a poll result arrives.
	 */
	private ArrayList<BlockLine> blockPostions;
	/**
	 * While true, the title and more lines collapse to zero height. The first ad line bound in
	 * setupView clears it and refreshes the adapter.
	 */
	private boolean noVisibleAdCells;

	private String metadata;
	private boolean hasMetadata;
	
	/**
	 * Set by updateContent, so that onResume and onPause start or finish polling only after
	 * polling has first been started.
	 */
	private boolean initialized;

	/**
	 * Set once a measured ad height fits within the line's current height. It is reset whenever an
	 * ad is requested or its load callback runs, so the next binding re-measures the line.
	 */
	private boolean heightFound;

	@Inject
	private MirabexHttpUtils mirabexHttpUtils;

	@Inject
	private VerticalUiController controller;

	@Inject
	private PollingController<AdCellMaster> pollingController;

	public AdBlockItem() {
		this.isComplete = false;
		this.noVisibleAdCells = false;
		this.metadata = "";
		this.hasMetadata = false;
		this.initialized = false;
		this.heightFound = false;
	}

	@Override
	public void initialize(Context context) {
		super.initialize(context);
		controller.registerActivityListener(this);
	}

	@Override
	public int getType() {
		return BlockTypes.TYPE_AD_CELL;
	}

	@Override
	public boolean isComplete() {
		return isComplete;
	}

	@Override
	public Object getContent() {
		// Returns the latest model held by the polling controller; setupView indexes its items
		// through each line's data-model indexes.
		return pollingController.getModel();
	}

	@Override
	public VerticalItemView createView(VerticalViewFactory factory, BlockLine blockPosition) {
		// Is it "more button"?
		if (blockPosition.getViewContentType() == BlockTypes.TYPE_COMMON_MORE) {
			// Title and more lines are standard inflated cells, sized through the shared ui
			// calculations under their block ids.
			VerticalViewMoreCell view = (VerticalViewMoreCell) factory.getInflater().inflate(R.layout.vertical_view_more, null);
			view.initialize();
			AbsListView.LayoutParams params = new AbsListView.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
			view.setLayoutParams(params);
			factory.getUiCalculations().setup(R.id.block_id_more_cell, view);
			return view;
		}
		// Is this view title?
		else if (blockPosition.getViewContentType() == BlockTypes.TYPE_COMMON_TITLE) {
			VerticalViewTitleCell view = (VerticalViewTitleCell) factory.getInflater().inflate(R.layout.vertical_view_title, null);
			view.initialize();
			AbsListView.LayoutParams params = new AbsListView.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
			view.setLayoutParams(params);
			factory.getUiCalculations().setup(R.id.block_id_title_cell, view);
			return view;
		}
		// We need to calculate size and create view for ads
		else {
			// Ad cells are square and share the screen width evenly. For example, a 1080 px screen
			// with 3 elements gives a 360 px line height and cell width.
			UiCalculations calculations = factory.getUiCalculations();
			int elementsInCell = blockPosition.getElementsInView();
			int lineHeight = calculations.getScreenWidth() / elementsInCell;
			int itemWidth = lineHeight;
			Pair<Integer, Integer> sizePair = new Pair<Integer, Integer>(itemWidth, lineHeight);
			VerticalItemView lineRootView = new VerticalItemView(context);
			lineRootView.setTag(R.id.block_view_size_id_tag, sizePair);
			lineRootView.setBackgroundColor(Color.WHITE);
			AbsListView.LayoutParams params = new AbsListView.LayoutParams(LayoutParams.MATCH_PARENT, lineHeight);
			lineRootView.setLayoutParams(params);
			lineRootView.initialize();
			LinearLayout linearLayout = new LinearLayout(context);
			linearLayout.setOrientation(LinearLayout.HORIZONTAL);
			lineRootView.addView(linearLayout);
			// Each cell's position tag is its index within the line; the load callback reads it to
			// address the adStates array, so child order must match state order.
			for (int i = 0; i < elementsInCell; i++) {
				VerticalViewAdCell view = (VerticalViewAdCell) factory.getInflater().inflate(R.layout.vertical_view_ad_cell, null);
				view.setTag(R.id.block_view_cell_position_id_tag, i);
				LinearLayout.LayoutParams cellParams = new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
				cellParams.weight = 1;
				view.setLayoutParams(cellParams);
				linearLayout.addView(view);
				view.initialize();
				controller.registerActivityListener(view);
				view.setData(blockPosition);
			}
			return lineRootView;
		}

	}

	/**
	 * Used before content is complete. Each cell keeps its ad view visible and shows the loading
	 * image unless the ad view is tagged as having an ad to show.
	 */
	private void setupViewWhileLoading(BlockLine blockPosition, VerticalItemView view) {
		LinearLayout linearLayout = (LinearLayout) view.getChildAt(0);
		for (int i = 0; i < linearLayout.getChildCount(); i++) {
			VerticalViewAdCell cellView = (VerticalViewAdCell) linearLayout.getChildAt(i);
			cellView.getAdMarvelView().setVisibility(View.VISIBLE);
			Boolean hasAdToShow = (Boolean) cellView.getAdMarvelView().getTag(R.id.ad_marvel_view_has_ad_to_show);
			if (hasAdToShow == null || !hasAdToShow) {
				cellView.getAdLoadingImage().setVisibility(View.VISIBLE);
				controller.refreshImageBackground(cellView.getAdLoadingImage());
			} else {
				cellView.getAdLoadingImage().setVisibility(View.GONE);
			}
		}
	}

	@Override
	public void setupView(BlockLine blockLine, VerticalItemView view) {
		// Nothing is bound when either argument is null.
		if ((blockLine == null) || (view == null)) {
			return;
		}

		if (blockLine.getViewContentType() == BlockTypes.TYPE_COMMON_MORE) {
			VerticalViewMoreCell moreView = (VerticalViewMoreCell) view;
			if (noVisibleAdCells) {
				moreView.getLayoutParams().height = 0;
			} else {
				moreView.setUrl(page.getLayoutMoreUrl());
				moreView.setDestType(page.getLayoutMoreDest());
				moreView.setLine1(page.getLayoutNxtScrnTitle());
				controller.getViewFactory().getUiCalculations().setup(R.id.block_id_more_cell, moreView);
			}
		} else if (blockLine.getViewContentType() == BlockTypes.TYPE_COMMON_TITLE) {
			VerticalViewTitleCell titleView = (VerticalViewTitleCell) view;
			if (noVisibleAdCells) {
				titleView.getTitleTextView().setText("hided ad block");
				titleView.getLayoutParams().height = 0;
			} else {
				setupTitle(view, controller, blockLine);
			}
		} else {

			// Stays -1 unless a cell in the success state reports a height, and only then is the
			// line height adjusted below.
			int maxCellHeight = -1;
			if (isComplete && pollingController.getModel() != null) {
				
				// Setup dynamic status
				int[] adStates = (int[]) blockLine.getData();
				LinearLayout linearLayout = (LinearLayout) view.getChildAt(0);
				int[] dataModelIndexes = blockLine.getDataModelIndex();

				// Index i addresses the child view, the state array and the data-model indexes
				// together, bounded by the line's element count.
				if (adStates != null && adStates.length > 0) {
					for (int i = 0; i < blockLine.getElementsInView(); i++) {
						VerticalViewAdCell cellView = (VerticalViewAdCell) linearLayout.getChildAt(i);
						cellView.setData(blockLine);
						AdCellItem adItemCell = pollingController.getModel().getItem(dataModelIndexes[i]);

						switch (adStates[i]) {
						case AD_LOADING:
							displayLoadingRequestAd(cellView);
							break;
						case AD_LOAD_SUCCESS:
							displayAd(cellView);
							int cellHeight = cellView.getViewHeight();
							if (cellHeight > maxCellHeight)
								maxCellHeight = cellHeight;
							break;
						case AD_LOAD_FAIL:
							displayLoadingRequestAd(cellView);
							break;
						// Requests the ad and moves to loading, so later bindings do not request
						// it again before the callback arrives.
						case AD_NOT_REQUESTED:
							setupAndRequestAd(cellView, adItemCell, "setup view, state:not requested");
							adStates[i] = AD_LOADING;
							displayLoadingRequestAd(cellView);
							break;
						// Re-requests with the refreshed data item but, unlike the not-requested
						// case, leaves the current display as it is until the callback fires.
						case AD_REFRESH:
							setupAndRequestAd(cellView, adItemCell, "setup view, state:refrash");
							adStates[i] = AD_LOADING;
							break;
						default:
							displayLoadingRequestAd(cellView);
							break;
						}
					}
				}
			} else {
				setupViewWhileLoading(blockLine, view);
			}

			// Worked example: a 300 px cell plus 10 px padding gives 310. Once heightFound is set,
			// 310 is applied directly. Otherwise, if the current height is 360, it is kept and
			// heightFound is set. If the current height is 300, the line grows to 330; the re-bind
			// that follows then finds 310 < 330 and settles.
			if (maxCellHeight > 0) {
				int topMargin = controller.getCalculations().dimenInPixels(R.dimen.vertical_ui_cell_padding_width);
				int resultHeigt = maxCellHeight + topMargin;
				if (heightFound) {
					view.getLayoutParams().height = resultHeigt;
					blockLine.setLineHeight(resultHeigt);
				} else {
					int currentHeight = blockLine.getLineHeight();
					if (resultHeigt < currentHeight) {
						heightFound = true;
						view.getLayoutParams().height = currentHeight;
						blockLine.setLineHeight(currentHeight);
						controller.getAdapter().notifyDataSetChanged();
					} else {
						resultHeigt += 20;
						view.getLayoutParams().height = resultHeigt;
						blockLine.setLineHeight(resultHeigt);
						controller.getAdapter().notifyDataSetChanged();
					}
				}
			}

			// Clearing this re-shows the title and more lines collapsed while it was true.
			if (noVisibleAdCells) {
				noVisibleAdCells = false;
				controller.getAdapter().notifyDataSetChanged();
			}
		}
	}

	/**
	 * Shows an ad that has already loaded and hides its placeholder.
	 */
	private void displayAd(VerticalViewAdCell cellView) {
		// Ad already exists and ready to show!
		cellView.getAdMarvelView().setVisibility(View.VISIBLE);
		cellView.getAdLoadingImage().setVisibility(View.GONE);
	}

	/**
	 * Hides only the loading placeholder, leaving the ad view unchanged.
	 */
	private void hideAd(VerticalViewAdCell cellView) {
		cellView.getAdLoadingImage().setVisibility(View.GONE);
	}
	
	/**
	 * Same per-cell logic as setupViewWhileLoading: the placeholder shows unless the ad view is
	 * tagged as having an ad.
	 */
	private void displayLoadingRequestAd(VerticalViewAdCell cellView) {
		cellView.getAdMarvelView().setVisibility(View.VISIBLE);
		Boolean hasAdToShow = (Boolean) cellView.getAdMarvelView().getTag(R.id.ad_marvel_view_has_ad_to_show);
		if (hasAdToShow == null || !hasAdToShow) {
			cellView.getAdLoadingImage().setVisibility(View.VISIBLE);
			controller.refreshImageBackground(cellView.getAdLoadingImage());
		} else {
			cellView.getAdLoadingImage().setVisibility(View.GONE);
		}		
	}
	
	/**
	 * Binds the data item and ad factory, then requests the ad. The callback reads the position
	 * tag and block line from the view when it runs, so it updates whichever line the view is
	 * bound to at that time.
	 */
	private void setupAndRequestAd(VerticalViewAdCell cellView, AdCellItem adItemCell, String tag) {
		cellView.setAdCellItem(adItemCell);
		cellView.getAdMarvelView().notifyAddedToListView();
		cellView.setAdMarvelFactory(controller.getMainActivity().getAdMarvelFactory());
		cellView.setOnAdLoaded(new RunnableWithParams<VerticalViewAdCell>() {
			@Override
			public void run() {
				VerticalViewAdCell localView = (VerticalViewAdCell) getParam();
				Integer pos = (Integer) localView.getTag(R.id.block_view_cell_position_id_tag);
				BlockLine localBlockLine = (BlockLine) ((VerticalViewAdCell) getParam()).data;
				int[] localAdStates = (int[]) localBlockLine.getData();
				if (pos != null && localAdStates != null) {
					if (localView.isAdLoaded()) {
						localAdStates[pos] = AD_LOAD_SUCCESS;
						displayAd(localView);
					} else {
						localAdStates[pos] = AD_LOAD_FAIL;
					}
				}
				// Resetting lets the next binding re-measure the line with the new ad's height.
				heightFound = false;
				controller.getAdapter().notifyDataSetChanged();
			}
		});
		heightFound = false;
		cellView.requestAd(controller.getMainActivity(), tag);
	}

	@Override
	public void updateContent(HandlerWrapper handler) {
		pollingController.start(this, this, true);
		initialized = true;
	}

	@Override
	public ArrayList<BlockLine> createBlockPositions(UiCalculations uiCalculations) {
		// Example: with a title and style counts 2 and 3, the lines are title, ad line with
		// indexes [0,1], ad line with [2,3,4], then the more line if a more URL exists.
		blockPostions = new ArrayList<BlockLine>();
		boolean hasTitle = false;
		boolean hasElements = false;
		int dataModelIndex = 0;
		// If exist than add line for title
		String title = page.getLayoutTitle();
		String titleImageUrl = page.getLayoutTitleImageUrl();
		if (!TextUtils.isEmpty(title) || !TextUtils.isEmpty(titleImageUrl)) {
			BlockLine moreBlockPosition = new BlockLine();
			hasTitle = true;
			moreBlockPosition.setBlockStart(true);
			moreBlockPosition.setBlock(this);
			moreBlockPosition.setDataModelIndex(null);
			moreBlockPosition.setElementsInView((short) 1);
			moreBlockPosition.setViewContentType((short) BlockTypes.TYPE_COMMON_TITLE);
			moreBlockPosition.setLineHeight(uiCalculations.get(R.id.block_id_title_cell, CalculationTypes.Height));
			blockPostions.add(moreBlockPosition);
		}

		// Let's check is their data elements in block style template
		for (int i = 0; i < getStyleElementsCount(); i++) {
			// Every cell in a new line starts as not requested, and data-model indexes continue
			// across lines.
			BlockLine position = new BlockLine();
			hasElements = true;
			position.setBlock(this);
			position.setData(null);
			short elementsStyle = (short) getElementStyle(i);
			int[] dataModelIndexes = new int[elementsStyle];
			int[] adStates = new int[elementsStyle];
			for (int j = 0; j < elementsStyle; j++) {
				dataModelIndexes[j] = dataModelIndex;
				adStates[j] = AD_NOT_REQUESTED;
				dataModelIndex++;
			}
			position.setDataModelIndex(dataModelIndexes);
			position.setData(adStates);
			position.setElementsInView(elementsStyle);
			// Each ad line gets a fresh id from the block controller as its content type, so
			// createView falls through to its ad-line branch for it.
			position.setViewContentType(controller.getBlockController().generateUniqueBlockId());
			// Initial height assumes square cells; setupView corrects it once ads report their
			// heights.
			position.setLineHeight(uiCalculations.getScreenWidth() / elementsStyle);
			blockPostions.add(position);
		}

		// Without a title line, the block-start flag goes to the first ad line.
		if (!hasTitle && hasElements) {
			blockPostions.get(0).setBlockStart(true);
		}

		// Add "More" button line
		if (hasElements) {
			// The more line is added only when the block has ad lines and a non-empty more URL.
			String moreUrl = page.getLayoutMoreUrl();
			if (!TextUtils.isEmpty(moreUrl)) {
				BlockLine moreBlockPosition;
				moreBlockPosition = new BlockLine();
				moreBlockPosition.setBlock(this);
				moreBlockPosition.setDataModelIndex(null);
				moreBlockPosition.setElementsInView((short) 1);
				moreBlockPosition.setViewContentType((short) BlockTypes.TYPE_COMMON_MORE);
				moreBlockPosition.setLineHeight(uiCalculations.get(R.id.block_id_more_cell, CalculationTypes.Height));
				blockPostions.add(moreBlockPosition);
			}
		} else {
			LogFactory.get().w(AdBlockItem.class, "There is not elements in block");
		}

		return blockPostions;
	}

	@Override
	public int getPollingTime(AdCellMaster data) {
		// Converts the configured seconds to milliseconds: for example, a poll value of 30 gives
		// 30000.
		return page.getLayoutPoll() * 1000;
	}

	@Override
	public String getPollingUrl(AdCellMaster data) {
		return page.getLayoutPollUrl();
	}

	/**
	 * Posted to the controller's handler. Every state becomes refresh, so the next binding
	 * re-requests each ad with the new data. The adapter is refreshed even when content is not yet
	 * complete.
	 */
	private void markAllAsNotLoaded() {
		controller.getHandler().post(new Runnable() {

			@Override
			public void run() {
				LogFactory.get().e(AdBlockItem.class, "Refresh ad cells");
				if (isComplete && pollingController.getModel() != null) {
					for (BlockLine blockLine : blockPostions) {
						int[] adStates = (int[]) blockLine.getData();
						if (adStates != null) {
							for (int i = 0; i < adStates.length; i++) {
								adStates[i] = AD_REFRESH;
							}
						}
					}
				}
				controller.getAdapter().notifyDataSetChanged();
			}
		});
	}

	@Override
	public void load(String url, int caseOfLoading, final DataCallback<AdCellMaster> callback) {
		// Wraps the caller's callback so that cells are marked for refresh before fresh data is
		// handed on; timeouts and errors pass straight through.
		mirabexHttpUtils.getAdItemsCells(url, controller.getHandler(), new DataCallback<AdCellMaster>() {

			@Override
			public void onTimeout(SocketTimeoutException e) {
				callback.onTimeout(e);
			}

			@Override
			public void onReady(AdCellMaster data) {
				markAllAsNotLoaded();
				callback.onReady(data);
			}

			@Override
			public void onError(Exception e) {
				callback.onError(e);
			}
		});
	}

	@Override
	public boolean isUpdated(AdCellMaster oldValue, AdCellMaster newValue) {
		// Reports every poll result as changed, so each one reaches updateUI.
		return true;
	}

	@Override
	public void loadAdditionalContent(AdCellMaster data, int caseOfLoading, Runnable callback) {
		LogFactory.get().e(AdBlockItem.class, "Load additionl content");
		// Fetches nothing extra; it only flags the block complete, which enables ad requests in
		// setupView.
		isComplete = true;
		callback.run();
	}

	@Override
	public void onResume(Activity activity) {
		// Restarts polling on resume only if updateContent has already run once.
		if(initialized) {
			pollingController.start(this, this, true);
		}
	}

	@Override
	public void onPause(Activity activity) {
		// Stops polling on pause, under the same condition as onResume.
		if(initialized) {
			pollingController.finish();
		}
	}

	@Override
	public void updateUI(AdCellMaster data, final Runnable callback) {
		// Posted to the controller's handler, so the adapter refresh and the callback run after
		// any earlier queued tasks, such as the refresh marking from load.
		controller.getHandler().post(new Runnable() {

			@Override
			public void run() {
				controller.getAdapter().notifyDataSetChanged();
				callback.run();
			}
		});
	}

	@Override
	public boolean hasMetadata() {
		return hasMetadata;
	}

	@Override
	public void setHasMetadata(boolean hasMetadata) {
		this.hasMetadata = hasMetadata;
	}

	@Override
	public String getMetadata() {
		return metadata;
	}

	@Override
	public void setMetadata(String metadata) {
		this.metadata = metadata;
	}

}
