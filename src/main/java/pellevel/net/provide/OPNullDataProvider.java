/*
 * Placeholder provider: the time and every float read are zero, so int reads are zero too.
 */
package pellevel.net.provide;

import pellevel.net.DBPoint;

public class OPNullDataProvider extends AbstractOPDataProvider{

	public OPNullDataProvider() {
	}

	public long getCurrentDate() {
		return 0;
	}

	public double getValueFloat(String pointName, String pointField) {
		return 0.0;
	}

	public double getValueFloat(DBPoint dbPoint, String pointField) {
		return 0.0;
	}
	
}
