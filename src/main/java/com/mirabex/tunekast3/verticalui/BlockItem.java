/*
 * Base for one block of the vertical page. It holds its page item and a style array in which each
 * entry is the number of elements side by side on one line. From these it builds BlockLine rows,
 * estimates its size, and sends view setup to a complete or a loading hook. setPage must come
 * before createBlockPositions and the size methods, because they read the page and the array.
 * Subclasses supply getType and createView; the other hooks do nothing here, and isComplete is
 * false.
 */
package com.mirabex.tunekast3.verticalui;

import android.content.Context;
import android.text.TextUtils;
import android.view.View;

import com.mirabex.tunekast3.R;
import com.mirabex.tunekast3.models.PageMasterItem;
import com.mirabex.tunekast3.utils.HandlerWrapper;
import com.mirabex.tunekast3.utils.calculations.CalculationTypes;
import com.mirabex.tunekast3.utils.calculations.UiCalculations;

import java.util.ArrayList;

import roboguice.RoboGuice;

public abstract class BlockItem {
    /**
     * Empty until setPage, so a block has no lines before then.
     */
    protected Integer[] blockStyleCount = new Integer[0];
    protected Context context;
    protected PageMasterItem page = null;

    /**
     * Injection fills the injected fields of the concrete subclass; the context is kept for later
     * view work.
     */
    public void initialize(Context context) {
        this.context = context;
        RoboGuice.injectMembers(context, this);
    }

    /**
     * BlockController calls this on a pool thread, not the UI thread.
     */
    public void updateContent(HandlerWrapper handler) {
    }

    /**
     * Handles three cases for a title cell. A text title wins and hides the image. Failing that,
     * an image URL is loaded at screen width and the title cell's calculated height. With neither,
     * the cell is collapsed.
     */
    protected void setupTitle(View view, VerticalUiController controller, BlockLine blockLine) {
        VerticalViewTitleCell titleView = (VerticalViewTitleCell) view;

        if (TextUtils.isEmpty(page.getLayoutTitle())) {
            String imageUrl = page.getLayoutTitleImageUrl();
            String imageMd5 = page.getLayoutTitleImageMd5();

            if (!TextUtils.isEmpty(imageUrl)) {
                controller.refreshImageBackground(titleView.getTitleImageView());
                titleView.getTitleTextView().setText("");
                titleView.getTitleImageView().setVisibility(View.VISIBLE);

                controller.getCalculations().setup(R.id.block_id_title_cell, view);

                int width = controller.getCalculations().getScreenWidth();
                int height = controller.getCalculations().get(R.id.block_id_title_cell, CalculationTypes.Height);

                // For example, content type 5 on line index 3 gives "title_5_y3".
                String logicalName = "title_" + page.getContentTypeId() + "_y" + blockLine.getIndex();

                controller.loadImage(logicalName, imageUrl, imageMd5, titleView.getTitleImageView(), controller.getTitlesMasterAtlasCache(), width, height, true);
            } else {
                //remove height from view
                titleView.getTitleImageView().setVisibility(View.GONE);
                titleView.getTitleTextView().setText("");
                // A zero layout height removes the empty title from the list.
                titleView.getLayoutParams().height = 0;
            }
        } else {
            titleView.getTitleImageView().setVisibility(View.GONE);
            titleView.getTitleTextView().setText(page.getLayoutTitle());
            controller
                    .getViewFactory()
                    .getUiCalculations()
                    .setup(R.id.block_id_title_cell, titleView);
        }
    }

    public abstract int getType();

    public abstract VerticalItemView createView(VerticalViewFactory constructor, BlockLine data);

    /**
     * With this default, setupView always takes the loading path unless a subclass overrides it.
     */
    public boolean isComplete() {
        return false;
    }

    public void setPage(PageMasterItem page) {
        this.page = page;
        blockStyleCount = page.getParsedLayoutStyle();
    }

    public int getNearlyWidth(UiCalculations uiCalculations) {
        return uiCalculations.getScreenWidth();
    }

    /**
     * Each line is given cells as tall as they are wide: screenWidth / count. For example, a width
     * of 1080 with style [1, 3] gives 1080 + 360 = 1440. Every count must be positive, because a
     * zero throws ArithmeticException in the integer division.
     */
    public int getNearlyHeight(UiCalculations uiCalculations) {
        int height = 0;

        int screenWidth = uiCalculations.getScreenWidth();

        for (int i = 0; i < blockStyleCount.length; i++) {
            int count = blockStyleCount[i];
            int lineHeight = screenWidth / count;
            height += lineHeight;
        }
        return height;
    }

    /**
     * Falls back to the estimate unless a subclass overrides it.
     */
    public int getAccurateWidth(UiCalculations uiCalculations) {
        return getNearlyWidth(uiCalculations);
    }

    public int getAccurateHeight(UiCalculations uiCalculations) {
        return getNearlyHeight(uiCalculations);
    }

    public PageMasterItem getPage() {
        return page;
    }

    public int getStyleElementsCount() {
        int result = 0;
        if (blockStyleCount != null) {
            result = blockStyleCount.length;
        }
        return result;
    }

    /**
     * Returns 0 for a null array or an index out of range.
     */
    public int getElementStyle(int elementIndex) {
        int result = 0;

        if (blockStyleCount != null && elementIndex >= 0 && elementIndex < blockStyleCount.length) {
            result = blockStyleCount[elementIndex];
        }
        return result;
    }

    public Object getElementAt(int position) {
        return null;
    }

    public Object getContent() {
        return null;
    }

    public void setupView(BlockLine blockPosition, VerticalItemView view) {
        if (isComplete()) {
            setupCompleteView(blockPosition, view);
        } else {
            setupLoadingView(blockPosition, view);
        }
    }

    protected void setupCompleteView(BlockLine blockPosition, VerticalItemView view) {

    }

    protected void setupLoadingView(BlockLine blockPosition, VerticalItemView view) {

    }

    public ArrayList<BlockLine> createBlockPositions(UiCalculations uiCalculations) {
        ArrayList<BlockLine> result = new ArrayList<>();
        int dataModelIndex = 0;
        int linesAlign = page.getParsedLayoutAlign();
        for (int i = 0; i < getStyleElementsCount(); i++) {
            BlockLine position = new BlockLine();
            position.setBlock(this);
            position.setData(null);

            short elementsStyle = (short) getElementStyle(i);

            int[] dataModelIndexes = new int[elementsStyle];
            for (int j = 0; j < elementsStyle; j++) {
                dataModelIndexes[j] = dataModelIndex;
                dataModelIndex++;
            }
            position.setDataModelIndex(dataModelIndexes);
            position.setElementsInView(elementsStyle);
            position.setElementAlign((short) linesAlign);
            position.setViewContentType((short) getType());
            // Line height is the width of one square cell, so a zero element count divides by zero
            // here.
            position.setLineHeight(uiCalculations.getScreenWidth() / elementsStyle);
            result.add(position);
        }
        return result;
    }
}
