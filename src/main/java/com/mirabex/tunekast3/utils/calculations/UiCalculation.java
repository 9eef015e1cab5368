/*
 * Base type for per-resource layout values, which it caches as floats in a SparseArray keyed by
 * CalculationTypes ordinal. get reads the cache and falls back to calculate, which returns -1 here
 * and is meant to be overridden. getCached never calculates. The setupView hooks do nothing at
 * this level.
 */
package com.mirabex.tunekast3.utils.calculations;

import android.util.SparseArray;
import android.view.View;

public class UiCalculation {
    protected int resourceId;
    protected SparseArray<Float> typedCaculations;

    public UiCalculation(int resourceId) {
        this.resourceId = resourceId;
        this.typedCaculations = new SparseArray<>();
    }

    public int getResourceId() {
        return resourceId;
    }

    public SparseArray<Float> getTypedCaculations() {
        return typedCaculations;
    }

    public int get(CalculationTypes type, UiCalculations uiCalculations) {
        Float result = typedCaculations.get(type.ordinal());
        // The value from calculate is not stored here. It is cached only if calculate itself calls
        // put.
        return result != null ? result.intValue() : calculate(type, uiCalculations);
    }

    public int getCached(CalculationTypes type) {
        int result = -1;
        Float cached = typedCaculations.get(type.ordinal());
        if (cached != null) {
            result = cached.intValue();
        }
        return result;
    }

    /**
     * Overwrites any earlier value for the same type.
     */
    protected void put(CalculationTypes type, float value) {
        typedCaculations.put(type.ordinal(), value);
    }

    /**
     * Requests the All type, so a subclass can fill every cached entry in one pass.
     */
    public void cahceCaculation(UiCalculations uiCalculations) {
        calculate(CalculationTypes.All, uiCalculations);
    }

    public int calculate(CalculationTypes type, UiCalculations uiCalculations) {
        return -1;
    }

    public void setupView(View view, UiCalculations uiCalculations) {

    }

    ;

    public void setupViewWithParams(View view, UiCalculations uiCalculations, Object... args) {

    }

    ;
}
