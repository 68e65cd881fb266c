package com.dorrolia.rosette.osgi;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.osgi.framework.Bundle;
import org.osgi.framework.BundleContext;
import org.osgi.framework.Constants;
import org.osgi.framework.launch.Framework;
import org.osgi.framework.launch.FrameworkFactory;
import org.osgi.util.tracker.ServiceTracker;

import java.io.File;
import java.lang.reflect.InvocationTargetException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.ServiceLoader;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertThrows;

/**
 * The built bundle (target/toolkit.jar, so this runs after package) in Felix with Declarative
 * Services: the Bus component is registered, keeps the licence text in the bundle's data area and
 * reads it back when it starts again. The Bus only stores the text; no licence check is passed.
 */
class BusIT {

    @Test
    void busKeepsTheLicenceTextInTheDataArea(@TempDir Path cache) throws Exception {
        // slf4j comes from the class path, as a host supplies it
        Framework framework = ServiceLoader.load(FrameworkFactory.class).iterator().next().newFramework(Map.of(
                Constants.FRAMEWORK_STORAGE, cache.toString(),
                Constants.FRAMEWORK_SYSTEMPACKAGES_EXTRA, "org.slf4j;version=2.0.16"));
        framework.start();
        try {
            BundleContext context = framework.getBundleContext();
            List<Bundle> bundles = new ArrayList<>();
            for (String jar : System.getProperty("java.class.path").split(File.pathSeparator)) {
                if (new File(jar).getName().matches("org\\.(osgi\\.util\\.(function|promise)|osgi\\.service\\.component|apache\\.felix\\.scr)-[0-9.]+\\.jar")) {
                    bundles.add(context.installBundle(new File(jar).toURI().toString()));
                }
            }
            Bundle toolkit = context.installBundle(Path.of("target/toolkit.jar").toUri().toString());
            bundles.add(toolkit);
            for (Bundle bundle : bundles) {
                bundle.start();
            }
            // the test's own Bus class is not the bundle's, so the service is reached by name
            ServiceTracker<Object, Object> buses = new ServiceTracker<>(context, Bus.class.getName(), null);
            buses.open(true);

            Object bus = buses.waitForService(10_000);
            assertNotNull(bus, "no Bus service");
            assertEquals("No license is available.",
                    assertThrows(InvocationTargetException.class, () -> call(bus, "getLicense")).getCause().getMessage());
            assertEquals(true, call(bus, "setLicense", "<license>text</license>"));
            assertEquals("<license>text</license>", call(bus, "getLicense"));
            assertEquals("<license>text</license>",
                    Files.readString(toolkit.getBundleContext().getDataFile("rlp-license.xml").toPath()));

            toolkit.stop();
            toolkit.start();
            assertEquals("<license>text</license>", call(buses.waitForService(10_000), "getLicense"));
        } finally {
            framework.stop();
            framework.waitForStop(10_000);
        }
    }

    private static Object call(Object bus, String method, String... args) throws Exception {
        Class<?>[] types = new Class<?>[args.length];
        Arrays.fill(types, String.class);
        return bus.getClass().getMethod(method, types).invoke(bus, (Object[]) args);
    }
}
