/*
 * Keeps a singleton registry from module names to class names and to created module instances.
 * addModule maps one of the known names to a class in this package. getModule then resolves a name
 * lazily: it returns a cached instance if there is one, and otherwise loads the class by
 * reflection and creates it with the no-argument constructor. Whenever the name is unregistered,
 * the class is missing or creation fails, getModule falls back to the shared EmptyModule, and it
 * caches whatever it returned. Registration therefore has to happen before the first getModule
 * call for that name.
 */
package com.mirabex.tunekast3.modules;

import android.text.TextUtils;

import com.axhive.logging.LogFactory;
import com.google.inject.Inject;
import com.google.inject.Singleton;

import java.util.HashMap;
import java.util.Map;

/**
 * This class provide functionality for build required modules for current build
 * and initialize it.
 * 
 */
@Singleton
public class ApplicationModuleFactory {
    /**
     * Cache of resolved modules, including EmptyModule fallbacks. Entries are never removed.
     */
    private HashMap<String, ApplicationModule> modules;
    /**
     * Maps a module name to a fully qualified class name. Only the constructor and addModule write
     * to it.
     */
    private HashMap<String, String> moduleClasses;
    /**
     * The single EmptyModule instance shared by every name that cannot be resolved to a real
     * module.
     */
    private ApplicationModule emptyModule;

    /**
     * Create application module factory and add default(empty) module.
     */
    @Inject
    public ApplicationModuleFactory() {
        this.modules = new HashMap<String, ApplicationModule>();
        this.moduleClasses = new HashMap<String, String>();
        this.emptyModule = new EmptyModule();
        this.modules.put(ApplicationModule.MODULE_EMPTY, emptyModule);
        // Class names are built from ApplicationModule's own package, so every module class must
        // live in that same package.
        String packageName = ApplicationModule.class.getPackage().getName();
        this.moduleClasses.put(ApplicationModule.MODULE_EMPTY, packageName + ".EmptyModule");
    }

    /**
     * Use this method for add new module to factory's pool.
     */
    public void addModule(String moduleName) {
        String packageName = ApplicationModule.class.getPackage().getName();
        // Null or empty names are ignored silently, and unknown names are only logged. Adding a
        // name twice simply writes the same class name again.
        if (!TextUtils.isEmpty(moduleName))
            if (ApplicationModule.MODULE_COM_SCORE.equals(moduleName))
                moduleClasses.put(ApplicationModule.MODULE_COM_SCORE, packageName + ".ComScoreModule");
            else if (ApplicationModule.MODULE_URBAN_AIRSHIP.equals(moduleName))
                moduleClasses.put(ApplicationModule.MODULE_URBAN_AIRSHIP, packageName + ".UrbanAirshipModule");
            else if (ApplicationModule.MODULE_OMNITURE.equals(moduleName))
                moduleClasses.put(ApplicationModule.MODULE_OMNITURE, packageName + ".OmnitureModule");
            else if (ApplicationModule.MODULE_TESTING.equals(moduleName))
                moduleClasses.put(ApplicationModule.MODULE_TESTING, packageName + ".TestingModule");
            else if (ApplicationModule.MODULE_PARSE.equals(moduleName))
                moduleClasses.put(ApplicationModule.MODULE_PARSE, packageName + ".ParseModule");
            else if (ApplicationModule.MODULE_NIELSEN.equals(moduleName))
                moduleClasses.put(ApplicationModule.MODULE_NIELSEN, packageName + ".NielsenModule");
            else if (ApplicationModule.MODULE_HOCKEY_APP.equals(moduleName))
                moduleClasses.put(ApplicationModule.MODULE_HOCKEY_APP, packageName + ".HockeyAppModule");
            else if (ApplicationModule.MODULE_ADID_PROVIVER.equals(moduleName))
                moduleClasses.put(ApplicationModule.MODULE_ADID_PROVIVER, packageName + ".AdIdProviderModule");
            else
                LogFactory.get().w(ApplicationModuleFactory.class, "Can`t add module: Unknown name =" + moduleName);
    }

    /**
     * Use this method for remove module from pool
     */
    public void removeModule(String moduleName) {
        // Removes only the class mapping. An instance already cached in modules stays, and
        // getModule keeps returning it.
        if (this.moduleClasses.remove(moduleName) == null)
            LogFactory.get().w(ApplicationModuleFactory.class, "Can`t remove module: " + moduleName + ", module not found.");
    }

    @SuppressWarnings("unchecked")
    private Class<? extends ApplicationModule> getModuleClass(String className) {
        Class<? extends ApplicationModule> module;
        try {
            // The cast is unchecked, so a class that does not extend ApplicationModule gets
            // through here. It then fails when the new instance is assigned in getModule, and that
            // handler catches it.
            module = (Class<? extends ApplicationModule>) Class.forName(className);
        } catch (Exception e) {
            LogFactory.get().w(ApplicationModuleFactory.class, "can`t find class `" + className + "`, use default - EmptyModule");
            // A missing class yields EmptyModule.class. getModule recognizes this and returns the
            // shared empty instance instead of creating a new one.
            module = EmptyModule.class;
        }
        return module;
    }

    /**
     * Get module by name. Unknown or failing modules are replaced by the
     * empty module; the result is cached.
     * 
     */
    public ApplicationModule getModule(String name) {
        // For example, getModule("Nielsen") called before addModule("Nielsen") finds no class name
        // and caches emptyModule under "Nielsen". A later addModule("Nielsen") then changes
        // nothing for that name.
        ApplicationModule module = modules.get(name);
        if (module == null) {
            String className = moduleClasses.get(name);
            if (TextUtils.isEmpty(className))
                module = emptyModule;
            else {
                Class<? extends ApplicationModule> moduleClass = this.getModuleClass(className);
                // Comparing against the empty module's class avoids creating a second EmptyModule
                // instance.
                if (moduleClass != null && !emptyModule.getClass().equals(moduleClass))
                    try {
                        // Needs an accessible no-argument constructor. Catching Throwable also
                        // covers errors raised while the module class loads or initializes, which
                        // fall back to the empty module.
                        module = moduleClass.newInstance();
                    } catch (Throwable error) {
                        LogFactory.get().e(ApplicationModuleFactory.class, "Problems while create new module. Name=" + name + ", class=" + className + ", error: " + error.toString());
                        module = emptyModule;
                    }
                else
                    module = emptyModule;
            }
            if (module == null)
                module = emptyModule;
            // Failed lookups are cached too, so the reflection work runs at most once per name.
            modules.put(name, module);
        }
        return module;
    }

    /**
     * Lists only modules that getModule has already resolved, not names that are merely
     * registered. Each entry is followed by ", ", including the last one.
     */
    public String listModuleNames() {
        StringBuilder result = new StringBuilder();
        result.append("");
        for (Map.Entry<String, ApplicationModule> module : modules.entrySet())
            result.append("{" + module.getKey() + " : " + module.getValue().getClass().getSimpleName() + "}, ");
        return result.toString();
    }
}
