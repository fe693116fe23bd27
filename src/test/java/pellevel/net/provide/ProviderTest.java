/*
 * Tests the live provider, which tells its clients on a timer and serves current point values, and
 * the history provider, which replays stored samples at a chosen time. Data is first written to
 * the server through the network, then a provider is built and queried. The timer of every live
 * provider is cancelled in finally, so it does not keep running into later tests.
 */
package pellevel.net.provide;

import static org.junit.Assert.*;

import java.util.Date;
import java.util.Vector;

import org.junit.BeforeClass;
import org.junit.Test;

import pellevel.net.DBPoint;
import pellevel.net.HistoryRecord;
import pellevel.net.OPNetwork;
import pellevel.net.PointHistory;
import pellevel.net.StandIn;

/**
 * The live and history data providers.
 */
public class ProviderTest {

	private static OPNetwork network;

	/**
	 * Counts dataChanged calls so tests can tell how often a provider told its clients.
	 */
	static class Counter implements OPDataClient {
		int count;

		public void dataChanged() {
			count++;
		}
	}

	private static HistoryRecord record(long time, float value) {
		HistoryRecord record = new HistoryRecord();
		record.setTime(new Date(time));
		record.setValue(value);
		return record;
	}

	/**
	 * Polls up to 100 times at 50 ms, about 5 seconds, then asserts, so a timeout fails the test
	 * with the current state.
	 */
	private static void waitFor(OPNetwork network, boolean active) throws InterruptedException {
		for (int i = 0; i < 100 && network.isActive() != active; i++) {
			Thread.sleep(50);
		}
		assertEquals(active, network.isActive());
	}

	@BeforeClass
	public static void connect() throws Exception {
		network = StandIn.connect();
	}

	@Test
	public void realProviderTellsClientsEachSecondWithLiveValues() throws Exception {
		DBPoint d306 = OPNetwork.getPointByGlobalName("TKT.UNIT8.D306I");
		// writeData returns 0 on success; 42.5 is read back as a float and as the int 42, not 43.
		assertEquals(0, network.writeData(d306, record(System.currentTimeMillis(), 42.5f)));
		OPRealDataProvider provider = new OPRealDataProvider();
		Counter client = new Counter();
		provider.addOPDataClient(client);
		try {
			d306.getValue();
			// Waits up to 5 seconds for at least two notifications and for the written value to
			// appear.
			for (int i = 0; i < 50 && (client.count < 2 || d306.getValue() != 42.5); i++) {
				Thread.sleep(100);
			}
			assertTrue(client.count >= 2);
			assertEquals(42.5, provider.getValueFloat("TKT.UNIT8.D306I", "AV"), 0);
			assertEquals(42, provider.getValueInt(d306, "AV"));
			assertEquals(System.currentTimeMillis(), provider.getCurrentDate(), 3000);
		} finally {
			provider.timer.cancel();
		}
	}

	@Test
	public void realProviderLoadsNetworksAndRestartsTheirRefresher() throws Exception {
		// A second server on other ports; SPARE is pointed at it by hand before the provider is
		// built.
		Process server = StandIn.start(18300, 18380);
		OPNetwork spare = OPNetwork.getNetwork("SPARE");
		spare.setIP("localhost");
		spare.setPort(18300);
		spare.setTimeout(5);
		OPRealDataProvider provider = new OPRealDataProvider();
		try {
			waitFor(spare, true);
			assertTrue(spare.isLoaded());
			OPNetwork.getPointByGlobalName("SPARE.UNIT8.D306I").getValue();

			server.destroy();
			server.waitFor();
			// With the server gone, SPARE must become inactive; after a restart it must become
			// active again and still be active half a second later.
			waitFor(spare, false);

			server = StandIn.start(18300, 18380);
			waitFor(spare, true);
			Thread.sleep(500);
			assertTrue(spare.isActive());
		} finally {
			provider.timer.cancel();
			server.destroy();
		}
	}

	@Test
	public void historyProviderReplaysAndInterpolates() throws Exception {
		DBPoint te33 = OPNetwork.getPointByGlobalName("TKT.UNIT8.07TE33");
		long t0 = 1262340000000L;
		PointHistory ph = new PointHistory(te33);
		ph.add(record(t0, 10f));
		ph.add(record(t0 + 60000, 20f));
		Vector list = new Vector();
		list.add(ph);
		assertEquals(0, network.writeHisData(list));

		OPHistoryDataProvider provider = new OPHistoryDataProvider();
		Counter client = new Counter();
		provider.addOPDataClient(client);
		Vector names = new Vector();
		names.add("TKT.UNIT8.07TE33");
		names.add("TKT.UNIT8.NOPE");
		provider.addPoints(names);
		// Setting the replay window tells clients once and moves the current date to its start,
		// where the first sample gives 10.
		provider.resetReplayDate(new Date(t0), new Date(t0 + 3600000));
		assertEquals(1, client.count);
		assertEquals(t0, provider.getCurrentDate());
		assertEquals(10.0, provider.getValueFloat("TKT.UNIT8.07TE33", "AV"), 0);

		// 15 s is a quarter of the 60 s between samples, so AV = 10 + 0.25 × (20 − 10) = 12.5.
		provider.updateClient(new Date(t0 + 15000));
		assertEquals(2, client.count);
		assertEquals(12.5, provider.getValueFloat("TKT.UNIT8.07TE33", "AV"), 0.0001);
		provider.updateClient(new Date(t0 + 60000));
		assertEquals(20.0, provider.getValueFloat("TKT.UNIT8.07TE33", "AV"), 0);
		// Past the last sample AV reads 0, while SR, a static field, still reads 5; a name with no
		// point also gives 0.
		provider.updateClient(new Date(t0 + 120000));
		assertEquals(0.0, provider.getValueFloat("TKT.UNIT8.07TE33", "AV"), 0);
		assertEquals(5.0, provider.getValueFloat("TKT.UNIT8.07TE33", "SR"), 0);
		assertEquals(0.0, provider.getValueFloat("TKT.UNIT8.NOPE", "AV"), 0);
	}
}
