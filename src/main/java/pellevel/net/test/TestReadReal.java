/*
 * Polls the server once a second without end, printing its time and the current id, name and value
 * of one point, or a not-found message.
 */
package pellevel.net.test;

import java.util.Date;

import pellevel.net.DBPoint;
import pellevel.net.OPNetwork;

public class TestReadReal {
    public static void main(String[] args) {
        String host="http://localhost/webapp";
        OPNetwork network=OPNetwork.getNetworkByURL(host,true);
        boolean b=true;
        // b is never cleared, so only stopping the process ends the loop.
        while (b) {
	        Date date=new Date(network.getDBServerTime());
	        System.out.println("now time:"+date);	        
		    DBPoint dbPoint=OPNetwork.getPointByGlobalName("TKT.UNIT8.D306I");
		    if (dbPoint == null)
		    	System.out.println("TKT.UNIT8.D306I not found");
		    else
		    	System.out.println(dbPoint.getID()+" >\t< "+dbPoint.getName()+" >\t\t< "+dbPoint.getValue());
		    try {
				Thread.sleep(1000);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}		    
        }
	}
}
