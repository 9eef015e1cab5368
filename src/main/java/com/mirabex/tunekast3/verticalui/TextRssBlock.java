/*
 * Shows a block of RSS headlines in the vertical list, built from the page's layout settings and
 * an RSS channel kept by an injected polling controller. createBlockPositions lays out an optional
 * title line, the element lines from the base class and an optional "more" line. createView builds
 * a view for each line type, and setupLoadingView or setupCompleteView fills it from the current
 * model. updateContent starts polling with this object as both UI adapter and model adapter, so
 * the controller obtains data through getPollingUrl and load and pushes it back through updateUI.
 * onResume and onPause restart and stop polling only after updateContent has run.
 */
package com.mirabex.tunekast3.verticalui;

import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.text.TextUtils;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.LinearLayout;

import com.mirabex.tunekast3.R;
import com.mirabex.tunekast3.models.RssChannel;
import com.mirabex.tunekast3.models.RssItem;
import com.mirabex.tunekast3.polling.MetaDataDrivenPollingController;
import com.mirabex.tunekast3.polling.MetadataDrivenModelAdapter;
import com.mirabex.tunekast3.polling.UIAdapter;
import com.mirabex.tunekast3.utils.MirabexHttpUtils;
import com.mirabex.tunekast3.utils.DataCallback;
import com.mirabex.tunekast3.utils.HandlerWrapper;
import com.mirabex.tunekast3.utils.calculations.CalculationTypes;
import com.mirabex.tunekast3.utils.calculations.UiCalculations;
import com.google.inject.Inject;

import java.io.Serializable;
import java.net.SocketTimeoutException;
import java.util.ArrayList;

public class TextRssBlock extends BlockItem implements
		UIAdapter<RssChannel>,
		MetadataDrivenModelAdapter<RssChannel>,
		VerticalUiController.ActivityListener {

	@Inject
	private MetaDataDrivenPollingController<RssChannel> pollingController;

	/**
	 * Keeps the list from the most recent createBlockPositions call; each call replaces it.
	 */
	private ArrayList<BlockLine> blockPostions;

	@Inject
	private MirabexHttpUtils mirabexHttpUtils;

	@Inject
	private VerticalUiController controller;

	/**
	 * Stays false until loadAdditionalContent first runs, and is never reset afterwards.
	 */
	private boolean isComplete = false;

	private String metadata = "";
	private boolean hasMetadata = false;

	/**
	 * Set by updateContent, so lifecycle callbacks don't start polling for a block that was never
	 * asked to load.
	 */
	private boolean initialized = false;

	/**
	 * Position in the newline-split feed list used by load; it persists between polls so the feeds
	 * rotate.
	 */
	private int lastLoadedRssIndex = 0;

	@Override
	public int getType() {
		return BlockTypes.TYPE_TEXT_RSS_CELL;
	}

	@Override
	public boolean isComplete() {
		return isComplete;
	}

	@Override
	public Object getContent() {
		return pollingController.getModel();
	}
	
	@Override
	public void initialize(Context ctx) {
		super.initialize(ctx);		
		controller.registerActivityListener(this);
	}

	/**
	 * Returns null for any content type other than more, RSS row or title.
	 */
	@Override
	public VerticalItemView createView(VerticalViewFactory factory,
			BlockLine blockPosition) {
		VerticalItemView result = null;

		if (blockPosition.getViewContentType() == BlockTypes.TYPE_COMMON_MORE) {
			VerticalViewMoreCell view = (VerticalViewMoreCell) factory
					.getInflater().inflate(R.layout.vertical_view_more, null);
			view.initialize();
			AbsListView.LayoutParams params = new AbsListView.LayoutParams(
					ViewGroup.LayoutParams.MATCH_PARENT,
					ViewGroup.LayoutParams.WRAP_CONTENT);
			view.setLayoutParams(params);

			factory.getUiCalculations().setup(R.id.block_id_more_cell, view);

			result = view;
		} else if (blockPosition.getViewContentType() == BlockTypes.TYPE_TEXT_RSS_CELL) {
			factory.getUiCalculations();

			int elementsInCell = blockPosition.getElementsInView();

			// An RSS row is a wrapper holding one horizontal LinearLayout, which in turn holds one
			// cell per element; setupLoadingView and setupCompleteView rely on this nesting when
			// they call getChildAt(0).
			VerticalItemView lineRootView = new VerticalItemView(context);
			lineRootView.setBackgroundColor(Color.WHITE);
			lineRootView.setPadding(0, 0, controller.getCalculations()
					.getVerticalUiViewPaddingWidth(), 0);
			AbsListView.LayoutParams params = new AbsListView.LayoutParams(
					ViewGroup.LayoutParams.MATCH_PARENT,
					ViewGroup.LayoutParams.WRAP_CONTENT);
			lineRootView.setLayoutParams(params);
			lineRootView.initialize();

			LinearLayout linearLayout = new LinearLayout(context);
			linearLayout.setOrientation(LinearLayout.HORIZONTAL);
			lineRootView.addView(linearLayout);

			for (int i = 0; i < elementsInCell; i++) {
				VerticalItemView view = (VerticalItemView) factory
						.getInflater().inflate(
								R.layout.vertical_view_text_rss_cell, null);
				LinearLayout.LayoutParams cellParams = new LinearLayout.LayoutParams(
						ViewGroup.LayoutParams.MATCH_PARENT,
						ViewGroup.LayoutParams.WRAP_CONTENT);
				// With equal weights the cells split the row width evenly, so a line of 3 elements
				// gives each cell a third.
				cellParams.weight = 1.0f;
				view.setLayoutParams(cellParams);
				linearLayout.addView(view);
				view.initialize();
			}

			result = lineRootView;
		} else if (blockPosition.getViewContentType() == BlockTypes.TYPE_COMMON_TITLE) {
			VerticalViewTitleCell view = (VerticalViewTitleCell) factory
					.getInflater().inflate(R.layout.vertical_view_title, null);
			view.initialize();
			AbsListView.LayoutParams params = new AbsListView.LayoutParams(
					ViewGroup.LayoutParams.MATCH_PARENT,
					ViewGroup.LayoutParams.WRAP_CONTENT);
			view.setLayoutParams(params);

			factory.getUiCalculations().setup(R.id.block_id_title_cell, view);

			result = view;
		}

		return result;
	}

	@Override
	protected void setupLoadingView(BlockLine blockPosition,
			VerticalItemView view) {
		if (blockPosition != null) {
			int updatedLineHeight = 0;

			if (blockPosition.getViewContentType() == BlockTypes.TYPE_TEXT_RSS_CELL) {
				if (view != null) {
					LinearLayout linearLayout = (LinearLayout) view
							.getChildAt(0);

					// The line height is rebuilt as the tallest measured cell height, so it
					// reflects whatever the views measured last.
					for (int i = 0; i < linearLayout.getChildCount(); i++) {
						VerticalViewTextRssCell cellView = (VerticalViewTextRssCell) linearLayout
								.getChildAt(i);
						cellView.setIsLoading(true);
						updatedLineHeight = Math.max(updatedLineHeight, cellView.getMeasuredHeight());
					}

					blockPosition.setLineHeight(updatedLineHeight);
				}
			} else if (blockPosition.getViewContentType() == BlockTypes.TYPE_COMMON_TITLE) {
				((VerticalViewTitleCell) view).clearBlockData();
			}
		}
	}

	@Override
	protected void setupCompleteView(BlockLine blockLine, VerticalItemView view) {
		// Cell i of the row is bound to dataModelIndexes[i], so the row must have been built with
		// at least as many cells as the line has indexes.
		if (blockLine.getViewContentType() == BlockTypes.TYPE_TEXT_RSS_CELL) {
			if (blockLine.getDataModelIndex().length > 0
					&& pollingController.getModel() != null) {
				int[] dataModelIndexes = blockLine.getDataModelIndex();
				int align = blockLine.getElementAlign();

				LinearLayout linearLayout = (LinearLayout) view.getChildAt(0);

				int updatedLineHeight = 0;

				for (int i = 0; i < dataModelIndexes.length; i++) {
					int index = dataModelIndexes[i];
					// An index past the end of the channel's items, for example index 5 when only
					// 4 items were loaded, leaves that cell cleared and in the loading state
					// rather than failing.
					if (index < pollingController.getModel().getItems().size()) {
						RssItem rssItem = pollingController.getModel().getItem(
								index);

						VerticalViewTextRssCell cellView = (VerticalViewTextRssCell) linearLayout
								.getChildAt(i);
						cellView.setIsLoading(false);

						// The number of elements in the line is passed to the cell as its content
						// style.
						int cellStyle = blockLine.getElementsInView();

						setupCell(cellView, rssItem, cellStyle, align);
						updatedLineHeight = Math.max(updatedLineHeight, cellView.getMeasuredHeight());
					} else {
						VerticalViewTextRssCell cellView = (VerticalViewTextRssCell) linearLayout
								.getChildAt(i);
						cellView.setIsLoading(true);
						cellView.clearBlockData();
						updatedLineHeight = Math.max(updatedLineHeight, cellView.getMeasuredHeight());
					}
				}

				// Like the loading path, the line height becomes the tallest cell's measured
				// height.
				blockLine.setLineHeight(updatedLineHeight);
			}
		} else if (blockLine.getViewContentType() == BlockTypes.TYPE_COMMON_MORE) {
			VerticalViewMoreCell moreView = (VerticalViewMoreCell) view;

			// Joins the more URLs with newlines in the same form getPollingUrl produces, skipping
			// empty entries.
			StringBuilder moreUrl = new StringBuilder();
			if (!TextUtils.isEmpty(page.getLayoutMoreUrl())) {
				moreUrl.append(page.getLayoutMoreUrl());
				moreUrl.append('\n');
			}

			for (int i = 0; i < page.getLayoutMoreUrls().size(); i++) {
				if (!TextUtils.isEmpty(page.getLayoutMoreUrls().get(i))) {
					moreUrl.append(page.getLayoutMoreUrls().get(i));
					moreUrl.append('\n');
				}
			}

			moreView.setUrl(moreUrl.toString());
			moreView.setDestType(page.getLayoutMoreDest());
			moreView.setLine1(page.getLayoutNxtScrnTitle());

			RssBlockStyle blockStyle = new RssBlockStyle();
			blockStyle
					.setLastElementsStyle((short) 2);
			// Copies the page's parsed style so the more cell receives it together with the block
			// style.
			blockStyle.copyStyleFrom(blockLine.getBlock().getPage()
					.getParsedLayoutStyle());
			moreView.setExtendedData(blockStyle);

			controller.getViewFactory().getUiCalculations()
					.setup(R.id.block_id_more_cell, view);

		} else if (blockLine.getViewContentType() == BlockTypes.TYPE_COMMON_TITLE) {
			setupTitle(view, controller, blockLine);
		}
	}

	private void setupCell(VerticalViewTextRssCell cellView, RssItem item,
			int viewStyle, int viewAlign) {
		// The title is set both as content text and as plain text.
		cellView.setContentText(item.getTitle());
		cellView.setContentStyle(viewStyle);
		cellView.setSource(item.getSource());
		cellView.setGuid(item.getGuid());
		cellView.setNextScreenTitle(page.getLayoutNxtScrnTitle());
		cellView.setUrl(item.getLink());
		cellView.setText(item.getTitle());
		cellView.setTextAlign(viewAlign);
		cellView.setPadding(
				controller.getCalculations().getVerticalUiViewPaddingWidth(),
				controller.getCalculations().getVerticalUiViewPaddingHeight(),
				0, 0);
	}

	@Override
	public void updateContent(HandlerWrapper handler) {
		// Registers this block as both the UI adapter and the model adapter of the polling
		// controller.
		pollingController.start(this, this, true);
		
		initialized = true;
	}

	@Override
	public ArrayList<BlockLine> createBlockPositions(UiCalculations calc) {
		blockPostions = new ArrayList<BlockLine>();

		String layoutTitle = page.getLayoutTitle();
		String layoutTitleImageUrl = page.getLayoutTitleImageUrl();

		boolean hasTitle = false;
		boolean hasElements = false;
		// A title line is added when either the title text or the title image URL is non-empty.
		if (!TextUtils.isEmpty(layoutTitle)
				|| !TextUtils.isEmpty(layoutTitleImageUrl)) {
			BlockLine moreBlockPosition = new BlockLine();
			hasTitle = true;

			moreBlockPosition.setBlockStart(true);
			moreBlockPosition.setBlock(this);
			moreBlockPosition.setDataModelIndex(null);
			moreBlockPosition.setElementsInView((short) 1);
			moreBlockPosition.setViewContentType((short) BlockTypes.TYPE_COMMON_TITLE);
			moreBlockPosition.setLineHeight(calc.get(R.id.block_id_title_cell,
					CalculationTypes.Height));

			blockPostions.add(moreBlockPosition);
		}

		ArrayList<BlockLine> defaultBlocks = super.createBlockPositions(calc);
		if (defaultBlocks.size() > 0) {
			blockPostions.addAll(defaultBlocks);

			hasElements = true;

			// Without a title, the first element line marks the start of the block instead.
			if (!hasTitle) {
				blockPostions.get(0).setBlockStart(true);
			}
		}

		// The more line is added only after at least one element line, so a block with no elements
		// never shows a lone more link.
		if (hasElements) {
			String moreUrl = page.getLayoutMoreUrl();
			if (!TextUtils.isEmpty(moreUrl)
					|| page.getLayoutMoreUrls().size() > 0) {
				BlockLine moreBlockPosition = new BlockLine();
				moreBlockPosition.setBlock(this);
				moreBlockPosition.setDataModelIndex(null);
				moreBlockPosition.setElementsInView((short) 1);
				moreBlockPosition
						.setViewContentType((short) BlockTypes.TYPE_COMMON_MORE);
				moreBlockPosition.setLineHeight(calc.get(
						R.id.block_id_more_cell, CalculationTypes.Height));

				blockPostions.add(moreBlockPosition);
			}
		}

		return blockPostions;
	}

	@Override
	public int getPollingTime(RssChannel data) {
		// Scales the page's poll setting by 1000, so a setting of 30 returns 30000.
		return page.getLayoutPoll() * 1000;
	}

	@Override
	public String getPollingUrl(RssChannel data) {
		// Produces one URL per line, for example "a\nb\n" for a poll URL a and a list holding b;
		// load splits this back apart.
		StringBuilder url = new StringBuilder();

		if (!TextUtils.isEmpty(page.getLayoutPollUrl())) {
			url.append(page.getLayoutPollUrl());
			url.append('\n');
		}

		for (int i = 0; i < page.getLayoutPollUrls().size(); i++) {
			if (!TextUtils.isEmpty(page.getLayoutPollUrls().get(i))) {
				url.append(page.getLayoutPollUrls().get(i));
				url.append('\n');
			}
		}

		return url.toString();
	}

	@Override
	public void load(String url, int caseOfLoading,
			final DataCallback<RssChannel> callback) {
		final String finalUrl;

		String[] urls = url.split("\n");
		// Poll and more URLs are joined with newlines by getPollingUrl, so more than one entry
		// means several feeds to rotate through; a single URL is passed on without its newline.
		if (urls != null && urls.length > 1) {
			// rotate through the configured feeds on each periodic reload
			if (caseOfLoading == 10
					|| caseOfLoading == 1) {
				// With three feeds, an index of 2 moves to 3 and wraps back to 0.
				lastLoadedRssIndex++;
				if (lastLoadedRssIndex >= urls.length) {
					lastLoadedRssIndex = 0;
				}
			}

			finalUrl = urls[lastLoadedRssIndex];
		} else {
			// A lone URL such as "a\n" splits to ["a"] because split drops trailing empty strings,
			// so the newline is not sent.
			finalUrl = urls.length == 1 ? urls[0] : url;
		}

		// The wrapper callback forwards timeout, success and error to the caller unchanged.
		mirabexHttpUtils.getRssChannel(finalUrl, controller.getHandler(),
				new DataCallback<RssChannel>() {
					
					@Override
					public void onTimeout(SocketTimeoutException e) {
						callback.onTimeout(e);
					}
					
					@Override
					public void onReady(RssChannel data) {
						callback.onReady(data);
					}
					
					@Override
					public void onError(Exception e) {
						callback.onError(e);
					}
					
				}, controller.getRssHeadlines());
	}

	@Override
	public boolean isUpdated(RssChannel oldValue, RssChannel newValue) {
		// Two nulls count as unchanged, a null old value with a non-null new value counts as
		// updated, and otherwise RssChannel.equals decides.
		boolean result = true;

		if (oldValue == null) {
			if (newValue == null) {
				result = false;
			}
		} else {
			if (oldValue.equals(newValue)) {
				result = false;
			}
		}

		return result;
	}

	@Override
	public void loadAdditionalContent(RssChannel data, int caseOfLoading,
			Runnable callback) {
		// There is no extra content to fetch, so the block is marked complete and the callback
		// runs at once.
		isComplete = true;

		callback.run();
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

	@Override
	public void updateUI(RssChannel rssData, final Runnable callback) {
		// Posts to the controller's handler so the adapter refresh and the callback both run on
		// that handler's thread, in that order.
		controller.getHandler().post(new Runnable() {
			
			@Override
			public void run() {
				controller.getAdapter().notifyDataSetChanged();
				callback.run();
			}
		});				
	}
	
	@Override
	public void onResume(Activity activity) {		
		if (initialized) {
			pollingController.start(this, this, true);
		}		
	}
	
	@Override
	public void onPause(Activity activity) {
		if (initialized) {
			pollingController.finish();
		}
	}

	/**
	 * Serializable so that it can be stored as the more cell's extended data.
	 */
	public static class RssBlockStyle implements Serializable {
		private static final long serialVersionUID = -2457695522431030214L;

		private short lastElementsStyle;
		private short[] style = new short[] {};

		public short getLastElementsStyle() {
			return lastElementsStyle;
		}

		/**
		 * A null argument leaves the current style as it is; each Integer is narrowed to short, so
		 * a value such as 40000 would become -25536.
		 */
		public void copyStyleFrom(Integer[] parsedLayoutStyle) {
			if (parsedLayoutStyle != null) {
				style = new short[parsedLayoutStyle.length];
				for (int i = 0; i < parsedLayoutStyle.length; i++) {
					style[i] = parsedLayoutStyle[i].shortValue();
				}
			}
		}

		public void setLastElementsStyle(short lastElementsStyle) {
			this.lastElementsStyle = lastElementsStyle;
		}

		public short[] getStyle() {
			return style;
		}

		public void setStyle(short[] style) {
			this.style = style;
		}
	}

}
