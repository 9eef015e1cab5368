package com.mirabex.tunekast3.modules;

import android.content.Context;

import com.google.inject.Inject;

/**
 * Resolves the ad-id module lazily from the factory on first use and caches it here.
 */
public class AdIdProviderHelper {
    @Inject
    private ApplicationModuleFactory applicationModuleFactory;
    private ApplicationModule       module;

    public void findAdId(Context context){
        if (this.module == null)
            this.module = applicationModuleFactory.getModule(ApplicationModule.MODULE_ADID_PROVIVER);
        // Does nothing when the resolved module, such as the empty module, lacks the extension.
        if (module instanceof AdIdProviderExtention)
            ((AdIdProviderExtention) module).findAdId(context);
    }

    /**
     * Call findAdId first; the module only holds what that lookup stored.
     */
    public String getAdId(){
        // Without the extension the literal text "null" is returned, not a null reference.
        String result = "null";
        if (this.module == null)
            this.module = applicationModuleFactory.getModule(ApplicationModule.MODULE_ADID_PROVIVER);
        if (module instanceof AdIdProviderExtention)
            result = ((AdIdProviderExtention) module).getAdId();
        return result;
    }

    // //////////////Module Extention////////////////////

    /**
     * Interface used for extension on modules.
     */
    public interface AdIdProviderExtention {

        /**
         * Looks up the advertising id and keeps it in the module.
         * 
         * @param context - activity context
         */
        void findAdId(Context context);

        /**
         * Returns the advertising id found by {@code findAdId}.
         */
        String getAdId();
    }
}
