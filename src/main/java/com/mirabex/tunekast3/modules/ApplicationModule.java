package com.mirabex.tunekast3.modules;

import android.content.Context;

/**
 * This class provide functionality for saving of application modules integrated
 * to application. Module name is constant from this class, though descendants
 * of this class should be unique module name to keep them in factory
 * pool(HashMap).
 * 
 */
public class ApplicationModule {
    /**
     * These names are map keys in ApplicationModuleFactory; addModule and getModule must use the
     * same strings.
     */
    public static final String MODULE_COM_SCORE = "ComScore";
    public static final String MODULE_URBAN_AIRSHIP = "UrbanAirship";
    public static final String MODULE_OMNITURE = "Omniture";
    public static final String MODULE_PARSE = "Parse";
    public static final String MODULE_TESTING = "Testing";
    public static final String MODULE_NIELSEN = "Nielsen";
    public static final String MODULE_HOCKEY_APP = "HockeyApp";
    public static final String MODULE_ADID_PROVIVER = "AdIdProvider";
    public static final String MODULE_EMPTY = "Empty";

    /**
     * Override by descendants if needed to implement custom initialization. It
     * can be method with any count of parameters with any parametes types.
     */
    public void initialize(Object... args) {}

    /**
     * Return name of module which can be used in {@code ApplicationModuleFactory}
     * to find it.
     */
    public String getName() {
        // Descendants return their own module name; this base value matches no key in the factory.
        return "Abstract";
    }

    /**
     * Called in every {@code Activity} on {@code onResume} method. Override
     * this method by descendants to add module functionality.
     * 
     * @param context - activity context
     */
    public void onResume(Context context) {

    }

    /**
     * Called in every {@code Activity} on {@code onPause} method. Override
     * this method by descendants to add module functionality.
     * 
     * @param context - activity context
     */
    public void onPause(Context context) {}
}
