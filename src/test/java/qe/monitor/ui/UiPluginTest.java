/*
 * Boots an OSGi framework found through ServiceLoader with a debug options file, installs the
 * runtime jars from target/plugins and the compiled UI bundle, then starts them all. Through
 * reflection on the class loaded by that bundle, it checks that UiPlugin's default instance
 * belongs to the bundle, holds each option in its fields, and is cleared once the bundle stops.
 */
package qe.monitor.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.ServiceLoader;

import org.junit.Test;
import org.osgi.framework.Bundle;
import org.osgi.framework.BundleContext;
import org.osgi.framework.Constants;
import org.osgi.framework.launch.Framework;
import org.osgi.framework.launch.FrameworkFactory;

public class UiPluginTest {

	@Test
	public void startsInEquinoxWithItsDebugOptionsAndStops() throws Exception {
		Path options = Files.createTempFile("ui", ".options");
		// osgi.debug names this file, so the plugin reads its switch and its three option strings
		// from these lines.
		Files.writeString(options, "qe.monitor.ui/generatePerformanceStatistics=true\n"
				+ "qe.monitor.ui/option/buildReference=R2.0.1|200601011200\n"
				+ "qe.monitor.ui/option/buildCurrent=B10\nqe.monitor.ui/option/database=net://localhost:1527\n");
		Map<String, String> configuration = new HashMap<>();
		configuration.put("osgi.debug", options.toString());
		configuration.put(Constants.FRAMEWORK_STORAGE, Files.createTempDirectory("equinox").toString());
		// Uses the first FrameworkFactory on the classpath, with storage in a fresh temp
		// directory.
		Framework framework = ServiceLoader.load(FrameworkFactory.class).iterator().next().newFramework(configuration);
		framework.start();
		try {
			BundleContext context = framework.getBundleContext();
			List<Bundle> bundles = new ArrayList<>();
			// The Eclipse runtime, without the framework itself and the console
			for (File jar : new File("target/plugins").listFiles()) {
				if (!jar.getName().matches("org\\.eclipse\\.osgi\\.jar|.*(gogo|console).*")) {
					bundles.add(context.installBundle(jar.toURI().toString()));
				}
			}
			// reference: installs the class directory in place, so the bundle runs the freshly
			// compiled classes.
			Bundle ui = context.installBundle("reference:" + new File("target/classes").toURI());
			bundles.add(ui);
			// Bundles start only after all are installed, so each can resolve against the others
			// whatever the order.
			for (Bundle bundle : bundles) {
				bundle.start();
			}
			assertEquals(Bundle.ACTIVE, ui.getState());
			// Loaded through the bundle, so the class is the one the framework activated.
			Class<?> uiPlugin = ui.loadClass("qe.monitor.ui.UiPlugin");
			Object plugin = uiPlugin.getMethod("getDefault").invoke(null);
			assertSame(ui, uiPlugin.getMethod("getBundle").invoke(plugin));
			assertEquals(true, field(plugin, "generate"));
			assertEquals("R2.0.1|200601011200", field(plugin, "referenceBuild"));
			assertEquals("B10", field(plugin, "currentBuild"));
			assertEquals("net://localhost:1527", field(plugin, "databaseURL"));

			ui.stop();
			assertNull(uiPlugin.getMethod("getDefault").invoke(null));
		} finally {
			framework.stop();
			framework.waitForStop(10000);
		}
	}

	/**
	 * getDeclaredField finds fields of the plugin's own class, private ones too, but not inherited
	 * ones.
	 */
	private static Object field(Object plugin, String name) throws Exception {
		Field field = plugin.getClass().getDeclaredField(name);
		field.setAccessible(true);
		return field.get(plugin);
	}
}
