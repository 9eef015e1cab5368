/*
 * Forwards activity lifecycle and UX-activity events to the ComScore module. The module is fetched
 * from the factory on the first call and kept. Every method does nothing unless that module
 * implements ComScoreExtention, so with the EmptyModule fallback all calls are silent.
 */
package com.mirabex.tunekast3.modules;

import android.content.Context;

import com.google.inject.Inject;

public class ComScoreHelper {
    @Inject
    private ApplicationModuleFactory applicationModuleFactory;
    /**
     * Set on the first call of any method and never refreshed afterwards. The factory also caches
     * by name, so the helper and the factory always agree on the instance.
     */
    private ApplicationModule module;


    /**
     * onResume and onPause reach the module through ApplicationModule's own methods. They are
     * still called only when the module also implements ComScoreExtention.
     */
    public void onResume(Context context) {
        if (module == null)
            module = applicationModuleFactory.getModule(ApplicationModule.MODULE_COM_SCORE);
        if (module instanceof ComScoreExtention)
            module.onResume(context);
    }

    public void onPause(Context context) {
        if (module == null)
            module = applicationModuleFactory.getModule(ApplicationModule.MODULE_COM_SCORE);
        if (module instanceof ComScoreExtention)
            module.onPause(context);
    }

    /**
     * The UX-activity calls need the extension interface itself, hence the cast.
     */
    public void onUxInactive() {
        if (module == null)
            module = applicationModuleFactory.getModule(ApplicationModule.MODULE_COM_SCORE);
        if (module instanceof ComScoreExtention)
            ((ComScoreExtention) module).onUxInactive();
    }

    public void onUxActive() {
        if (module == null)
            module = applicationModuleFactory.getModule(ApplicationModule.MODULE_COM_SCORE);
        if (module instanceof ComScoreExtention)
            ((ComScoreExtention) module).onUxActive();
    }

    // //////////////Module Extention////////////////////

    /**
     * Interface used for extension on modules.
     */
    public interface ComScoreExtention {
        void onUxActive();

        void onUxInactive();
    }

}
