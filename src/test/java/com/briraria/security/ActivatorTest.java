/*
 * Starts an OSGi framework found through ServiceLoader, with its storage in a temporary folder. It
 * installs the runtime bundles taken from the test class path, then installs the compiled classes
 * as a bundle and checks that the bundle starts and reaches ACTIVE.
 */
package com.briraria.security;

import static org.junit.Assert.assertEquals;

import java.io.File;
import java.util.Map;
import java.util.ServiceLoader;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.osgi.framework.Bundle;
import org.osgi.framework.BundleContext;
import org.osgi.framework.Constants;
import org.osgi.framework.launch.Framework;
import org.osgi.framework.launch.FrameworkFactory;

public class ActivatorTest {
	@Rule
	public TemporaryFolder storage = new TemporaryFolder();

	@Test
	public void bundleStartsInEquinox() throws Exception {
		Framework framework = ServiceLoader.load(FrameworkFactory.class).iterator().next()
				.newFramework(Map.of(Constants.FRAMEWORK_STORAGE, storage.getRoot().getPath()));
		framework.start();
		try {
			BundleContext context = framework.getBundleContext();
			// org.eclipse.core.runtime, the bundles it requires and commons-logging; Equinox
			// itself is the running framework.
			for (String entry : System.getProperty("java.class.path").split(File.pathSeparator)) {
				// The pattern uses forward slashes, so it matches class path entries written in
				// that form; any other jar on the class path is left out.
				if (entry.matches(".*/(org/eclipse/platform|org/osgi|commons-logging)/.*\\.jar")
						&& !entry.contains("/org.eclipse.osgi/")) {
					context.installBundle(new File(entry).toURI().toString());
				}
			}
			// The reference: prefix makes the framework use target/classes where it lies instead
			// of copying it into storage, so the bundle is exactly what the last build produced.
			Bundle bundle = context.installBundle("reference:" + new File("target/classes").toURI());
			bundle.start();
			assertEquals(Bundle.ACTIVE, bundle.getState());
		} finally {
			// Stopping in finally shuts the framework down even when the assertion fails, and
			// waitForStop limits the wait to ten seconds.
			framework.stop();
			framework.waitForStop(10000);
		}
	}
}
