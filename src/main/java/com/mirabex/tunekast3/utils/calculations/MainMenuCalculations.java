/*
 * Computes the main menu's layout sizes once and caches them as floats in the inherited sparse
 * array, under keys 0–5. cahceCaculation must run before the getters: until it does, each getter
 * finds no entry and returns -1. The getters truncate the cached floats to whole pixels. The
 * enum-based get inherited from the base class is overridden to log an error and return -1, so
 * callers must use the named getters.
 */
package com.mirabex.tunekast3.utils.calculations;

import com.mirabex.tunekast3.R;
import com.mirabex.tunekast3.utils.vector.Vector2f;
import com.axhive.logging.LogFactory;

public class MainMenuCalculations extends UiCalculation {

    /**
     * Keys into typedCaculations. They share the sparse array's key space with the enum ordinals
     * that the base class uses.
     */
    public static final int MENU_WIDTH = 0;
    public static final int MENU_HEIGHT = 1;
    public static final int CONTENT_MARGIN = 2;
    public static final int SIDES_MARGIN = 3;
    public static final int ITEM_WIDTH = 4;
    public static final int ITEM_HEIGHT = 5;

    public MainMenuCalculations(int resourceId) {
        super(resourceId);
    }

    public void cahceCaculation(UiCalculations uiCalculations) {
        Vector2f size = new Vector2f();
        float targetMenueWidht = uiCalculations.dimen(R.dimen.n_main_menu_width);
        float targetMenueHeight = uiCalculations.dimen(R.dimen.n_main_menu_height);

        // fitSize fills size with the fitted menu dimensions. The code expects the fitted width to
        // equal the screen width.
        uiCalculations.fitSize(targetMenueWidht, targetMenueHeight, size);

        // If the fitted width differs from the screen width by more than 0.0001, an error is
        // logged and the width is clamped to the screen width; the height is kept.
        if (Math.abs(size.x - uiCalculations.getScreenWidth()) > 0.0001f) {
            LogFactory.get().e(UiCalculations.class, "Incorrect menu background size calculation! wait=" + uiCalculations.getScreenWidth() + ", have=" + size.x);
            size.x = uiCalculations.getScreenWidth();
        }

        // The two target variables are reused: from here on, targetMenueWidht holds the scaled
        // sides margin and targetMenueHeight holds the scaled content margin.
        targetMenueWidht = uiCalculations.dimen(R.dimen.n_main_menu_sides_margin);
        targetMenueWidht = uiCalculations.scaledWidth(targetMenueWidht);

        targetMenueHeight = uiCalculations.dimen(R.dimen.n_main_menu_content_margin);
        targetMenueHeight = uiCalculations.scaledWidth(targetMenueHeight);

        // Example: with a screen width of 1080 and a sides margin of 40, menuWidth is 1000 and
        // itemWidth is 333.33, which get returns as 333. With a height of 600 and a content margin
        // of 30, itemHeight is 190.
        float menuWidth = size.x - 2 * targetMenueWidht;
        float menuHeight = size.y;
        float itemHeight = (menuHeight - targetMenueHeight) / 3;
        float itemWidth = menuWidth / 3;

        typedCaculations.append(MENU_WIDTH, menuWidth);
        typedCaculations.append(MENU_HEIGHT, menuHeight);
        typedCaculations.append(CONTENT_MARGIN, targetMenueHeight);
        typedCaculations.append(SIDES_MARGIN, targetMenueWidht);
        typedCaculations.append(ITEM_WIDTH, itemWidth);
        typedCaculations.append(ITEM_HEIGHT, itemHeight);
    }

    /**
     * Returns -1 when the key has not been cached yet. Otherwise the float is truncated toward
     * zero.
     */
    public int get(int caculationConst) {
        Float result = typedCaculations.get(caculationConst);
        return result == null ? -1 : result.intValue();
    }

    public int getMenuWidth() {
        return get(MENU_WIDTH);
    }

    public int getMenuHeight() {
        return get(MENU_HEIGHT);
    }

    public int getContentMargin() {
        return get(CONTENT_MARGIN);
    }

    public int getSidesMargin() {
        return get(SIDES_MARGIN);
    }

    public int getItemWidth() {
        return get(ITEM_WIDTH);
    }

    public int getItemHeight() {
        return get(ITEM_HEIGHT);
    }

    @Override
    public int get(CalculationTypes type, UiCalculations uiCalculations) {
        LogFactory.get().e(UiCalculations.class, "Error! MainMenuCalculations do not use CalculationTypes, use getXXX methods!");
        return -1;
    }
}
