/*
 * Guice singleton that hands list cells the application context's LayoutInflater and an injected
 * UiCalculations. updateContext swaps in a new application context and re-creates the inflater.
 */
package com.mirabex.tunekast3.verticalui;

import android.content.Context;
import android.view.LayoutInflater;

import com.mirabex.tunekast3.utils.calculations.UiCalculations;
import com.google.inject.Inject;
import com.google.inject.Singleton;

/**
 * View factory, provides the layout inflater and UI calculations. Controlled by Google guice.
 */
@Singleton
public class VerticalViewFactory {
    private Context context;
    private LayoutInflater inflater;
    @Inject
    private UiCalculations uiCalculations;

    @Inject
    public VerticalViewFactory(Context context) {
        // Only the application context is kept, so this singleton holds no reference to the
        // activity that was passed in.
        this.context = context.getApplicationContext();
        inflater = (LayoutInflater) this.context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }

    public void updateContext(Context context) {
        this.context = context.getApplicationContext();
        inflater = (LayoutInflater) this.context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }

    public LayoutInflater getInflater() {
        return inflater;
    }

    public UiCalculations getUiCalculations() {
        return uiCalculations;
    }
}
