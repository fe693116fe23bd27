/*
 * JUnit tests for a network's settings. They check that modify accepts only public or private, how
 * the refresh flag is read, and that copied attribute maps stay independent. A further test checks
 * that a network saved to the config under user.home is registered again when OPNetwork is loaded
 * afresh.
 */
package pellevel.net;

import static org.junit.Assert.*;

import java.io.File;
import java.net.URL;
import java.net.URLClassLoader;
import java.util.Iterator;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * Connection settings and the saved config.
 */
public class ConnectionTest {

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	@Test
	public void modifyTakesOnlyPublicOrPrivate() {
		// An unregistered instance, so these tests leave the shared registry untouched.
		OPNetwork connection = OPNetwork.getNetwork(null);
		assertTrue(connection.isModifyPrivate());
		try {
			// The rejected value must leave the default private in place.
			connection.setModify("other");
			fail("other is not a modify value");
		} catch (IllegalArgumentException e) {
		}
		assertEquals("private", connection.getModify());
		connection.setModify("public");
		assertTrue(connection.isModifyPublic());
		connection.setModify("private");
		assertTrue(connection.isModifyPrivate());
	}

	@Test
	public void refreshIgnoresCaseAndCopiesStandApart() {
		OPNetwork connection = OPNetwork.getNetwork(null);
		connection.putValue("refresh", "TRUE");
		assertTrue(connection.isRefresh());
		// Only a case-insensitive "true" counts; "yes" reads as false.
		connection.putValue("refresh", "yes");
		assertFalse(connection.isRefresh());

		OPNetwork copy = OPNetwork.getNetwork(null);
		// The alias set on the copy must not show on the original, so the two maps are separate.
		copy.copyAttributeMap(connection.getAttributeMap());
		copy.setAlias("copy");
		assertNull(connection.getAlias());
		assertEquals("yes", copy.getValue("refresh"));
	}

	@Test
	public void savedNetworksAreRegisteredInANewProcess() throws Exception {
		String home = System.getProperty("user.home");
		File dir = tmp.newFolder();
		// Pointing user.home at a temporary folder keeps the saved config out of the real one; the
		// finally block restores it.
		System.setProperty("user.home", dir.getPath());
		try {
			OPNetwork saved = OPNetwork.getNetwork("SAVED");
			saved.setIP("localhost");
			saved.setPort(8201);
			OPConfig.saveDatabase();
			assertTrue(new File(dir, ".pellevel/openPlant/config/net.xml").isFile());

			// a new class loader runs OPNetwork's set-up again, as a new process does
			ClassLoader loader = new URLClassLoader(new URL[] { new File("target/classes").toURI().toURL() }, null);
			Class network = loader.loadClass("pellevel.net.OPNetwork");
			Iterator itr = (Iterator) network.getMethod("getALlOPNetwork", new Class[0]).invoke(null, new Object[0]);
			String found = null;
			while (itr.hasNext()) {
				Object n = itr.next();
				if ("SAVED".equals(network.getMethod("getName", new Class[0]).invoke(n, new Object[0]))) {
					found = (String) network.getMethod("getValue", new Class[] { String.class }).invoke(n, new Object[] { "port" });
				}
			}
			// The port comes back as the string stored in the attribute map.
			assertEquals("8201", found);
		} finally {
			System.setProperty("user.home", home);
		}
	}
}
