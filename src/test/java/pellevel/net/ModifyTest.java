/*
 * Exercises adding, updating and deleting nodes and points through OPRTDB and DBNode on the server
 * that StandIn starts, both one object at a time and in Vectors. Each test reconnects and looks up
 * UNIT8 first. Return codes are 0 on success and an OPConnection error constant otherwise. A
 * failed object also gets that error code as its ID. Reloading the network and reading through a
 * new StandIn.rtdb checks that a change reached the server, not only the local cache.
 */
package pellevel.net;

import static org.junit.Assert.*;

import java.util.Vector;

import org.junit.Before;
import org.junit.Test;

/**
 * Node and point management against the stand-in.
 */
public class ModifyTest {

	private OPNetwork network;

	private OPRTDB rtdb;

	private DBNode unit8;

	/**
	 * Runs before every test, so rtdb and unit8 come from the network as it stands after the
	 * previous test's reloads.
	 */
	@Before
	public void connect() throws Exception {
		network = StandIn.connect();
		rtdb = StandIn.rtdb();
		unit8 = rtdb.getNodeByName("UNIT8");
	}

	/**
	 * Builds a node in memory only; nothing reaches the server until add, update or delete is
	 * called with it. ED is the field that getDesc reads back, as the second test shows.
	 */
	private DBNode node(String name, String desc) throws OPException {
		DBNode node = new DBNode(rtdb);
		node.setName(name);
		node.putValue("ED", desc);
		return node;
	}

	/**
	 * The point's parent is given by ND, so passing an ID with no node, such as 99999 below, makes
	 * add report DBE_PARENT. SR starts at 2; it is later changed and read back as an int.
	 */
	private DBPoint point(String name, int nodeID) throws OPException {
		DBPoint point = new DBPoint(unit8);
		point.setName(name);
		point.putValue("ND", String.valueOf(nodeID));
		point.putValue("RT", "0");
		point.putValue("SR", "2");
		return point;
	}

	@Test
	public void nodeIsAddedUpdatedAndDeleted() throws OPException {
		DBNode node = node("N1", "first");
		// With true, the node is sent to the server, comes back with a positive ID, and the same
		// object is then found by name in this OPRTDB.
		assertEquals(0, rtdb.add(node, true));
		assertTrue(node.getID() > 0);
		assertSame(node, rtdb.getNodeByName("N1"));

		// Update matches by name: a separate DBNode called N1 changes what getNodeByName returns.
		assertEquals(0, rtdb.update(node("N1", "second")));
		assertEquals("second", rtdb.getNodeByName("N1").getDesc());
		network.reload();
		assertEquals("second", StandIn.rtdb().getNodeByName("N1").getDesc());

		// rtdb is fetched again after the reload, so the delete works on the reloaded objects.
		rtdb = StandIn.rtdb();
		assertEquals(0, rtdb.delete(rtdb.getNodeByName("N1")));
		assertNull(rtdb.getNodeByName("N1"));
		network.reload();
		assertNull(StandIn.rtdb().getNodeByName("N1"));
	}

	@Test
	public void nodesInAVector() throws OPException {
		DBNode n2 = node("N2", "two");
		DBNode taken = node("UNIT8", "taken");
		Vector v = new Vector();
		v.add(n2);
		v.add(taken);
		// A Vector add returns 0 even when an element fails; the failure shows only as that
		// element's ID, here DBE_DUPLICATE for UNIT8, a name that already exists.
		assertEquals(0, rtdb.add(v));
		assertTrue(n2.getID() > 0);
		assertEquals(OPConnection.DBE_DUPLICATE, taken.getID());

		DBNode unknown = node("N2X", "none");
		v.clear();
		v.add(node("N2", "changed"));
		v.add(unknown);
		assertEquals(0, rtdb.update(v));
		assertEquals(OPConnection.DBE_NEXIST, unknown.getID());
		// The update gives the new N2 object in the Vector the server's ID, which is n2's.
		assertEquals(n2.getID(), ((DBNode) v.get(0)).getID());
		assertEquals("changed", rtdb.getNodeByName("N2").getDesc());

		v.clear();
		v.add(n2);
		assertEquals(0, rtdb.delete(v));
		assertNull(rtdb.getNodeByName("N2"));
	}

	@Test
	public void nodeUnknownToTheServer() throws OPException {
		DBNode node = node("N3", "local only");
		// With false the node stays local, so the server never knew N3. Update and delete both
		// give DBE_NEXIST, and update also stores that code as the node's ID.
		assertEquals(0, rtdb.add(node, false));
		assertEquals(OPConnection.DBE_NEXIST, rtdb.update(node));
		assertEquals(OPConnection.DBE_NEXIST, node.getID());
		assertEquals(OPConnection.DBE_NEXIST, rtdb.delete(node));
		assertNull(rtdb.getNodeByName("N3"));
	}

	@Test
	public void pointIsAddedUpdatedAndDeleted() throws OPException {
		DBPoint p = point("P1", unit8.getID());
		p.putValue("ED", "new point");
		assertEquals(0, unit8.add(p, true));
		assertTrue(p.getID() > 0);

		p.putValue("SR", "7");
		assertEquals(0, unit8.update(p));
		// loadPointID fetches unit8's point IDs again, so lookupPointID finds P1 by the ID the
		// server gave it.
		assertEquals(0, unit8.loadPointID());
		assertEquals(p.getID(), unit8.lookupPointID("P1"));

		DBNode n4 = node("N4", "second node");
		assertEquals(0, rtdb.add(n4, true));
		// Whichever node comes first in the map, a node already loaded does not stop the rest.
		String[] names = { "N4", "UNIT8" };
		// Each pass loads one node's points before loadPoints of the whole database; every node's
		// own loadPoints must still return 1 afterwards.
		for (int k = 0; k < names.length; k++) {
			network.reload();
			StandIn.rtdb().getNodeByName(names[k]).getPoints();
			StandIn.rtdb().loadPoints();
			for (int m = 0; m < names.length; m++) {
				assertEquals(1, StandIn.rtdb().getNodeByName(names[m]).loadPoints());
			}
		}
		assertEquals(0, rtdb.delete(n4));
		DBNode fresh = StandIn.rtdb().getNodeByName("UNIT8");
		DBPoint loaded = null;
		// Keeps the last point named P1. If the server lost it, loaded stays null and the next
		// line fails with a NullPointerException.
		for (int i = 0; i < fresh.getPoints().size(); i++) {
			DBPoint each = (DBPoint) fresh.getPoints().get(i);
			if (each.getName().equals("P1")) {
				loaded = each;
			}
		}
		// SR reads 7, the value sent by update, not the 2 set by point(), so the update reached
		// the server.
		assertEquals(7, loaded.getValueInt("SR"));
		assertEquals("new point", loaded.getDesc());
		assertEquals(1, fresh.loadPoints());

		// After the delete, reloading the IDs must drop P1 from unit8.
		assertEquals(0, unit8.delete(p));
		assertEquals(0, unit8.loadPointID());
		assertFalse(unit8.contains("P1"));
	}

	@Test
	public void pointErrorsComeBackWithTheirCodes() throws OPException {
		assertEquals(OPConnection.DBE_EXIST, unit8.add(point("07TE33", unit8.getID()), true));
		assertEquals(OPConnection.DBE_PARENT, unit8.add(point("P9", 99999), true));

		DBPoint unknown = point("P8", unit8.getID());
		assertEquals(0, unit8.add(unknown, false));
		assertEquals(OPConnection.DBE_NEXIST, unit8.update(unknown));
		assertEquals(OPConnection.DBE_NEXIST, unknown.getID());
	}

	@Test
	public void pointsInAVector() throws OPException {
		DBPoint p2 = point("P2", unit8.getID());
		DBPoint p3 = point("P3", unit8.getID());
		DBPoint orphan = point("P4", 99999);
		Vector v = new Vector();
		v.add(p2);
		v.add(p3);
		v.add(orphan);
		assertEquals(0, unit8.add(v));
		assertTrue(p2.getID() > 0 && p3.getID() > p2.getID());
		assertEquals(OPConnection.DBE_PARENT, orphan.getID());

		DBPoint notCached = point("P5", unit8.getID());
		v.clear();
		v.add(p2);
		v.add(notCached);
		assertEquals(0, unit8.update(v));
		assertEquals(OPConnection.DBE_NEXIST, notCached.getID());

		v.clear();
		v.add(p2);
		v.add(p3);
		assertEquals(0, unit8.delete(v));
		assertEquals(0, unit8.loadPointID());
		assertFalse(unit8.contains("P2") || unit8.contains("P3"));
	}
}
