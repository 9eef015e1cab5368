/*
 * Forwards activity lifecycle and usage-tracking events to the HockeyApp module when that module
 * implements HockeyAppExtention. Only onResume and onPause fetch the module from the factory. The
 * create and tracking methods use whatever those two have already stored, so they do nothing until
 * onResume or onPause has run at least once.
 */
package com.mirabex.tunekast3.modules;

import android.app.Activity;
import android.content.Context;

import com.google.inject.Inject;

public class HockeyAppHelper {
    @Inject
    private ApplicationModuleFactory applicationModuleFactory;
    /**
     * Stays null until onResume or onPause fetches it. The do* methods rely on that earlier
     * lookup.
     */
    private ApplicationModule module;

    public void onResume(Context context){
        if (this.module == null)
            this.module = applicationModuleFactory.getModule(ApplicationModule.MODULE_HOCKEY_APP);
        if (module instanceof HockeyAppExtention)
            module.onResume(context);
    }

    public void onPause(Context context){
        if (this.module == null)
            this.module = applicationModuleFactory.getModule(ApplicationModule.MODULE_HOCKEY_APP);
        if (module instanceof HockeyAppExtention)
            module.onPause(context);
    }

    /**
     * This method does no lookup of its own. An Activity's onCreate runs before its onResume, so
     * on the very first activity the field is still null here and the call is skipped.
     */
    public void doOnCreate(Activity activity) {
        if (module instanceof HockeyAppExtention)
            ((HockeyAppExtention) module).onCreate(activity);
    }

    /**
     * Like doOnCreate, this is silent when no module has been fetched yet or the module lacks the
     * extension.
     */
    public void doStartUsageTracking(Activity activity) {
        if (module instanceof HockeyAppExtention)
            ((HockeyAppExtention) module).startUsageTracking(activity);
    }

    public void doStopUsageTracking(Activity activity) {
        if (module instanceof HockeyAppExtention)
            ((HockeyAppExtention) module).stopUsageTracking(activity);
    }

    // //////////////Module Extention////////////////////

    public interface HockeyAppExtention {
        void onCreate(Activity activity);

        void startUsageTracking(Activity activity);

        void stopUsageTracking(Activity activity);
    }
}
