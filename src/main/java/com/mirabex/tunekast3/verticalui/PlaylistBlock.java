/*
 * Shows a block of playlist tiles in a vertical list and keeps it filled from a polling controller
 * that fetches a common cell model through the HTTP utility. createBlockPositions lays out an
 * optional title line, the rows built by the base class and an optional "more" line. createView
 * builds an empty view for each line type, and setupLoadingView and setupCompleteView clear or
 * fill that view. updateContent starts polling with this object as both model adapter and UI
 * adapter, and updateUI then marks the block complete and refreshes the list adapter on the
 * controller's handler. Activity resume and pause restart and stop polling, but only once
 * updateContent has run.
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
import com.mirabex.tunekast3.models.CommonCellItem;
import com.mirabex.tunekast3.models.CommonCellMaster;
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

import java.net.SocketTimeoutException;
import java.util.ArrayList;

/**
 * Serves as its own polling model adapter, its own UI adapter and an activity listener, so polling
 * results, list rendering and lifecycle events all meet in this one object.
 */
public class PlaylistBlock extends BlockItem implements UIAdapter<CommonCellMaster>, MetadataDrivenModelAdapter<CommonCellMaster> , VerticalUiController.ActivityListener {

    @Inject
    private VerticalUiController controller;

    /**
     * Set to true only by loadAdditionalContent and updateUI, and never reset here, so after the
     * first successful poll the block stays complete.
     */
    private boolean isComplete = false;

    @Inject
    private MetaDataDrivenPollingController<CommonCellMaster> pollingController;

    @Inject
    private MirabexHttpUtils mirabexHttpUtils;

    /**
     * Holds whatever the polling controller stores through setMetadata; hasMetadata is a separate
     * flag that setMetadata does not change.
     */
    private String metadata="";
    private boolean hasMetadata = false;

    /**
     * Rebuilt from scratch on every createBlockPositions call.
     */
    private ArrayList<BlockLine> blockPostions;

    /**
     * Guards onResume and onPause so polling is not started or finished before updateContent has
     * started it the first time.
     */
    private boolean initialized = false;


    @Override
    public boolean isComplete() {
        return isComplete;
    }

    @Override
    public Object getContent() {
        // Can be null until the first poll delivers a model, which is why setupCompleteView checks
        // it before reading items.
        return pollingController.getModel();
    }

    @Override
    public void initialize(Context context) {
        super.initialize(context);

        // Registration is what makes onResume and onPause below get called.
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
        } else if (blockPosition.getViewContentType() == BlockTypes.TYPE_PLAYLIST_CELL) {

            UiCalculations calculations = factory.getUiCalculations();
            int elementsInCell = blockPosition.getElementsInView();

            int lineHeight = calculations.getScreenWidth() / elementsInCell;
            int itemWidth = lineHeight;

            Pair<Integer, Integer> sizePair = new Pair<>(itemWidth, lineHeight);

            VerticalItemView lineRootView = new VerticalItemView(context);
            // The tile size stored here is read back in setupCompleteView to give the image loader
            // its target width and height.
            lineRootView.setTag(R.id.block_view_size_id_tag, sizePair);
            lineRootView.setBackgroundColor(Color.WHITE);
            // This right padding pairs with the left padding each cell gets in setupCell, so the
            // outer edges match the gaps between tiles.
            lineRootView.setPadding(0, 0, controller.getCalculations().getVerticalUiViewPaddingWidth(), 0);
            AbsListView.LayoutParams params = new AbsListView.LayoutParams(AbsListView.LayoutParams.MATCH_PARENT,
                    lineHeight);

            lineRootView.setLayoutParams(params);
            lineRootView.initialize();

            LinearLayout linearLayout = new LinearLayout(context);
            linearLayout.setOrientation(LinearLayout.HORIZONTAL);

            // The row layout must be child 0, because setupLoadingView and setupCompleteView find
            // it with getChildAt(0).
            lineRootView.addView(linearLayout);

            // Each cell gets weight 1, so the cells share the row width equally whatever the
            // element count.
            for (int i = 0; i < elementsInCell; i++) {
                VerticalItemView view = (VerticalItemView) factory.getInflater().inflate(R.layout.vertical_view_playlist_cell, null);
                LinearLayout.LayoutParams params2 = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT);
                params2.weight = 1;
                view.setLayoutParams(params2);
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

        // Stays null for any line type other than more, playlist cell or title.
        return result;
    }

    @Override
    protected void setupLoadingView(BlockLine blockPosition, VerticalItemView view)
    {
       if (blockPosition != null)
       {
           if (blockPosition.getViewContentType() == BlockTypes.TYPE_PLAYLIST_CELL)
           {
               if (view != null) {
                   // Relies on the structure built in createView: a root holding one horizontal
                   // layout whose children are all playlist cells.
                   LinearLayout linearLayout = (LinearLayout)view.getChildAt(0);
                   for (int i=0;i<linearLayout.getChildCount();i++) {
                       VerticalViewPlaylistCell cellView = (VerticalViewPlaylistCell)linearLayout.getChildAt(i);
                       cellView.clearBlockData();
                   }
               }
           }
           else
           if (blockPosition.getViewContentType() == BlockTypes.TYPE_COMMON_TITLE)
           {
               ((VerticalViewTitleCell)view).clearBlockData();
           }
       }
    }

    @Override
    protected void setupCompleteView(BlockLine blockLine, VerticalItemView vi) {

        if (blockLine.getViewContentType() == BlockTypes.TYPE_PLAYLIST_CELL) {
            // Lines without model indexes, or drawn before the first model arrives, keep their
            // cleared loading state.
            if (blockLine.getDataModelIndex().length > 0 && pollingController.getModel() != null) {
                int[] dataModelIndexes = blockLine.getDataModelIndex();

                LinearLayout linearLayout = (LinearLayout)vi.getChildAt(0);
                Pair<Integer, Integer> sizePair = (Pair<Integer, Integer>) vi.getTag(R.id.block_view_size_id_tag);

                // The i-th model index fills the i-th child cell, so a line must not list more
                // indexes than createView made cells.
                for (int i=0; i<dataModelIndexes.length;i++) {

                    CommonCellItem playlistCell = pollingController.getModel().getItem(dataModelIndexes[i]);

                    VerticalViewPlaylistCell cellView = (VerticalViewPlaylistCell)linearLayout.getChildAt(i);

                    // The per-line element count doubles as the view style that chooses the image
                    // atlas.
                    int cellStyle = blockLine.getElementsInView();

                    String logicalName = "playlist_" + page.getContentTypeId() + "_x" + i + "_y" + blockLine.getIndex();
                    setupCell(logicalName, cellView, playlistCell, sizePair.first, sizePair.second, cellStyle);
                }
            }
        } else if (blockLine.getViewContentType() == BlockTypes.TYPE_COMMON_MORE) {
            VerticalViewMoreCell moreView = (VerticalViewMoreCell)vi;
            moreView.setUrl(page.getLayoutMoreUrl());
            moreView.setDestType(page.getLayoutMoreDest());
            moreView.setLine1(page.getLayoutNxtScrnTitle());

            controller.getViewFactory().getUiCalculations().setup(R.id.block_id_more_cell, moreView);
        } else if (blockLine.getViewContentType() == BlockTypes.TYPE_COMMON_TITLE) {
            setupTitle(vi, controller, blockLine);
        }
    }

    private void setupCell(String logicalName, VerticalViewPlaylistCell cellView, CommonCellItem item, int width, int height, int viewStyle) {
        cellView.setTitleText(item.getCellText());
        cellView.setUrl(item.getCellAtnUrl());
        cellView.setDestType(item.getCellAtnDest());
        cellView.setViewText(item.getCellText());
        cellView.setNextScreenTitle(page.getLayoutNxtScrnTitle());
        cellView.setContentType(page.getContentTypeId());
        cellView.setImgUrl(item.getCellImg());
        cellView.copyAdditonalText(item.getAdditionalText());
        cellView.setImgMd5(item.getCellImgMd5());

        // Resets the image background before any new image load, so a recycled cell does not keep
        // its previous picture while loading.
        controller.refreshImageBackground(cellView.getImageView());


        // Cells with an empty image URL get only their text and link data and no image request.
        if (!TextUtils.isEmpty(item.getCellImg())) {
            AtlasCache atlas = controller.getAtlasForViewStyle(viewStyle);
            controller.loadImage(logicalName, item.getCellImg(), item.getCellImgMd5(), cellView.getImageView(), atlas, width, height, false);
        }

        cellView.setPadding(controller.getCalculations().getVerticalUiViewPaddingWidth(),
                controller.getCalculations().getVerticalUiViewPaddingHeight(), 0, 0);

    }

    @Override
    public void updateContent(HandlerWrapper handler) {
        // The same object is passed as both arguments, so polling both fetches through load and
        // renders through updateUI here.
        pollingController.start(this, this, true);

        initialized = true;
    }

    @Override
    public ArrayList<BlockLine> createBlockPositions(UiCalculations uiCalculations) {
        blockPostions = new ArrayList<>();

        String title = page.getLayoutTitle();
        String titleImageUrl = page.getLayoutTitleImageUrl();

        boolean hasTitle = false;
        boolean hasElements = false;

        // A title line is added when either the title text or the title image URL is present.
        if (!TextUtils.isEmpty(title) || !TextUtils.isEmpty(titleImageUrl)) {
            BlockLine moreBlockPosition = new BlockLine();
            hasTitle = true;
            moreBlockPosition.setBlockStart(true);

            moreBlockPosition.setBlock(this);
            moreBlockPosition.setDataModelIndex(null);
            moreBlockPosition.setElementsInView((short) 1);
            moreBlockPosition.setViewContentType((short)BlockTypes.TYPE_COMMON_TITLE);
            moreBlockPosition.setLineHeight(uiCalculations.get(R.id.block_id_title_cell, CalculationTypes.Height));

            blockPostions.add(moreBlockPosition);

        }


        // The base class supplies the actual tile rows from the page data.
        ArrayList<BlockLine> defaultBlocks = super.createBlockPositions(uiCalculations);

        if (defaultBlocks.size() > 0) {
            blockPostions.addAll(defaultBlocks);
            hasElements = true;

            // blockStart marks the first line of the block; with no title line that mark moves to
            // the first tile row.
            if (!hasTitle) {
                blockPostions.get(0).setBlockStart(true);
            }
        }

        // The more line appears only after at least one tile row and only when a more URL is set.
        if (hasElements) {
            String moreUrl = page.getLayoutMoreUrl();
            if (!TextUtils.isEmpty(moreUrl)) {
                BlockLine moreBlockPosition = new BlockLine();

                moreBlockPosition.setBlock(this);
                moreBlockPosition.setDataModelIndex(null);
                moreBlockPosition.setElementsInView((short) 1);
                moreBlockPosition.setViewContentType((short)BlockTypes.TYPE_COMMON_MORE);
                moreBlockPosition.setLineHeight(uiCalculations.get(R.id.block_id_more_cell, CalculationTypes.Height));

                blockPostions.add(moreBlockPosition);
            }
        }

        return blockPostions;
    }


    @Override
    public int getType() {
        return BlockTypes.TYPE_PLAYLIST_CELL;
    }

    @Override
    public int getPollingTime(CommonCellMaster result) {
        // Converts the page's poll interval from seconds to milliseconds, so 30 becomes 30000.
        return page.getLayoutPoll() * 1000;
    }

    @Override
    public String getPollingUrl(CommonCellMaster result) {
        return page.getLayoutPollUrl();
    }

    @Override
    public void load(String url, int caseOfLoading, final DataCallback<CommonCellMaster> callback) {
        // Passes timeout, success and error straight through to the polling controller's callback,
        // using the controller's handler for the request.
        mirabexHttpUtils.getCommonCells(url, controller.getHandler(), new DataCallback<CommonCellMaster>() {
            @Override
            public void onTimeout(SocketTimeoutException e) {
                callback.onTimeout(e);
            }

            @Override
            public void onReady(CommonCellMaster data) {
                callback.onReady(data);
            }

            @Override
            public void onError(Exception e) {
                callback.onError(e);
            }
        });
    }

    @Override
    public boolean isUpdated(CommonCellMaster oldValue, CommonCellMaster newValue) {
        // Returns true when the models differ: two nulls count as unchanged, and null against a
        // model counts as updated.
        return !(oldValue == null ? (newValue == null) : oldValue.equals(newValue));
    }

    @Override
    public void loadAdditionalContent(CommonCellMaster data, int caseOfLoading, Runnable callback) {
        // There is nothing extra to load, so the block is marked complete and the polling callback
        // runs right away.
        isComplete = true;
        callback.run();
    }

    @Override
    public void setMetadata(String metadata) {
        this.metadata = metadata;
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
    public void updateUI(CommonCellMaster data, final Runnable callback) {
        // Posting to the handler runs the adapter refresh on the handler's thread, and the polling
        // callback runs only after the refresh has been requested.
        controller.getHandler().post(new Runnable(){
            @Override
            public void run()
            {
                isComplete = true;
                controller.getAdapter().notifyDataSetChanged();
                callback.run();
            }
        });

    }

    @Override
    public void onResume(Activity activity) {
        // Restarts polling when the activity comes back, but only if updateContent has started it
        // before.
        if (initialized) {
            pollingController.start(this, this, true);
        }
    }

    @Override
    public void onPause(Activity activity) {
        // Stops polling while the activity is paused, so no fetches run in the background until
        // onResume.
        if (initialized) {
            pollingController.finish();
        }

    }
}
