/*
 * Prints some fields of one point, then writes a new value for it every second forever, printing
 * each write's result.
 */
package pellevel.net.test;

import java.util.Date;

import pellevel.net.DBPoint;
import pellevel.net.HistoryRecord;
import pellevel.net.OPException;
import pellevel.net.OPNetwork;

public class TestWriteReal {
	public static void main(String[] args) {
        String host="http://localhost/webapp";
        OPNetwork.getNetworkByURL(host);
		DBPoint dbpoint = OPNetwork.getPointByGlobalName("TKT.UNIT8.07TE33");
		// An OPException here is printed, and the write loop still runs.
		try {
			System.out.println("dbpoint.getName()=" + dbpoint.getName());
			System.out.println("dbpoint.getValueInt(SR)=" + dbpoint.getValueInt("SR"));
			System.out.println(" dbpoint.getValueString(ED)"+dbpoint.getValueString("ED"));
			System.out.println(" dbpoint.getRecordType())"+dbpoint.getRecordType());
			System.out.println(" dbpoint.getValue())"+dbpoint.getValue());

		} catch (OPException e) {
			
			e.printStackTrace();
		}
		while (true) {
			Date t1 = new Date(System.currentTimeMillis());
			HistoryRecord hrecord = new HistoryRecord();
			hrecord.setTime(t1);
			// Analog points get a random value in [20, 21).
			if (dbpoint.getRecordType() == DBPoint.AX) {
				float v1 = (float) (Math.random() + 20);
				System.out.println("float v1 = " + v1);
				hrecord.setValue(v1);
				System.out.println("hrecord.getValueFloat()====" + hrecord.getValueFloat());
			} else {
				// Math.random() + 0.5 lies in [0.5, 1.5), so the cast yields status 0 or 1, each
				// about half the time.
				short v2 = (short) (Math.random() + 0.5);
				System.out.println("float v2 = " + v2);
				hrecord.setStatus(v2);
			}
			// The return value of writeData is printed as is.
			System.out.println("XXXXXXXXXXXX="+ OPNetwork.getNetwork().writeData(dbpoint, hrecord));
			try {
				Thread.sleep(1000);
			} catch (InterruptedException ie) {
			}
		}
	}
}
