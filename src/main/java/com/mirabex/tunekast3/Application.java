/*
 * Runs once per process at start-up. It fills MediaPlayerService's package-based names, then
 * builds the RoboGuice injector from the default module, the Atlas and log-writer modules and an
 * inline module binding the media preference and notification interfaces. It uses that injector to
 * fetch the module factory, add the ad-id provider and initialize it, add the testing module and
 * log the module list. Every screen's @Inject fields depend on this having run.
 */
package com.mirabex.tunekast3;

import com.mirabex.media.IMediaNotifications;
import com.mirabex.media.IMediaPreferences;
import com.mirabex.media.MediaPlayerService;
import com.mirabex.tunekast3.modules.ApplicationModule;
import com.mirabex.tunekast3.modules.ApplicationModuleFactory;
import com.mirabex.tunekast3.settings.MediaNotifications;
import com.mirabex.tunekast3.settings.MediaPreferences;
import com.mirabex.tunekast3.utils.Config;
import com.mirabex.tunekast3.utils.atlas.AtlasModule;
import com.mirabex.tunekast3.utils.smartlog.LogWriterModule;
import com.axhive.logging.LogFactory;
import com.google.inject.AbstractModule;
import com.google.inject.Injector;

import roboguice.RoboGuice;

/**
 * Sets up the injector with the app's modules and registers the optional application modules
 * before any screen starts.
 */
public class Application extends android.app.Application {

    /**
     * Enables the debug menu (log collector) in every screen.
     */
    public static boolean DEBUG_LOG = true;

    /**
     * Whether a saved log also dumps the heap.
     */
    public static boolean WRITE_HPROF = false;

    @Override
    public void onCreate() {
        super.onCreate();
        // The service's action names are built from the package name; they must exist before any
        // receiver or filter reads them.
        MediaPlayerService.initializeStaticValues(getPackageName());

        // setBaseApplicationInjector makes this the injector behind @Inject fields in every
        // screen. The inline module's two bindings therefore decide which preference and
        // notification classes the media code receives.
        Injector injector = RoboGuice.setBaseApplicationInjector(this, RoboGuice.DEFAULT_STAGE,
                RoboGuice.newDefaultRoboModule(this), new AtlasModule(), new LogWriterModule(),
                new AbstractModule() {
                    @Override
                    protected void configure() {
                        bind(IMediaPreferences.class).to(MediaPreferences.class);
                        bind(IMediaNotifications.class).to(MediaNotifications.class);
                    }
                });

        ApplicationModuleFactory moduleFactory = injector.getInstance(ApplicationModuleFactory.class);
        moduleFactory.addModule(ApplicationModule.MODULE_ADID_PROVIVER);
        // getModule must follow addModule. The ad-id provider is initialized at once with Config's
        // "store" property, while the testing module below is only added.
        moduleFactory.getModule(ApplicationModule.MODULE_ADID_PROVIVER)
                .initialize(injector.getInstance(Config.class).getProperty("store"));
        moduleFactory.addModule(ApplicationModule.MODULE_TESTING);

        LogFactory.get().i(Application.class, "Modules: " + moduleFactory.listModuleNames());
    }
}
