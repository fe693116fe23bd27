/*
 * Writes one hour of synthetic samples for a single point to the history server, then requests the
 * sampled history over a wider window and prints each record's time, value and status.
 */
package pellevel.net.test;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Vector;

import pellevel.net.DBPoint;
import pellevel.net.HistoryRecord;
import pellevel.net.OPConnection;
import pellevel.net.OPNetwork;
import pellevel.net.PointHistory;

/**
 * 历史数据服务器客户端测试代码.
 */
public class TestHistory {

	public static void main(String[] argv) {
		SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
		Date begindate;
		Date enddate;
		try {
			begindate = dateFormat.parse("2007-04-20 10:00:00");
			enddate = dateFormat.parse("2007-05-20 19:00:00");
		} catch (ParseException e) {
			System.out.println("ParseException");
			return;
		}

		int step = 60; //单位秒
		float v1 = 0;
		//-----------选择数据库服务器---------------------
		String host = "http://localhost/webapp";

		OPNetwork.getNetworkByURL(host);
		// 对点进行简单验证
		DBPoint dbpoint1 = OPNetwork.getPointByGlobalName("TKT.UNIT8.D306I");
		// 建立待写入历史数据的Point
		PointHistory ph1 = new PointHistory(dbpoint1);
		if (dbpoint1 == null) {
			System.out.println("Point not exist.");
			return;
		}

		// Sixty records one step apart cover one hour: the i-th is begin plus i × 60 s with value
		// 3 × (i + 1), so 3.0 through 180.0.
		for (int i = 0; i < 60; i++) {
			HistoryRecord record = new HistoryRecord();
			record.setTime(new Date(begindate.getTime()
					+ (long) i * step * 1000));
			v1 += 3;
			record.setValue(v1);
			ph1.add(record);
		}

		Vector phlist = new Vector();
		phlist.addElement(ph1);

		int rev = OPNetwork.getNetwork().writeHisData(phlist);
		// A return of -1 signals a failed write; the read below still runs.
		if (rev == -1) {
			System.out.println("Write history error.");
		}

		int interval = 1;

		short req = OPConnection.HIS_VALUE_SAMPLE;
		PointHistory ph = new PointHistory(dbpoint1, begindate, enddate,
				interval, req);

		// The records listed below are read from ph after this request returns.
		OPNetwork.getNetwork().requestPointHistory(ph);

		DBPoint dbpoint = ph.getDBPoint();
		Vector v = ph.getRecords();
		int count = v.size();
		System.out.println("PName: " + dbpoint.getName());
		System.out.println("Number recodes = " + count);
		for (int i = 0; i < count; i++) {
			HistoryRecord record = (HistoryRecord) v.elementAt(i);
			Date t = record.getTime();
			float value = record.getValueFloat();
			short status = record.getStatus();
			System.out.println((i + 1) + "\t" + dateFormat.format(t) + "\t"
					+ value + "\t" + status);
		}

	}
}
