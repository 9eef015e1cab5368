/*
 * Names the values UiCalculations.get can ask one calculation for.
 */
package com.mirabex.tunekast3.utils.calculations;

/**
 * What a UiCalculation is asked for; the ordinal is the cache key. All fills the whole cache.
 */
public enum CalculationTypes {
    All,
    Height
}
