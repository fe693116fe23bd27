/*
 * Contract for data providers: clients register for change callbacks and read point fields by name
 * or point object as text, double or int, alongside the provider's current time.
 */
package pellevel.net.provide;

import pellevel.net.DBPoint;

public interface OPDataProvider {
	public void addOPDataClient(final OPDataClient dataClient);
	public void removeOPDataClient(final OPDataClient dataClient);
	public long getCurrentDate();
	public String getValueString(final String pointName,final String pointField);
	public double getValueFloat(final String pointname,final String pointField);
	public double getValueFloat(final DBPoint dbPoint,final String pointField);
	public int getValueInt(final String pointName,final String pointField);
	public int getValueInt(final DBPoint dbPoint,final String pointField);
}
