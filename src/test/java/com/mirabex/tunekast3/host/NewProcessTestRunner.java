/*
 * A Robolectric test runner that gives each test method a sandbox, and so a class loader, of its
 * own. The constructor swaps Robolectric's sandbox builder for ProcessSandboxBuilder, and
 * createClassLoaderConfig makes every test's configuration distinct. Robolectric's SandboxManager
 * therefore never finds a sandbox to reuse and calls ProcessSandboxBuilder.build for each test.
 * That builder always installs a ProcessClassLoader, which gives every sandbox a private copy of
 * each native library it loads, because one library file cannot be bound to two loaders.
 */
package com.mirabex.tunekast3.host;

import org.junit.runners.model.FrameworkMethod;
import org.junit.runners.model.InitializationError;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.ResourcesMode;
import org.robolectric.annotation.SQLiteMode;
import org.robolectric.internal.AndroidSandbox;
import org.robolectric.internal.SandboxManager;
import org.robolectric.internal.bytecode.ClassInstrumentor;
import org.robolectric.internal.bytecode.InstrumentationConfiguration;
import org.robolectric.internal.bytecode.ShadowProviders;
import org.robolectric.pluginapi.Sdk;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;

import javax.inject.Inject;

/**
 * Runs each test in a sandbox (class loader) of its own, so each starts the app as a new process
 * would: the app's static state (the foreground flag, the running instance...) is not the
 * previous test's. Robolectric otherwise shares one sandbox among the tests of a configuration.
 */
public class NewProcessTestRunner extends RobolectricTestRunner {

    /**
     * Only the SandboxBuilder binding differs from Robolectric's default injector, so every
     * sandbox this runner asks for goes through ProcessSandboxBuilder.
     */
    public NewProcessTestRunner(Class<?> testClass) throws InitializationError {
        super(testClass, defaultInjector().bind(SandboxManager.SandboxBuilder.class, ProcessSandboxBuilder.class).build());
    }

    /**
     * The added name uses the declaring class and the method name, as in
     * "com.example.FooTest$process$bar", so two tests share a sandbox only if they share both.
     */
    @Override
    protected InstrumentationConfiguration createClassLoaderConfig(FrameworkMethod method) {
        // The sandboxes are kept by their configuration: a name no class has, one per test, tells
        // them apart without changing what is loaded.
        return new InstrumentationConfiguration.Builder(super.createClassLoaderConfig(method))
                .doNotAcquireClass(method.getDeclaringClass().getName() + "$process$" + method.getName())
                .build();
    }

    /** Builds Robolectric's sandboxes with a ProcessClassLoader. */
    public static class ProcessSandboxBuilder implements SandboxManager.SandboxBuilder {
        /**
         * The three fields are filled by Robolectric's injector and are passed to every
         * AndroidSandbox this builder makes.
         */
        private final AndroidSandbox.TestEnvironmentSpec testEnvironmentSpec;
        private final ClassInstrumentor classInstrumentor;
        private final ShadowProviders shadowProviders;

        @Inject
        public ProcessSandboxBuilder(AndroidSandbox.TestEnvironmentSpec testEnvironmentSpec, ClassInstrumentor classInstrumentor,
                                     ShadowProviders shadowProviders) {
            this.testEnvironmentSpec = testEnvironmentSpec;
            this.classInstrumentor = classInstrumentor;
            this.shadowProviders = shadowProviders;
        }

        /**
         * Each call makes a new ProcessClassLoader, so no two sandboxes share a loader or a
         * library copy.
         */
        @Override
        public AndroidSandbox build(InstrumentationConfiguration config, Sdk runtimeSdk, Sdk compileSdk,
                                    ResourcesMode.Mode resourcesMode, SQLiteMode.Mode sqliteMode) {
            return new AndroidSandbox(runtimeSdk, compileSdk, resourcesMode, testEnvironmentSpec,
                    new ProcessClassLoader(config, runtimeSdk, classInstrumentor), shadowProviders, sqliteMode);
        }
    }

    /**
     * A sandbox's class loader that maps the app's native libraries (java.library.path) from a
     * copy of its own, as each process maps them: Java lets only one class loader load a library file.
     */
    public static class ProcessClassLoader extends AndroidSandbox.SdkSandboxClassLoader {

        public ProcessClassLoader(InstrumentationConfiguration config, Sdk runtimeSdk, ClassInstrumentor classInstrumentor) {
            super(config, runtimeSdk, classInstrumentor);
        }

        /**
         * The JVM asks this when code defined by this loader calls System.loadLibrary; returning
         * null leaves the search to the JVM's own paths.
         */
        @Override
        protected String findLibrary(String libname) {
            // Entries are tried in path order, and the first directory holding the platform's file
            // name wins; on Linux, "foo" maps to "libfoo.so".
            for (String dir : System.getProperty("java.library.path").split(File.pathSeparator)) {
                File library = new File(dir, System.mapLibraryName(libname));
                if (library.isFile()) {
                    try {
                        // The suffix is the platform's library name for an empty name, "lib.so" on
                        // Linux, so the copy keeps the extension the loader expects.
                        File copy = File.createTempFile(libname, System.mapLibraryName(""));
                        // Copies last until the JVM exits, not until the sandbox ends, so each
                        // test that loads a library leaves one behind until then.
                        copy.deleteOnExit();
                        // createTempFile has already made an empty file at this path, so the copy
                        // must be allowed to replace it.
                        Files.copy(library.toPath(), copy.toPath(), StandardCopyOption.REPLACE_EXISTING);
                        return copy.getAbsolutePath();
                    } catch (IOException e) {
                        // loadLibrary's callers expect UnsatisfiedLinkError for a library that
                        // cannot be provided, so the I/O failure is reported in that form.
                        throw new UnsatisfiedLinkError("can't copy " + library + ": " + e);
                    }
                }
            }
            return null;
        }
    }
}
