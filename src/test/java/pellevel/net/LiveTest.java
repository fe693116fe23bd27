/*
 * JUnit tests for live values. With the refresher started by getNetworkByURL(..., true), values
 * written through writeData must reach the points by polling, and a point with no value must not
 * stop the poll. Writes to an unknown ID must be refused. The last tests check the scan list's
 * empty case and what a failed poll does to it.
 */
package pellevel.net;

import static org.junit.Assert.*;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.util.Date;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Live values: the refresher and live writes, as TestReadReal and
 * TestWriteReal use them.
 */
public class LiveTest {

	private static OPNetwork network;

	@BeforeClass
	public static void connect() throws Exception {
		StandIn.connect();
		// refresh set to true starts the OPRequester that fills the points' live values.
		network = OPNetwork.getNetworkByURL(StandIn.URL, true);
	}

	private static int write(DBPoint point, float value) {
		HistoryRecord record = new HistoryRecord();
		record.setTime(new Date());
		record.setValue(value);
		return network.writeData(point, record);
	}

	private static void waitForValue(DBPoint point, double value) throws InterruptedException {
		// Retries up to 50 times at 100 ms, about five seconds, before the final assert.
		for (int i = 0; i < 50 && point.getValue() != value; i++) {
			Thread.sleep(100);
		}
		assertEquals(value, point.getValue(), 0);
	}

	@Test
	public void refresherFollowsWrittenValues() throws Exception {
		assertTrue(network.isActive());
		DBPoint te33 = OPNetwork.getPointByGlobalName("TKT.UNIT8.07TE33");
		// ED is a static field of the loaded point.
		assertEquals("Outlet temperature", te33.getValueString("ED"));
		assertEquals(0, write(te33, 20.5f));
		waitForValue(te33, 20.5);
		assertEquals(0, write(te33, 20.75f));
		waitForValue(te33, 20.75);
		// AV carries the live value.
		assertEquals(20.75, te33.getValueFloat("AV"), 0);

		// a stopped requester starts polling again
		OPNetwork spare = OPNetwork.getNetwork(null);
		spare.setIP("localhost");
		spare.setPort(StandIn.RTDB_PORT);
		spare.setTimeout(5);
		// spare is unregistered, so this requester is separate from the one the network polls
		// with.
		OPRequester requester = new OPRequester(spare);
		requester.stopUpdates();
		// join waits for the stopped thread to end before polling is started again.
		requester.join();
		requester.startUpdates();
		assertTrue(spare.isActive());
	}

	@Test
	public void pointWithoutValueDoesNotStopThePoll() throws Exception {
		DBNode unit8 = StandIn.rtdb().getNodeByName("UNIT8");
		DBPoint fresh = new DBPoint(unit8);
		fresh.setName("LIVE1");
		fresh.putValue("ND", String.valueOf(unit8.getID()));
		assertEquals(0, unit8.add(fresh, true));
		DBPoint d306 = OPNetwork.getPointByGlobalName("TKT.UNIT8.D306I");

		// LIVE1 gets no written value in this test.
		assertEquals(0.0, fresh.getValue(), 0);
		assertEquals(0, write(d306, 7.5f));
		waitForValue(d306, 7.5);
		assertTrue(network.isActive());
		// fresh stays 0 while d306 updates, so the valueless point did not stop the rest.
		assertEquals(0.0, fresh.getValue(), 0);
	}

	@Test
	public void writeToAnUnknownPointIsRefused() throws Exception {
		DBNode unit8 = StandIn.rtdb().getNodeByName("UNIT8");
		DBPoint unknown = new DBPoint(unit8);
		// ID 99999 is expected to be unknown to the server.
		unknown.setID(99999);
		unknown.setHasInfo(true);
		assertEquals(OPConnection.DBE_NEXIST, write(unknown, 1f));
	}

	@Test
	public void emptyScanListSendsNothing() {
		ByteArrayOutputStream buf = new ByteArrayOutputStream();
		// An unregistered network has an empty scan list, so buildRequest writes no bytes.
		assertEquals(0, OPNetwork.getNetwork(null).buildRequest(new DataOutputStream(buf)));
		assertEquals(0, buf.size());
	}

	@Test
	public void failedPollEmptiesTheScanListUntilTheNextRead() {
		DBPoint d306 = OPNetwork.getPointByGlobalName("TKT.UNIT8.D306I");
		// Reading the value is what puts the point on scan here.
		d306.getValue();
		assertTrue(d306.onScan);
		// An empty stream fails in readHead, and receiveData then takes every point off scan.
		assertEquals(-1, network.receiveData(new DataInputStream(new ByteArrayInputStream(new byte[0]))));
		assertFalse(d306.onScan);
		d306.getValue();
		assertTrue(d306.onScan);
	}
}
