package com.mirabex.tunekast3.modules;

/**
 * This module use when we need to switch off module. Empty module have empty
 * logic, that same as in {@code ApplicationModule} class.
 * 
 */
@Module
public class EmptyModule extends ApplicationModule {

    @Override
    public String getName() {
        return MODULE_EMPTY;
    }
}
