/*
 * Boots one Equinox framework per JVM from the Surefire class path and finds the template core
 * bundle. JUnit work is delegated to a BlockJUnit4ClassRunner on the bundle-defined class, and it
 * runs with the bundle's loader as the thread's context loader.
 */
package com.bea.workshop.common.template.core;

import java.io.File;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.Map;
import java.util.jar.JarFile;
import java.util.jar.Manifest;

import org.eclipse.core.runtime.adaptor.EclipseStarter;
import org.junit.runner.Description;
import org.junit.runner.Runner;
import org.junit.runner.notification.RunNotifier;
import org.junit.runners.BlockJUnit4ClassRunner;
import org.osgi.framework.Bundle;
import org.osgi.framework.BundleContext;

/**
 * Runs a test class inside Equinox: the bundle jars of the test class path, target/classes as
 * the plug-in and target/test-classes as its fragment. The test class is loaded through the
 * plug-in, so it sees what the plug-in sees.
 */
public class EquinoxRunner extends Runner {

    /**
     * Shared by every test class in the JVM, so the framework and its workspace start only once.
     */
    private static Bundle _plugin;

    private final Runner _delegate;
    private final ClassLoader _loader;

    public EquinoxRunner(Class<?> testClass) throws Exception {
        // A class of the same name but defined by the bundle, so its Eclipse imports resolve
        // inside the framework.
        Class<?> inBundle = plugin().loadClass(testClass.getName());
        _delegate = new BlockJUnit4ClassRunner(inBundle);
        _loader = inBundle.getClassLoader();
    }

    private static synchronized Bundle plugin() throws Exception {
        if (_plugin == null) {
            StringBuilder bundles = new StringBuilder();
            for (String entry : System.getProperty("surefire.test.class.path").split(File.pathSeparator)) {
                // Entries ending in classes (target/classes, target/test-classes) skip the
                // manifest read and are always installed. Jars without a Bundle-SymbolicName give
                // null and are skipped, as is org.eclipse.osgi, the framework itself.
                String name = entry.endsWith("classes") ? "" : symbolicName(entry);
                if (name == null || name.equals("org.eclipse.osgi")) {
                    continue;
                }
                // Only these two are marked for start: common at start level 2 and runtime at the
                // default level 4. For example, a runtime jar at /r/rt.jar becomes
                // reference:file:/r/rt.jar@start.
                String start = name.equals("org.eclipse.equinox.common") ? "@2:start"
                        : name.equals("org.eclipse.core.runtime") ? "@start" : "";
                bundles.append(bundles.length() > 0 ? "," : "").append("reference:file:").append(entry).append(start);
            }
            Map<String, String> properties = new HashMap<String, String>();
            properties.put("osgi.bundles", bundles.toString());
            properties.put("osgi.bundles.defaultStartLevel", "4");
            // New temporary areas give each run an empty configuration and an empty workspace.
            properties.put("osgi.configuration.area", Files.createTempDirectory("configuration").toUri().toString());
            properties.put("osgi.instance.area", Files.createTempDirectory("workspace").toUri().toString());
            properties.put("osgi.parentClassloader", "app");
            // JUnit and Hamcrest are delegated to the parent loader, so the bundle-defined test
            // shares Assert and its errors with the runner outside.
            properties.put("org.osgi.framework.bootdelegation", "org.junit,org.junit.*,org.hamcrest,org.hamcrest.*");
            properties.put("eclipse.ignoreApp", "true");
            // lets a test contribute to the registry with a null token
            properties.put("eclipse.registry.nulltoken", "true");
            EclipseStarter.setInitialProperties(properties);
            BundleContext context = EclipseStarter.startup(new String[0], null);
            for (Bundle bundle : context.getBundles()) {
                if ("com.bea.workshop.common.template.core".equals(bundle.getSymbolicName())) {
                    _plugin = bundle;
                }
            }
        }
        return _plugin;
    }

    private static String symbolicName(String jar) throws Exception {
        try (JarFile file = new JarFile(jar)) {
            Manifest manifest = file.getManifest();
            String name = manifest == null ? null : manifest.getMainAttributes().getValue("Bundle-SymbolicName");
            // The header may carry attributes after ';', such as singleton:=true, which are cut
            // off.
            return name == null ? null : name.split(";")[0].trim();
        }
    }

    public Description getDescription() {
        return _delegate.getDescription();
    }

    /**
     * Velocity loads its parts through the context class loader: it must be the plug-in's, as in Eclipse.
     */
    public void run(RunNotifier notifier) {
        Thread thread = Thread.currentThread();
        ClassLoader before = thread.getContextClassLoader();
        thread.setContextClassLoader(_loader);
        try {
            _delegate.run(notifier);
        } finally {
            // Restored even on failure, so the previous loader is back for whatever runs next on
            // the thread.
            thread.setContextClassLoader(before);
        }
    }
}
