/*
 * Holds a table of size rules keyed by view id and applies them to views. Each rule scales design
 * units by screenWidth / 320 and sets a view's size, top margin or side padding. The constructor
 * registers every rule and then passes each one this object through cahceCaculation; get reads one
 * rule's value in pixels. The setup overloads find the view with the same id in an activity or a
 * ViewContainer, or take it directly, and apply the rule. Screen width and height are read once at
 * construction, so later changes to the display metrics are not seen here.
 */
package com.mirabex.tunekast3.utils.calculations;

import android.app.Activity;
import android.content.Context;
import android.content.res.Resources;
import android.util.DisplayMetrics;
import android.util.SparseArray;
import android.view.View;
import android.view.ViewGroup;

import com.mirabex.tunekast3.R;
import com.mirabex.tunekast3.utils.ViewContainer;
import com.mirabex.tunekast3.utils.vector.Vector2f;
import com.axhive.logging.LogFactory;
import com.google.inject.Inject;
import com.google.inject.Singleton;

/**
 * Screen-relative UI sizes. The layouts are designed for a screen DESIGN_WIDTH units wide; every
 * size registered here is given in those units and scaled to the real screen width, so a 70-unit
 * button is 70 * 1080 / 320 = 236 px wide on a 1080 px screen. Each key (an R.id) names one
 * calculation; setup(key, ...) applies it to a view, get(key, type) reads its values.
 */
@Singleton
public class UiCalculations {

    /**
     * Design width in units; every registered size is scaled by screenWidth / DESIGN_WIDTH.
     */
    private static final float DESIGN_WIDTH = 320f;

    private final Resources resources;
    private final int screenWidth;
    private final int screenHeight;

    private final SparseArray<UiCalculation> calculations = new SparseArray<UiCalculation>();

    @Inject
    public UiCalculations(Context context) {
        resources = context.getApplicationContext().getResources();
        DisplayMetrics displayMetrics = resources.getDisplayMetrics();
        // Read once and kept for the singleton's lifetime.
        screenWidth = displayMetrics.widthPixels;
        screenHeight = displayMetrics.heightPixels;

        // radio player (AudioUiController): the strip with the big button plus the bottom bar
        add(new ViewSizeCalculation(R.id.main_player, ViewSizeCalculation.KEEP, 110));
        add(new ViewSizeCalculation(R.id.ui_player_button_size, 70, 70));
        add(new ViewSizeCalculation(R.id.ui_player_button_label_size, 46, 46));
        add(new TopMarginCalculation(R.id.ui_player_top_buffering_margin, 48));
        add(new ViewSizeCalculation(R.id.ui_player_bottom_layout_size, ViewSizeCalculation.KEEP, 40));
        // On a 720 px screen, 40 units give 40 * 720 / 320 = 90 px on each side.
        add(new ViewSizeCalculation(R.id.menu_image_view, 40, 40));
        add(new ViewSizeCalculation(R.id.bottom_share_image_view, 40, 40));
        add(new ViewSizeCalculation(R.id.volume_bar_mute_image_view, 40, 40));
        add(new ViewSizeCalculation(R.id.bottom_mute_image_view, 40, 40));
        add(new ViewSizeCalculation(R.id.volume_bar_player_seekbar, ViewSizeCalculation.KEEP, 40));
        add(new ViewSizeCalculation(R.id.bottom_volume_controls_layout, ViewSizeCalculation.KEEP, 40));
        add(new ViewSizeCalculation(R.id.bottom_volume_menu_image_view, 40, 40));
        // Not square: on a 1080 px screen, 80 x 40 units give 270 x 135 px.
        add(new ViewSizeCalculation(R.id.station_image_view, 80, 40));

        // vertical UI lines
        add(new ViewSizeCalculation(R.id.block_id_title_cell, ViewSizeCalculation.KEEP, 36));
        add(new ViewSizeCalculation(R.id.block_id_more_cell, ViewSizeCalculation.KEEP, 36));
        add(new ViewSizeCalculation(R.id.block_view_testing_line_id, ViewSizeCalculation.KEEP, 40));
        // 10 units per side; on a 1080 px screen that is 33.75 px, truncated to 33.
        add(new SidePaddingCalculation(R.id.currentMasterNowPlayingTextView, 10));

        // other screens
        add(new ViewSizeCalculation(R.id.recording_button_size_id, 64, 64));
        // On a 720 px screen, 240 x 60 units give 540 x 135 px.
        add(new ViewSizeCalculation(R.id.car_mode_background_play, 240, 60));
        add(new ViewSizeCalculation(R.id.car_mode_background_volume, 240, 60));
        add(new ViewSizeCalculation(R.id.car_mode_background_weather, 240, 60));

        // Each rule's cahceCaculation is called once here, with this object, after the table is
        // complete.
        for (int i = 0; i < calculations.size(); i++) {
            calculations.valueAt(i).cahceCaculation(this);
        }
    }

    private void add(UiCalculation calculation) {
        // The resource id is the key; a second rule with the same id would replace the first.
        calculations.put(calculation.getResourceId(), calculation);
    }

    private UiCalculation find(int id) {
        UiCalculation calculation = calculations.get(id);
        if (calculation == null) {
            // Logged, and null is returned; get turns this into -1 and setup skips the view.
            LogFactory.get().e(UiCalculations.class, "No calculation for id " + id);
        }
        return calculation;
    }

    /**
     * The value of one calculation, in pixels; -1 for an unknown id.
     */
    public int get(int id, CalculationTypes type) {
        UiCalculation calculation = find(id);
        return calculation == null ? -1 : calculation.get(type, this);
    }

    /**
     * Sizes view by the calculation id; a missing view is skipped.
     */
    public void setup(int id, View view) {
        UiCalculation calculation = find(id);
        if (calculation != null && view != null) {
            calculation.setupView(view, this);
        }
    }

    /**
     * Sizes the container's view whose id is the calculation id.
     */
    public void setup(int id, ViewContainer viewContainer) {
        // The same id serves as both the rule key and the view id inside the container.
        setup(id, viewContainer.<View>getView(id));
    }

    /**
     * Sizes the activity's view whose id is the calculation id.
     */
    public void setup(int id, Activity activity) {
        // When findViewById finds nothing, the null view is skipped by setup.
        setup(id, activity.findViewById(id));
    }

    public int getScreenWidth() {
        return screenWidth;
    }

    public int getVerticalUiViewPaddingWidth() {
        return dimenInPixels(R.dimen.vertical_ui_cell_padding_width);
    }

    public int getVerticalUiViewPaddingHeight() {
        return dimenInPixels(R.dimen.vertical_ui_cell_padding_width);
    }

    public int dimenInPixels(int dimenId) {
        // Pixel size rounded by the Resources rules for dimensions.
        return resources.getDimensionPixelSize(dimenId);
    }

    /**
     * A dimension resource in design units (dp).
     */
    public float dimen(int dimenId) {
        // Divides pixels by density. For example, 24 px on a density of 1.5 gives 16.
        return resources.getDimension(dimenId) / resources.getDisplayMetrics().density;
    }

    /**
     * Design units to pixels of this screen.
     */
    public float scaledWidth(float designValue) {
        // Height values also use this width-based scale. For example, 48 units on a 720 px screen
        // give 108 px.
        return designValue * screenWidth / DESIGN_WIDTH;
    }

    /**
     * The largest size with the aspect of width x height that fits the screen; normally as wide
     * as the screen, lower only when the height would not fit.
     */
    public void fitSize(float width, float height, Vector2f result) {
        // For example, 320 x 480 on a 1080 x 1920 screen gives min(3.375, 4) = 3.375, so 1080 x
        // 1620. 320 x 640 gives min(3.375, 3) = 3, so 960 x 1920.
        float scale = Math.min(screenWidth / width, screenHeight / height);
        result.x = width * scale;
        result.y = height * scale;
    }

    /**
     * Sets the view's width (unless KEEP) and height from design units.
     */
    private static class ViewSizeCalculation extends UiCalculation {
        /**
         * A design width equal to this leaves the layout width untouched; -1 is exact in float, so
         * the equality test is reliable.
         */
        static final float KEEP = -1;

        private final float designWidth;
        private final float designHeight;

        ViewSizeCalculation(int resourceId, float designWidth, float designHeight) {
            super(resourceId);
            this.designWidth = designWidth;
            this.designHeight = designHeight;
        }

        @Override
        public int calculate(CalculationTypes type, UiCalculations uiCalculations) {
            // The height is scaled by the width factor, so proportions follow the screen width.
            // For example, 110 units on a 1080 px screen give 371.25, returned as 371.
            float height = uiCalculations.scaledWidth(designHeight);
            put(CalculationTypes.Height, height);
            // Only Height has a value; any other type returns -1.
            return type == CalculationTypes.Height ? (int) height : -1;
        }

        @Override
        public void setupView(View view, UiCalculations uiCalculations) {
            ViewGroup.LayoutParams params = view.getLayoutParams();
            // A view without layout params is left unchanged, and the id is logged.
            if (params == null) {
                LogFactory.get().w(UiCalculations.class, "View without layout params for calculation " + resourceId);
                return;
            }
            if (designWidth != KEEP) {
                params.width = (int) uiCalculations.scaledWidth(designWidth);
            }
            // The height comes through get, from the value cached for Height.
            params.height = get(CalculationTypes.Height, uiCalculations);
            view.setLayoutParams(params);
        }
    }

    /**
     * Sets the view's top margin from design units; Height reads that margin.
     */
    private static class TopMarginCalculation extends UiCalculation {
        private final float designMargin;

        TopMarginCalculation(int resourceId, float designMargin) {
            super(resourceId);
            this.designMargin = designMargin;
        }

        @Override
        public int calculate(CalculationTypes type, UiCalculations uiCalculations) {
            // For example, 48 units on a 1080 px screen give a 162 px margin.
            float margin = uiCalculations.scaledWidth(designMargin);
            put(CalculationTypes.Height, margin);
            return type == CalculationTypes.Height ? (int) margin : -1;
        }

        @Override
        public void setupView(View view, UiCalculations uiCalculations) {
            ViewGroup.LayoutParams params = view.getLayoutParams();
            // Layout params without margins are left unchanged, and nothing is logged.
            if (params instanceof ViewGroup.MarginLayoutParams) {
                ((ViewGroup.MarginLayoutParams) params).topMargin = get(CalculationTypes.Height, uiCalculations);
                view.setLayoutParams(params);
            }
        }
    }

    /**
     * Sets the view's left and right padding from design units, keeping top and bottom.
     */
    private static class SidePaddingCalculation extends UiCalculation {
        private final float designPadding;

        SidePaddingCalculation(int resourceId, float designPadding) {
            super(resourceId);
            this.designPadding = designPadding;
        }

        @Override
        public void setupView(View view, UiCalculations uiCalculations) {
            // Truncated to whole pixels; the same value is used for the left and right sides.
            int padding = (int) uiCalculations.scaledWidth(designPadding);
            view.setPadding(padding, view.getPaddingTop(), padding, view.getPaddingBottom());
        }
    }
}
