/*
 * Holds a list of point names and, for each, one PointHistory over a shared begin–end window, so
 * replay code can look up a value at any instant. Points are registered with addPoint or
 * addPoints, prepare builds and requests histories for registered points not yet cached, and
 * getHistoryRecord searches a cached history for a time. Changing the window has no effect on
 * cached entries, so callers change the dates, clear the cache, then call prepare again, as
 * OPHistoryDataProvider.resetReplayDate does.
 */
package pellevel.net.provide;

import java.util.Date;
import java.util.Hashtable;
import java.util.Vector;

import pellevel.net.DBPoint;
import pellevel.net.HistoryRecord;
import pellevel.net.OPConnection;
import pellevel.net.OPNetwork;
import pellevel.net.PointHistory;

/**
 * 历史数据缓冲.
 */
public class OPHistoryDataCache {

	/**
	 * 一小时的毫秒数.
	 */
	private static final long A_HOUR = 3600 * 1000;

	private Date beginDate;

	private Date endDate;

	private Vector pointList = new Vector();

	/**
	 * Maps point name to its PointHistory; a name is absent if prepare has not run since it was
	 * added or if the point could not be resolved.
	 */
	private Hashtable historyCache = new Hashtable();

	public OPHistoryDataCache() {
		// The default window runs from 48 hours before construction to 24 hours before it.
		beginDate = new Date(System.currentTimeMillis() - 2L * 24 * 3600 * 1000);
		endDate = new Date(System.currentTimeMillis() - 1L * 24 * 3600 * 1000);
	}

	public long getBeginDate() {
		return beginDate.getTime();
	}

	public long getEndDate() {
		return endDate.getTime();
	}

	/**
	 * Takes a new date; history already cached keeps its old window until clearCache and
	 * prepare run.
	 */
	public void setBeginDate(long time) {
		beginDate = new Date(time);
	}

	public void setEndDate(long time) {
		endDate = new Date(time);
	}

	public void addPoint(final String pname) {
		// Duplicates are skipped, so each name is requested at most once per prepare.
		if (!pointList.contains(pname))
			pointList.add(pname);
	}

	public void addPoints(final Vector points) {
		if (points == null)
			return;
		for (int i = 0; i < points.size(); i++) {
			String pname = (String) points.elementAt(i);
			if (!pointList.contains(pname))
				pointList.add(pname);
		}
	}

	public void clearCache() {
		historyCache.clear();
	}

	public void prepare() {
		int interval = 1;
		short req = OPConnection.HIS_VALUE_SAMPLE;
		System.out.println("Data prepare t1: " + new Date(System.currentTimeMillis()));
		System.out.println("OPHisDataCache prepare BeginDate: " + beginDate + " endDate: " + endDate);
		PointHistory ph;
		Vector phList = new Vector();
		for (int i = 0; i < pointList.size(); i++) {
			String pname = (String) pointList.elementAt(i);
			// Already cached points are not requested again; only clearCache forces a refetch.
			if (historyCache.containsKey(pname))
				continue;
			DBPoint dbpoint = OPNetwork.getPointByGlobalName(pname);
			// Names the network does not resolve get no entry, so a later prepare tries them
			// again.
			if (dbpoint != null) {
				ph = new PointHistory(dbpoint, beginDate, endDate, interval, req);
				phList.addElement(ph);
				// The cached object is the same one passed to requestPointHistory below, not a
				// copy.
				historyCache.put(pname, ph);
			}
		}
		OPNetwork.requestPointHistory(phList, 0);
		System.out.println("Data prepare t2: " + new Date(System.currentTimeMillis()));
	}

	public HistoryRecord getHistoryRecord(String pname, Date t) {
		PointHistory ph = (PointHistory) historyCache.get(pname);
		if (ph == null) {
			return null;
		}
		if (endDate.equals(t)) {
			System.out.println("getHistoryRecord");
		}
		Vector hisrecords = ph.getRecords();
		int count = hisrecords.size();
		if (count == 0)
			return null;
		// Records must be in ascending time order: the first record at or after t decides the
		// result.
		for (int i = 0; i < count; i++) {
			DBPoint dbpoint = ph.getDBPoint();
			HistoryRecord hisrecord = (HistoryRecord) hisrecords.elementAt(i);
			Date t1 = hisrecord.getTime();
			if (t1.getTime() == t.getTime()) {
				return hisrecord;
			}
			if (t1.getTime() > t.getTime()) {
				// A time before the first record yields the first record unchanged.
				if (i == 0) {
					return hisrecord;
				}
				HistoryRecord lastrecord = (HistoryRecord) hisrecords.elementAt(i - 1);
				Date t2 = lastrecord.getTime();
				// Analog points are interpolated: with records 3.0 at 10:00:00 and 6.0 at
				// 10:01:00, t of 10:00:30 gives 3 + 3 × 30000 / 60000 = 4.5, keeping the earlier
				// record's status.
				if (dbpoint.getRecordType() == DBPoint.AX) {
					// 模拟量: 在前后两个记录之间线性插值
					float v1 = lastrecord.getValueFloat();
					float v2 = hisrecord.getValueFloat();
					float v = v1 + (v2 - v1) * (t.getTime() - t2.getTime())
							/ (t1.getTime() - t2.getTime());
					HistoryRecord newrecord = new HistoryRecord(DBPoint.AX);
					newrecord.setTime(t);
					newrecord.setValue(v);
					newrecord.setStatus(lastrecord.getStatus());
					return newrecord;
				}
				// Other point types hold the earlier record's value until the next record.
				return lastrecord;
			}
		}
		// Reached only when t lies after every record.
		return null;
	}
}
