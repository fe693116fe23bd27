/*
 * JUnit tests that write one sample a minute for a point and read the history back through
 * requestPointHistory. They check time order, values and status, and that the time window of each
 * request selects its samples. connect runs once for the class and keeps the network that
 * StandIn.connect returns for every request.
 */
package pellevel.net;

import static org.junit.Assert.*;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Vector;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * History writes and reads, as TestHistory uses them.
 */
public class HistoryTest {

	private static OPNetwork network;

	private static Date begin;

	@BeforeClass
	public static void connect() throws Exception {
		network = StandIn.connect();
		// A fixed start, so every run writes the same minutes.
		begin = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").parse("2007-04-20 10:00:00");
	}

	private static Date minute(int i) {
		// 60000L keeps the product in long: minute(43200) is 2592000000 ms, past int range.
		return new Date(begin.getTime() + i * 60000L);
	}

	/**
	 * Writes 60 samples, 3 to 180, one a minute from begin, as TestHistory does.
	 */
	private static int write60(DBPoint point) {
		PointHistory ph = new PointHistory(point);
		for (int i = 0; i < 60; i++) {
			HistoryRecord record = new HistoryRecord();
			record.setTime(minute(i));
			// Sample i holds 3 * (i + 1): 3 at minute 0 up to 180 at minute 59.
			record.setValue(3f * (i + 1));
			ph.add(record);
		}
		Vector list = new Vector();
		list.add(ph);
		// One PointHistory in the list, so the point's 60 records go in one request.
		return network.writeHisData(list);
	}

	private static PointHistory read(String name, Date from, Date to) {
		PointHistory ph = new PointHistory(OPNetwork.getPointByGlobalName(name), from, to, 1,
				OPConnection.HIS_VALUE_SAMPLE);
		assertEquals(0, network.requestPointHistory(ph));
		return ph;
	}

	@Test
	public void writtenHistoryReadsBackInTimeOrder() throws Exception {
		DBPoint d306 = OPNetwork.getPointByGlobalName("TKT.UNIT8.D306I");
		Date end = minute(60 * 24 * 30);
		// A second write of the same minutes must still read back as exactly 60 samples.
		for (int run = 0; run < 2; run++) {
			assertEquals(0, write60(d306));
			Vector records = read("TKT.UNIT8.D306I", begin, end).getRecords();
			assertEquals(60, records.size());
			for (int i = 0; i < 60; i++) {
				HistoryRecord record = (HistoryRecord) records.get(i);
				assertEquals(minute(i), record.getTime());
				assertEquals(3f * (i + 1), record.getValueFloat(), 0);
				assertEquals(3.0 * (i + 1), record.getValue(), 0);
				assertEquals(0, record.getStatus());
			}
			// Field AV of the first record gives the same 3 as getValueFloat.
			assertEquals(3f, ((HistoryRecord) records.get(0)).getValueFloat("AV"), 0);
		}
	}

	@Test
	public void windowsSelectTheirSamples() throws Exception {
		assertEquals(0, write60(OPNetwork.getPointByGlobalName("TKT.UNIT8.D306I")));
		Vector phList = new Vector();
		// Minutes 10 to 19 inclusive give 10 samples, the last holding 3 * 20 = 60.
		phList.add(new PointHistory(OPNetwork.getPointByGlobalName("TKT.UNIT8.D306I"), minute(10), minute(19), 1,
				OPConnection.HIS_VALUE_SAMPLE));
		// This test writes no history for 07TE33 and expects an empty result for it.
		phList.add(new PointHistory(OPNetwork.getPointByGlobalName("TKT.UNIT8.07TE33"), begin, minute(59), 1,
				OPConnection.HIS_VALUE_SAMPLE));
		assertEquals(0, OPNetwork.requestPointHistory(phList, 0));

		Vector part = ((PointHistory) phList.get(0)).getRecords();
		assertEquals(10, part.size());
		assertEquals(minute(10), ((HistoryRecord) part.get(0)).getTime());
		assertEquals(60f, ((HistoryRecord) part.get(9)).getValueFloat(), 0);
		assertEquals(0, ((PointHistory) phList.get(1)).getRecords().size());
	}
}
