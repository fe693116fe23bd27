/*
 * Checks what connecting through the web config gives: the registered network TKT, its port,
 * loaded database and nodes, static point fields, field templates and server clock. It also runs
 * OPContext in a separate JVM. The class connects once, and the tests share that network through
 * static OPNetwork lookups and StandIn.rtdb. Global names have three dot-separated parts: network,
 * node, then point.
 */
package pellevel.net;

import static org.junit.Assert.*;

import java.io.File;
import java.nio.file.Files;
import java.util.Iterator;
import java.util.Scanner;

import org.junit.BeforeClass;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * Connecting through the server's config, points and their static fields, templates, server time
 * and OPContext.main.
 */
public class OPNetworkTest {

	/**
	 * A fresh folder for each test; the OPContext test uses it as the child JVM's home and working
	 * directory.
	 */
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	private static OPNetwork network;

	@BeforeClass
	public static void connect() throws Exception {
		network = StandIn.connect();
	}

	@Test
	public void connectLoadsTheNetworkOfTheServerConfig() {
		assertTrue(network.isLoaded());
		assertEquals("TKT", network.getName());
		assertEquals(StandIn.RTDB_PORT, network.getPort());
		assertTrue(network.isModifyPublic());
		// The no-argument lookup and the lookup by name both give the object that connect
		// returned.
		assertSame(network, OPNetwork.getNetwork());
		assertSame(network, OPNetwork.getNetwork("TKT"));

		OPRTDB rtdb = StandIn.rtdb();
		assertEquals("3.0", rtdb.getVersion());
		DBNode unit8 = rtdb.getNodeByName("UNIT8");
		assertSame(unit8, rtdb.getNodeByID(unit8.getID()));
		assertSame(unit8, rtdb.getFirstNode());
		assertTrue(unit8.contains("D306I"));
		assertTrue(unit8.lookupPointID("07TE33") > 0);
		assertTrue(rtdb.getPointsSize() >= 2);

		// isLoading, seen from another thread, is true while reload loads, and false after it.
		Thread loader = new Thread() {
			public void run() {
				network.reload();
			}
		};
		loader.start();
		boolean seen = false;
		// Busy-waits while the loader thread lives, so even a short stretch of isLoading being
		// true is caught.
		while (loader.isAlive()) {
			seen |= network.isLoading();
		}
		assertTrue(seen);
		assertFalse(network.isLoading());
		assertTrue(network.isLoaded());
	}

	@Test
	public void registryKeepsNamedNetworksOnly() {
		// A null name gives a new network on each call, and getALlOPNetwork never returns such a
		// network, while it does return TKT.
		OPNetwork gathering = OPNetwork.getNetwork(null);
		assertNotSame(gathering, OPNetwork.getNetwork(null));
		boolean tkt = false;
		for (Iterator itr = OPNetwork.getALlOPNetwork(); itr.hasNext();) {
			Object n = itr.next();
			assertNotSame(gathering, n);
			tkt |= n == network;
		}
		assertTrue(tkt);
	}

	@Test
	public void unreadableConfigGivesNoNetwork() {
		// The web app answers this path with no config file, so getNetworkByURL returns null.
		assertNull(OPNetwork.getNetworkByURL("http://localhost:18280/nothing"));
	}

	@Test
	public void staticFieldsComeFromTheServerRecord() throws OPException {
		// Each of the three parts is resolved in turn; the next test shows a miss in any part
		// gives null.
		DBPoint p = OPNetwork.getPointByGlobalName("TKT.UNIT8.07TE33");
		assertEquals("07TE33", p.getName());
		assertEquals(5, p.getValueInt("SR"));
		assertEquals("Outlet temperature", p.getValueString("ED"));
		// The record type is the DBPoint.AX constant, and getType gives the same template as the
		// string "AX".
		assertEquals(DBPoint.AX, p.getRecordType());
		assertEquals("AX", p.getType());
		assertEquals("TKT.UNIT8.07TE33", p.getGlobalName());
		assertEquals("Outlet temperature", OPNetwork.getValueString("TKT.UNIT8.07TE33", "ED"));
		assertEquals(5.0, OPNetwork.getValueFloat("TKT.UNIT8.07TE33", "SR"), 0);

		OPRTDB rtdb = StandIn.rtdb();
		assertSame(p, rtdb.getPointByID(p.getID()));
		assertEquals("07TE33", rtdb.getPointName(p.getID()));

		// a request that finds no record is made again at the next read
		DBPoint later = new DBPoint(rtdb.getNodeByName("UNIT8"));
		// 99999 matches no record, so getInfo returns -1. Setting the real ID then lets the next
		// read fetch the description.
		later.setID(99999);
		assertEquals(-1, later.getInfo());
		later.setID(p.getID());
		assertEquals("Outlet temperature", later.getValueString("ED"));
	}

	@Test
	public void unknownGlobalNamesGiveNoPoint() {
		assertNull(OPNetwork.getPointByGlobalName("TKT.UNIT8.NOPE"));
		assertNull(OPNetwork.getPointByGlobalName("TKT.NOPE.D306I"));
		assertNull(OPNetwork.getPointByGlobalName("NOPE.UNIT8.D306I"));
		// Two parts are not a point's global name, so no point is returned.
		assertNull(OPNetwork.getPointByGlobalName("TKT.UNIT8"));
		assertNull(OPNetwork.getValueString("TKT.UNIT8.NOPE", "ED"));
	}

	@Test
	public void fieldTemplatesOfTheNetwork() {
		// Templates are found by network and either name or ID. The network TK, a prefix of TKT,
		// finds none, so network names must match in full.
		FieldTemplate ax = OPRTDB.getFieldTemplate(network, "AX");
		assertSame(ax, OPRTDB.getFieldTemplate(network, ax.getID()));
		assertNull(OPRTDB.getFieldTemplate(network, "NOPE"));
		OPNetwork prefix = OPNetwork.getNetwork(null);
		prefix.setName("TK");
		assertNull(OPRTDB.getFieldTemplate(prefix, "AX"));
		assertNull(OPRTDB.getFieldTemplate(prefix, ax.getID()));
		assertEquals(RdtField.DYNAMIC, ax.getRdtField("AV").getStyle());
		assertEquals(RdtField.VARCHAR, ax.getRdtField("ED").getType());

		// The key is the network name, a hyphen and a template ID. With only AX in the key, the
		// coalition and the intersection both hold exactly AX's field names.
		String key = "TKT-" + ax.getID();
		assertEquals(ax.getAllFieldMap().keySet(), OPRTDB.getCoalitionHiberarchy(key).getAllFieldMap().keySet());
		assertEquals(ax.getAllFieldMap().keySet(), OPRTDB.getIntersectionHiberarchy(key).getAllFieldMap().keySet());
	}

	@Test
	public void serverTimeIsTheServersClock() {
		// The server clock must be within 3 seconds of this JVM's clock.
		assertEquals(System.currentTimeMillis(), network.getDBServerTime(), 3000);
	}

	@Test
	public void opContextMainPrintsAndWritesTheConfig() throws Exception {
		File dir = tmp.newFolder();
		new File(dir, "config").mkdir();
		// The child reads this copied net.xml from its home; its classpath is only target/classes.
		Files.copy(new File("stubs/webapp/config/net.xml").toPath(), new File(dir, "config/net.xml").toPath());
		Process p = new ProcessBuilder(new String[] { System.getProperty("java.home") + "/bin/java",
				"-Duser.home=" + dir, "-cp", new File("target/classes").getAbsolutePath(),
				"pellevel.net.OPContext" }).directory(dir).start();
		// The \A delimiter makes next read the whole output, up to end of stream when the child
		// exits.
		String printed = new Scanner(p.getInputStream()).useDelimiter("\\A").next();
		assertEquals(0, p.waitFor());
		assertTrue(printed, printed.contains("name : TKT"));
		// The child writes xuser1.xml into its home. Port 8200 shows it came from the copied file,
		// not from the HTTP config, whose port the server rewrites to its own RTDB port.
		String written = new String(Files.readAllBytes(new File(dir, "xuser1.xml").toPath()));
		assertTrue(written, written.contains("port=\"8200\""));
	}
}
