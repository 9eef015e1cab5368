/*
 * Builds the list lines for a page block of web link cells: an optional title line followed by the
 * default lines, with each cell inflated, sized from its image and filled from the polled model.
 * updateContent starts the polling controller with this class as both the data loader and the UI
 * adapter. Each fetched model is compared with the previous one, and a changed model reaches
 * updateUI, which marks the block complete and refreshes the shared list adapter on the
 * controller's handler. Activity resume and pause restart and stop polling, but only after
 * updateContent has run once.
 */
package com.mirabex.tunekast3.verticalui;

import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.text.TextUtils;
import android.util.Pair;
import android.widget.AbsListView;
import android.widget.AbsListView.LayoutParams;

import com.mirabex.tunekast3.R;
import com.mirabex.tunekast3.models.WebViewCellItem;
import com.mirabex.tunekast3.models.WebViewCellMaster;
import com.mirabex.tunekast3.polling.MetaDataDrivenPollingController;
import com.mirabex.tunekast3.polling.MetadataDrivenModelAdapter;
import com.mirabex.tunekast3.polling.UIAdapter;
import com.mirabex.tunekast3.utils.MirabexHttpUtils;
import com.mirabex.tunekast3.utils.DataCallback;
import com.mirabex.tunekast3.utils.HandlerWrapper;
import com.mirabex.tunekast3.utils.calculations.CalculationTypes;
import com.mirabex.tunekast3.utils.calculations.UiCalculations;
import com.axhive.cache.atlas.AtlasCache;
import com.axhive.logging.LogFactory;
import com.google.inject.Inject;

import java.net.SocketTimeoutException;
import java.util.ArrayList;

public class WebViewBlock extends BlockItem implements UIAdapter<WebViewCellMaster>,
        MetadataDrivenModelAdapter<WebViewCellMaster>, VerticalUiController.ActivityListener {

    @Inject
    private MirabexHttpUtils mirabexHttpUtils;
    @Inject
    private VerticalUiController controller;
    @Inject
    private MetaDataDrivenPollingController<WebViewCellMaster> pollingController;
    /**
     * Lines from the last createBlockPositions call, with the title line, if any, first.
     */
    private ArrayList<BlockLine> blockPostions;
    /**
     * Set by loadAdditionalContent and updateUI, then reported through isComplete.
     */
    private boolean isComplete = false;
    private String metadata = "";
    private boolean hasMetadata = false;
    /**
     * Set by updateContent; the resume and pause callbacks do nothing while it is false.
     */
    private boolean initialized = false;

    @Override
    public boolean isComplete() {
        return isComplete;
    }

    @Override
    public void initialize(Context context) {
        super.initialize(context);
        // Registering here lets onResume and onPause start and stop polling as the activity
        // changes state.
        controller.registerActivityListener(this);
    }

    @Override
    public VerticalItemView createView(VerticalViewFactory factory, BlockLine blockPosition) {
        VerticalItemView result = null;
        // Web cells are wrapped in a white container with right padding; setupLoadingView and
        // setupCompleteView rely on this and reach the cell as child 0.
        if (blockPosition.getViewContentType() == BlockTypes.TYPE_WEBVIEW_CELL) {
            // place for cell paddings
            VerticalItemView lineRootView = new VerticalItemView(context);
            lineRootView.setBackgroundColor(Color.WHITE);
            lineRootView.setPadding(0, 0, controller.getCalculations().getVerticalUiViewPaddingWidth(), 0);
            // Height 0 is a placeholder; setupCompleteView sets the real height once the image
            // size is known.
            LayoutParams params = new LayoutParams(LayoutParams.MATCH_PARENT, 0);
            lineRootView.setLayoutParams(params);
            lineRootView.initialize();
            VerticalItemView view =
                    (VerticalItemView) factory.getInflater().inflate(R.layout.vertical_view_webview_cell, null);
            lineRootView.addView(view);
            view.initialize();
            result = lineRootView;
        } else if (blockPosition.getViewContentType() == BlockTypes.TYPE_COMMON_TITLE) {
            VerticalViewTitleCell view =
                    (VerticalViewTitleCell) factory.getInflater().inflate(R.layout.vertical_view_title, null);
            view.initialize();
            AbsListView.LayoutParams params =
                    new AbsListView.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
            view.setLayoutParams(params);
            // Sizes the title view from the same title-cell calculation id that
            // createBlockPositions uses for the title line height.
            factory.getUiCalculations().setup(R.id.block_id_title_cell, view);
            result = view;
        }
        return result;
    }

    @Override
    protected void setupLoadingView(BlockLine blockPosition, VerticalItemView view) {
        if (blockPosition == null) {
            return;
        }
        if (blockPosition.getViewContentType() == BlockTypes.TYPE_WEBVIEW_CELL) {
            if (view != null) {
                // The container from createView holds the cell as its only child.
                VerticalViewWebViewCell cellView = (VerticalViewWebViewCell) view.getChildAt(0);
                cellView.clearBlockData();
            }
        } else if (blockPosition.getViewContentType() == BlockTypes.TYPE_COMMON_TITLE) {
            ((VerticalViewTitleCell) view).clearBlockData();
        }
    }

    @Override
    protected void setupCompleteView(BlockLine blockLine, VerticalItemView view) {
        if (blockLine.getViewContentType() == BlockTypes.TYPE_WEBVIEW_CELL) {
            // Only the first data model index is used, and nothing is filled until the polling
            // controller holds a model.
            if (blockLine.getDataModelIndex().length > 0
                    && pollingController.getModel() != null) {
                int[] dataModelIndexes = blockLine.getDataModelIndex();
                WebViewCellItem webviewCell = (pollingController.getModel()).getItem(dataModelIndexes[0]);
                Pair<Integer, Integer> imgSize =
                        calcBlockSizeByImageSize(webviewCell.getCellImageWidth(), webviewCell.getCellImageHeight());
                LayoutParams params = new LayoutParams(LayoutParams.MATCH_PARENT,
                        imgSize.second + controller.getCalculations().getVerticalUiViewPaddingHeight());
                view.setLayoutParams(params);
                VerticalViewWebViewCell cellView = (VerticalViewWebViewCell) view.getChildAt(0);
                int cellStyle = blockLine.getElementsInView();
                // For example, content type 7 and line index 3 give "rss_7_x0_y3".
                String logicalName = "rss_" + page.getContentTypeId() + "_x0_y" + blockLine.getIndex();
                setupCell(logicalName, cellView, webviewCell, imgSize.first, imgSize.second, cellStyle);
                int lineHeight = imgSize.second + controller.getCalculations().getVerticalUiViewPaddingHeight();
                blockLine.setLineHeight(lineHeight);
            }
        } else if (blockLine.getViewContentType() == BlockTypes.TYPE_COMMON_TITLE) {
            setupTitle(view, controller, blockLine);
        }
    }

    /**
     * Scales the image to fit the screen width while keeping its aspect ratio. A width or height
     * that does not parse falls back to the screen width. For example, 1440x960 on a 1080-pixel
     * screen gives a ratio of 1.5 and a result of 1080x720, while a 600x400 image is kept as it is
     * because it is not wider than the screen.
     */
    private Pair<Integer, Integer> calcBlockSizeByImageSize(String imgWidth, String imgHeight) {
        int scrWidth = controller.getCalculations().getScreenWidth();
        int width = 0;
        int height = 0;
        try {
            width = Integer.valueOf(imgWidth);
        } catch (Exception e) {
            width = scrWidth;
        }
        try {
            height = Integer.valueOf(imgHeight);
        } catch (Exception e) {
            height = scrWidth;
        }
        if (width > scrWidth) {
            float aspectRatio = ((float) width) / height;
            width = scrWidth;
            height = (int) (((float) width / aspectRatio));
        }

        return new Pair<Integer, Integer>(width, height);
    }

    private void setupCell(String logicalName, VerticalViewWebViewCell cellView, WebViewCellItem item, int width,
                           int height, int viewStyle) {
        cellView.setTitleText(item.getCellText());
        cellView.setImageSize(width, height);
        cellView.setUrl(item.getCellAtnUrl());
        cellView.setDestType(item.getCellAtnDest());
        cellView.setLine1(item.getCellText());
        cellView.setImgWidth(item.getCellImageWidth());
        cellView.setImgHeight(item.getCellImageHeight());
        cellView.setImgUrl(item.getCellImg());
        cellView.setImgMd5(item.getCellImgMd5());
        // next screen title
        cellView.setNextScreenTitle(page.getLayoutNxtScrnTitle());

        // The background is refreshed before the new image is loaded.
        controller.refreshImageBackground(cellView.getImageView());

        // The image is loaded only when the item has an image url; otherwise the image view keeps
        // the refreshed background.
        if (!TextUtils.isEmpty(item.getCellImg())) {
            AtlasCache atlasCache = controller.getAtlasForViewStyle(viewStyle);
            controller.loadImage(logicalName, item.getCellImg(), item.getCellImgMd5(), cellView.getImageView(),
                    atlasCache, width, height, false);
        }

        // Left and top padding here, together with the right padding on the container, frame the
        // image; the line height adds only the vertical padding.
        cellView.setPadding(controller.getCalculations().getVerticalUiViewPaddingWidth(),
                controller.getCalculations().getVerticalUiViewPaddingHeight(), 0, 0);
    }

    @Override
    public void updateContent(HandlerWrapper handler) {
        // Starts polling with this block as both the loader and the UI adapter, then enables the
        // resume and pause handling.
        pollingController.start(this, this, true);
        initialized = true;
    }

    @Override
    public ArrayList<BlockLine> createBlockPositions(UiCalculations uiCalculations) {
        blockPostions = new ArrayList<BlockLine>();
        String title = page.getLayoutTitle();
        String titleImageUrl = page.getLayoutTitleImageUrl();
        boolean hasTitle = false;
        // checking if page has title
        if (!TextUtils.isEmpty(title) || !TextUtils.isEmpty(titleImageUrl)) {
            // need to add title
            BlockLine titleBlockPosition =
                    new BlockLine();
            hasTitle = true;
            titleBlockPosition.setBlockStart(true);
            titleBlockPosition.setBlock(this);
            titleBlockPosition.setDataModelIndex(null);
            titleBlockPosition.setElementsInView((short) 1);
            titleBlockPosition.setViewContentType((short) BlockTypes.TYPE_COMMON_TITLE);
            titleBlockPosition.setLineHeight(uiCalculations.get(R.id.block_id_title_cell,
                    CalculationTypes.Height));
            blockPostions.add(titleBlockPosition);
        }
        ArrayList<BlockLine> defaultBlocks = super.createBlockPositions(uiCalculations);
        if (defaultBlocks.size() > 0) {
            blockPostions.addAll(defaultBlocks);
            // Without a title, the first default line is marked as the block start instead, so
            // exactly one line starts the block whenever there are lines.
            if (!hasTitle) {
                blockPostions.get(0).setBlockStart(true);
            }
        }
        return blockPostions;
    }

    @Override
    public int getType() {
        return BlockTypes.TYPE_WEBVIEW_CELL;
    }

    @Override
    public int getPollingTime(WebViewCellMaster data) {
        // The layout poll value is converted from seconds to milliseconds, for example 30 becomes
        // 30000.
        return page.getLayoutPoll() * 1000;
    }

    @Override
    public String getPollingUrl(WebViewCellMaster data) {
        return page.getLayoutPollUrl();
    }

    @Override
    public void load(String url, int caseOfLoading, final DataCallback<WebViewCellMaster> callback) {
        // Wraps the callback so that each of the three outcomes is passed on unchanged; the
        // requests run with the controller's handler.
        mirabexHttpUtils.getWebViewCells(url, controller.getHandler(), new DataCallback<WebViewCellMaster>() {
            @Override
            public void onTimeout(SocketTimeoutException e) {
                callback.onTimeout(e);
            }

            @Override
            public void onReady(WebViewCellMaster data) {
                callback.onReady(data);
            }

            @Override
            public void onError(Exception e) {
                callback.onError(e);
            }
        });
    }

    @Override
    public boolean isUpdated(WebViewCellMaster oldValue, WebViewCellMaster newValue) {
        // Two nulls count as unchanged, a null old value with a non-null new one counts as
        // updated, and otherwise the models' equals decides.
        boolean notUpdated = false;

        if (oldValue == null) {
            notUpdated = newValue == null;
        } else {
            notUpdated = oldValue.equals(newValue);
        }

        return !notUpdated;
    }

    @Override
    public void loadAdditionalContent(WebViewCellMaster data, int caseOfLoading, Runnable callback) {
        // This block loads nothing more, so it is marked complete and the callback runs at once.
        isComplete = true;
        callback.run();
    }

    @Override
    public void setMetadata(String metaData) {
        metadata = metaData;
    }

    @Override
    public boolean hasMetadata() {
        return hasMetadata;
    }

    @Override
    public void setHasMetadata(boolean hasMedatada) {
        this.hasMetadata = hasMedatada;
    }

    @Override
    public String getMetadata() {
        return metadata;
    }

    @Override
    public void updateUI(WebViewCellMaster data, final Runnable callback) {
        // Posted to the controller's handler so that the list adapter is refreshed from that
        // handler's thread, and the callback runs only after the refresh.
        controller.getHandler().post(new Runnable() {
            @Override
            public void run() {

                LogFactory.get().e(WebViewBlock.class, "WebViewBlock: update ui: " + page.getLayoutTitle());
                isComplete = true;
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

}
