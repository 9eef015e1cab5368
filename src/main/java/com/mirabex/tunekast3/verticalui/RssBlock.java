/*
 * Builds and fills the list lines of a vertical-UI block that shows the items of an RSS channel,
 * and supplies the feed data for its own polling. createBlockPositions lays out an optional title
 * line, the base-class item lines and an optional "more" line. createView builds the view for each
 * line type, and setupCompleteView binds it to the channel held by pollingController.
 * updateContent hands this object to pollingController.start as both UI adapter and model adapter,
 * which is why getPollingUrl, load, isUpdated, loadAdditionalContent and updateUI are defined
 * here. Several feed URLs travel as one newline-joined string, and load rotates through them.
 */
package com.mirabex.tunekast3.verticalui;

import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.text.TextUtils;
import android.util.Pair;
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
import com.axhive.cache.atlas.AtlasCache;
import com.google.inject.Inject;

import java.io.Serializable;
import java.net.SocketTimeoutException;
import java.util.ArrayList;

public class RssBlock extends BlockItem implements UIAdapter<RssChannel>, MetadataDrivenModelAdapter<RssChannel>, VerticalUiController.ActivityListener {

	@Inject
	private VerticalUiController controller;
	@Inject
	private MetaDataDrivenPollingController<RssChannel> pollingController;
	@Inject
	private MirabexHttpUtils mirabexHttpUtils;

	/**
	 * Line list from the last createBlockPositions call; each call replaces it.
	 */
	private ArrayList<BlockLine> blockPostions;

	/**
	 * Becomes true once loadAdditionalContent has run and is not reset in this class.
	 */
	private boolean isComplete = false;
	/**
	 * Metadata and its flag are only stored and returned through the MetadataDrivenModelAdapter
	 * accessors; nothing in this class acts on them.
	 */
	private String metadata = "";

	private boolean hasMetadata = false;

	/**
	 * Set by the first updateContent, so onResume and onPause do not start or finish polling
	 * before content was first requested.
	 */
	private boolean initialized = false;
	/**
	 * Position in the newline-split URL list used by load; starts at 0 and wraps back to 0 past
	 * the last URL.
	 */
	private int lastLoadedRssIndex = 0;

	@Override
	public int getType() {
		return BlockTypes.TYPE_RSS_CELL;
	}

	public boolean isComplete() {
		return isComplete;
	}

	/**
	 * Returns the polling controller's current channel; setupCompleteView checks this for null
	 * before binding.
	 */
	public Object getContent() {
		return pollingController.getModel();
	}

	public void initialize(Context context) {
		super.initialize(context);

		// Registering makes onResume and onPause pause and restart polling with the activity.
		controller.registerActivityListener(this);
	}

	@Override
	public VerticalItemView createView(VerticalViewFactory factory, BlockLine blockPosition) {
		VerticalItemView result = null;

		if (blockPosition.getViewContentType() == BlockTypes.TYPE_COMMON_MORE) {

			VerticalViewMoreCell view = (VerticalViewMoreCell) factory.getInflater().inflate(R.layout.vertical_view_more, null);
			view.initialize();
			AbsListView.LayoutParams params = new AbsListView.LayoutParams(AbsListView.LayoutParams.MATCH_PARENT, AbsListView.LayoutParams.WRAP_CONTENT);
			view.setLayoutParams(params);
			factory.getUiCalculations().setup(R.id.block_id_more_cell, view);

			result = view;

		} else if (blockPosition.getViewContentType() == BlockTypes.TYPE_RSS_CELL) {
			UiCalculations calculations = factory.getUiCalculations();

			int elementsInCell = blockPosition.getElementsInView();
			// The screen width is split evenly and the height equals the cell width, so cells are
			// square: width 1080 with 3 elements gives 360 by 360.
			int lineHeight = calculations.getScreenWidth() / elementsInCell;
			int itemWidth = lineHeight;

			Pair<Integer, Integer> sizePair = new Pair<Integer, Integer>(itemWidth, lineHeight);
			VerticalItemView lineRootView = new VerticalItemView(context);

			// The cell size is kept on the tag so setupCompleteView can read it back when binding.
			lineRootView.setTag(R.id.block_view_size_id_tag, sizePair);
			lineRootView.setBackgroundColor(Color.WHITE);
			lineRootView.setPadding(0, 0, controller.getCalculations().getVerticalUiViewPaddingWidth(), 0);
			AbsListView.LayoutParams params = new AbsListView.LayoutParams(AbsListView.LayoutParams.MATCH_PARENT, lineHeight);
			lineRootView.setLayoutParams(params);
			lineRootView.initialize();

			LinearLayout linearLayout = new LinearLayout(context);
			linearLayout.setOrientation(LinearLayout.HORIZONTAL);
			lineRootView.addView(linearLayout);

			// Each cell gets weight 1 so the cells share the row width equally; setupCompleteView
			// reaches them by child position, so their order matters.
			for (int i = 0; i < elementsInCell; i++) {

				VerticalItemView view = (VerticalItemView) factory.getInflater().inflate(R.layout.vertical_view_rss_cell, null);

				LinearLayout.LayoutParams cellParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT);
				cellParams.weight = 1;

				view.setLayoutParams(cellParams);
				linearLayout.addView(view);

				view.initialize();
			}

			result = lineRootView;
		} else if (blockPosition.getViewContentType() == BlockTypes.TYPE_COMMON_TITLE) {

			VerticalViewTitleCell view = (VerticalViewTitleCell) factory.getInflater().inflate(R.layout.vertical_view_title, null);
			view.initialize();
			AbsListView.LayoutParams params = new AbsListView.LayoutParams(AbsListView.LayoutParams.MATCH_PARENT, AbsListView.LayoutParams.WRAP_CONTENT);
			view.setLayoutParams(params);
			factory.getUiCalculations().setup(R.id.block_id_title_cell, view);

			result = view;
		}
		return result;
	}

	@Override
	protected void setupLoadingView(BlockLine blockPosition, VerticalItemView view) {
		if (blockPosition != null) {
			if (blockPosition.getViewContentType() == BlockTypes.TYPE_PLAYLIST_CELL) {
				if (view != null) {
					LinearLayout linearLayout = (LinearLayout) view.getChildAt(0);
					for (int i = 0; i < linearLayout.getChildCount(); i++) {
						VerticalViewRssCell cellView = (VerticalViewRssCell) linearLayout.getChildAt(i);
						cellView.clearBlockData();
					}
				}
			} else if (blockPosition.getViewContentType() == BlockTypes.TYPE_COMMON_TITLE) {
				// Title lines are cleared while loading.
				VerticalViewTitleCell cellView = (VerticalViewTitleCell) view;
				cellView.clearBlockData();
			}
		}
	}

	@Override
	protected void setupCompleteView(BlockLine blockLine, VerticalItemView view) {

		if (blockLine.getViewContentType() == BlockTypes.TYPE_RSS_CELL) {

			// Binding needs both model indexes for the line and a loaded channel; otherwise the
			// views are left as they are.
			if (blockLine.getDataModelIndex().length > 0 && pollingController.getModel() != null) {
				int[] dataModelIndexes = blockLine.getDataModelIndex();
				LinearLayout linearLayout = (LinearLayout) view.getChildAt(0);
				Pair<Integer, Integer> sizePair = (Pair<Integer, Integer>) view.getTag(R.id.block_view_size_id_tag);

				// The i-th model index fills the i-th cell of the row.
				for (int i = 0; i < dataModelIndexes.length; i++) {
					int index = dataModelIndexes[i];

					// Indexes past the end of the item list clear their cell. With 7 items and a
					// row holding indexes 6, 7 and 8, cells 1 and 2 are cleared and show the
					// no-image picture.
					if (index < pollingController.getModel().getItems().size()) {
						RssItem rssItem = pollingController.getModel().getItem(index);

						VerticalViewRssCell cellView = (VerticalViewRssCell) linearLayout.getChildAt(i);

						int cellStyle = blockLine.getElementsInView();
						String logicalName = "rss_" + page.getContentTypeId() + "_x" + i + "_y" + blockLine.getIndex();

						setupCell(logicalName, cellView, rssItem, sizePair.first.intValue(), sizePair.second.intValue(), cellStyle);
					} else {
						VerticalViewRssCell cellView = (VerticalViewRssCell) linearLayout.getChildAt(i);

						cellView.clearBlockData();
						controller.setImageToNoImage(cellView.getImageView());
					}
				}
			}
		} else if (blockLine.getViewContentType() == BlockTypes.TYPE_COMMON_MORE) {

			VerticalViewMoreCell moreView = (VerticalViewMoreCell) view;

			// Joins the single more URL and the list entries, each followed by a newline and
			// skipping empty ones, in the same format getPollingUrl produces.
			StringBuilder moreUrl = new StringBuilder();
			if (!TextUtils.isEmpty(page.getLayoutMoreUrl())) {
				moreUrl.append(page.getLayoutMoreUrl()).append('\n');
			}
			for (int i = 0; i < page.getLayoutMoreUrls().size(); i++) {
				if (!TextUtils.isEmpty(page.getLayoutMoreUrls().get(i))) {
					moreUrl.append(page.getLayoutMoreUrls().get(i)).append('\n');
				}
			}

			moreView.setUrl(moreUrl.toString());
			moreView.setDestType(page.getLayoutMoreDest());
			moreView.setLine1(page.getLayoutNxtScrnTitle());
			RssBlockStyle blockStyle = new RssBlockStyle();

			// The more cell gets a fixed last-elements style of 2 plus a short copy of the page's
			// parsed layout style.
			blockStyle.setLastElementsStyle((short) 2);
			blockStyle.copyStyleFrom(blockLine.getBlock().getPage().getParsedLayoutStyle());
			moreView.setExtendedData(blockStyle);

			controller.getViewFactory().getUiCalculations().setup(R.id.block_id_more_cell, view);
		} else if (blockLine.getViewContentType() == BlockTypes.TYPE_COMMON_TITLE) {
			setupTitle(view, controller, blockLine);
		}
	}

	/**
	 * Copies the item's text, source, guid and link into the cell, then uses only the first image.
	 * A non-empty image URL is loaded through the atlas for the view style, and anything else
	 * shows the no-image picture.
	 */
	private void setupCell(String logicalName, VerticalViewRssCell cellView, RssItem item, int width, int height, int viewStyle) {
		cellView.setContentText(item.getTitle());
		cellView.setContentStyle(viewStyle);
		cellView.setSource(item.getSource());
		cellView.setGuid(item.getGuid());
		cellView.setNextScreenTitle(page.getLayoutNxtScrnTitle());

		String imgUrl = null;
		String imgMd5 = null;

		RssItem.ImageInfo imageInfo = null;
		if (item.getImages().size() > 0) {
			imageInfo = item.getImages().get(0);
		}

		cellView.setUrl(item.getLink());
		if (imageInfo != null) {
			cellView.setImgUrl(imageInfo.url);
			cellView.setImgMd5(imageInfo.md5);
		}

		AtlasCache atlasCache = controller.getAtlasForViewStyle(viewStyle);
		// The image background is refreshed before either the load or the no-image picture is
		// applied.
		controller.refreshImageBackground(cellView.getImageView());

		Integer imageWidth = null;
		Integer imageHeight = null;

		if (imageInfo != null) {
			if (!TextUtils.isEmpty(imageInfo.url)) {
				imgUrl = imageInfo.url;
				imgMd5 = imageInfo.md5;
			}
			// Image dimensions are passed only when both are positive; otherwise loadImage
			// receives null for each.
			if (imageInfo.width > 0 && imageInfo.height > 0) {
				imageWidth = imageInfo.width;
				imageHeight = imageInfo.height;
			} else {
				imageWidth = imageHeight = null;
			}
		}

		if (TextUtils.isEmpty(imgUrl)) {
			controller.setImageToNoImage(cellView.getImageView());
		} else {
			controller.loadImage(logicalName, imgUrl, imgMd5, cellView.getImageView(), atlasCache, imageWidth, imageHeight, true);
		}

		// Each cell gets left and top padding; the row's right padding from createView completes
		// the spacing.
		cellView.setPadding(controller.getCalculations().getVerticalUiViewPaddingWidth(), controller.getCalculations().getVerticalUiViewPaddingHeight(), 0, 0);
	}

	@Override
	public void updateContent(HandlerWrapper handler) {
		// This block serves as both the UI adapter and the model adapter of the polling run.
		pollingController.start(this, this, true);
		initialized = true;
	}

	@Override
	public ArrayList<BlockLine> createBlockPositions(UiCalculations uiCalculations) {
		// Lines are rebuilt from scratch on every call.
		blockPostions = new ArrayList<BlockLine>();

		String title = page.getLayoutTitle();
		String titleImageUrl = page.getLayoutTitleImageUrl();
		boolean hasTitle = false;
		boolean hasElements = false;

		// A title line is added when either the title text or the title image URL is non-empty,
		// and it marks the start of the block.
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

		ArrayList<BlockLine> defaultBlocks = super.createBlockPositions(uiCalculations);
		if (defaultBlocks.size() > 0) {
			blockPostions.addAll(defaultBlocks);
			hasElements = true;

			// Without a title line, the first item line has to mark the start of the block
			// instead.
			if (!hasTitle) {
				blockPostions.get(0).setBlockStart(true);
			}
		}

		// The more line is added only after item lines exist and when either a single more URL or
		// a non-empty URL list is set.
		if (hasElements) {
			String moreUrl = page.getLayoutMoreUrl();

			if (!TextUtils.isEmpty(moreUrl) || page.getLayoutMoreUrls().size() > 0) {

				BlockLine moreBlockPosition = new BlockLine();

				moreBlockPosition.setBlock(this);
				moreBlockPosition.setDataModelIndex(null);
				moreBlockPosition.setElementsInView((short) 1);
				moreBlockPosition.setViewContentType((short) BlockTypes.TYPE_COMMON_MORE);
				moreBlockPosition.setLineHeight(uiCalculations.get(R.id.block_id_more_cell, CalculationTypes.Height));

				blockPostions.add(moreBlockPosition);
			}
		}

		return blockPostions;
	}

	@Override
	public int getPollingTime(RssChannel data) {
		// The layout poll value is in seconds, so 30 becomes 30000 ms.
		return page.getLayoutPoll() * 1000;// milliseconds
	}

	@Override
	public String getPollingUrl(RssChannel data) {
		// URLs are joined with newlines so that load can split them apart again; empty entries are
		// skipped.
		StringBuilder url = new StringBuilder();
		if (!TextUtils.isEmpty(page.getLayoutPollUrl())) {
			url.append(page.getLayoutPollUrl()).append('\n');
		}
		for (int i = 0; i < page.getLayoutPollUrls().size(); i++) {
			if (!TextUtils.isEmpty(page.getLayoutPollUrls().get(i))) {
				url.append(page.getLayoutPollUrls().get(i)).append('\n');
			}
		}
		return url.toString();
	}

	@Override
	public void load(String url, int caseOfLoading, final DataCallback<RssChannel> callback) {

		// String.split drops trailing empty strings, so "a\nb\n" splits into just "a" and "b".
		String[] urls = url.split("\n");
		String urlToLoad = null;

		// Rotation happens only when there are several URLs. With a single URL, that URL is passed
		// on without its trailing newline.
		if (urls != null && urls.length > 1) {
			// rotate to the next feed url on these loading cases
			if (caseOfLoading == 10 || caseOfLoading == 1) {
				// Loading cases 10 and 1 advance to the next URL, and any other case reloads the
				// current one. With 3 URLs at index 2, case 1 moves to 3, which wraps to 0.
				lastLoadedRssIndex++;

				if (lastLoadedRssIndex >= urls.length) {
					lastLoadedRssIndex = 0;
				}
			}

			urlToLoad = urls[lastLoadedRssIndex];
		} else {
			urlToLoad = urls.length == 1 ? urls[0] : url;
		}

		// The wrapper forwards timeout, ready and error results to the caller's callback
		// unchanged; the controller's RSS headline setting is also passed to the fetch.
		mirabexHttpUtils.getRssChannel(urlToLoad, controller.getHandler(), new DataCallback<RssChannel>() {
			public void onTimeout(SocketTimeoutException exception) {
				callback.onTimeout(exception);
			}

			public void onReady(RssChannel data) {
				callback.onReady(data);
			}

			public void onError(Exception exception) {
				callback.onError(exception);
			}
		}, controller.getRssHeadlines());

	}

	@Override
	public boolean isUpdated(RssChannel oldValue, RssChannel newValue) {
		// Null to null is not an update, null to a channel is, and two channels are compared with
		// equals.
		if (oldValue == null) {
			if (newValue == null) {
				return false;
			}
			return true;
		}
		return !oldValue.equals(newValue);
	}

	@Override
	public void loadAdditionalContent(RssChannel data, int caseOfLoading, Runnable callback) {
		// There is no additional content to fetch, so the block is marked complete and the
		// callback runs at once.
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
	public void updateUI(RssChannel data, final Runnable callback) {
		// The adapter refresh is posted to the controller's handler, and the callback runs only
		// after notifyDataSetChanged.
		controller.getHandler().post(new Runnable() {
			@Override
			public void run() {
				controller.getAdapter().notifyDataSetChanged();
				callback.run();
			}
		});
	}

	/**
	 * Serializable style data handed to the more cell as extended data.
	 */
	public static class RssBlockStyle implements Serializable {

		private static final long serialVersionUID = -2457695522431030214L;

		private short lastElementsStyle;

		private short style[] = new short[0];

		public short getLastElementsStyle() {
			return lastElementsStyle;
		}

		public void copyStyleFrom(Integer[] parsedLayoutStyle) {
			// A null array leaves the current style unchanged; every element must be non-null
			// because shortValue is called on each.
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

	@Override
	public void onResume(Activity activity) {
		// Polling restarts on resume only if updateContent has already started it once.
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
}
