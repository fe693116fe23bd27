/*
 * Replays stored history as if it were live data: a replay time is set, clients are told to
 * refresh, and their reads of dynamic fields come from the cache's record at that time, while
 * static fields are read from the point itself.
 */
package pellevel.net.provide;

import java.util.Date;
import java.util.Vector;

import pellevel.net.DBPoint;
import pellevel.net.HistoryRecord;
import pellevel.net.OPException;
import pellevel.net.OPNetwork;
import pellevel.net.RdtField;

public class OPHistoryDataProvider extends AbstractOPDataProvider {
	
	private Date replayDate;
	private OPHistoryDataCache historyDataCache = new OPHistoryDataCache();

	public OPHistoryDataProvider() {
	}

	/**
	 * Only names the network resolves are registered, then all pending points are fetched at once.
	 */
	public void addPoints(Vector v) {
		for (int i = 0; i < v.size(); i++) {
			String pn = (String) v.elementAt(i);
			if (OPNetwork.getPointByGlobalName(pn) != null) {
				historyDataCache.addPoint(pn);
			}
		}
		historyDataCache.prepare();
	}

	public void updateClient(Date historyDate) {
		replayDate = new Date(historyDate.getTime());
		for (int i = 0; i < dataClients.size(); i++) {
			OPDataClient dataclient = (OPDataClient) dataClients.elementAt(i);
			dataclient.dataChanged();
		}
	}

	/**
	 * Order matters: the window is set and the cache emptied before prepare, so every point is
	 * refetched for the new range before clients are told to read at d1.
	 */
	public void resetReplayDate(Date d1, Date d2) {
		replayDate = new Date(d1.getTime());
		historyDataCache.setBeginDate(d1.getTime());
		historyDataCache.setEndDate(d2.getTime());
		historyDataCache.clearCache();
		historyDataCache.prepare();
		updateClient(d1);
	}

	public long getCurrentDate() {
		return replayDate.getTime();
	}

	public double getValueFloat(String pointName, String pointField) {
		DBPoint dbPoint = OPNetwork.getPointByGlobalName(pointName);
		return getValueFloat(dbPoint, pointField);
	}

	public double getValueFloat(DBPoint dbPoint, String pointField) {
		if (dbPoint == null) {
			return 0;
		}
		String pointName = dbPoint.getGlobalName();
		double value = 0;
		RdtField rdtfield = dbPoint.getRdtField(pointField);
		if (rdtfield == null) {
			System.out.println("Error: [" + pointName + "] unkowned field ["
					+ pointField + "]");
			return 0;
		}
		// Dynamic fields come from replay history and read as zero when nothing is cached for the
		// point; a field of any other style returns zero.
		if (rdtfield.getStyle() == RdtField.DYNAMIC) {
			HistoryRecord record = historyDataCache.getHistoryRecord(pointName,
					replayDate);
			if (record == null) {
				return 0;
			}
			value = record.getValue();
		} else if (rdtfield.getStyle() == RdtField.STATIC) {
			try {
				value = dbPoint.getValueFloat(pointField);
			} catch (OPException oe) {
				value = 0;
			}
		}
		return value;
	}
}
