/*
 * Guice module that makes every injected LogWritter an instance of LogWriterImpl.
 */
package com.mirabex.tunekast3.utils.smartlog;

import com.google.inject.AbstractModule;

public class LogWriterModule extends AbstractModule {

    @Override
    protected void configure() {
        bind(LogWritter.class).to(LogWriterImpl.class);
    }
}
