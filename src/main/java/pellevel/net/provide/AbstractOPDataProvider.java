package pellevel.net.provide;

import java.util.Vector;

import pellevel.net.DBPoint;
import pellevel.net.OPNetwork;

/**
 * Base for providers: it keeps the client list and derives the string and int reads, while
 * subclasses supply getCurrentDate and both float reads.
 */
public abstract class AbstractOPDataProvider implements OPDataProvider{

	 Vector dataClients = new Vector(); // The clients to be notified

	 /**
	  * AbstractOPDataProvider constructor.
	  */
	 public AbstractOPDataProvider()
	 {
		 super();
	 }
	 
	 /**
	  * Adds a DataClient.
	  * @param dataClient A class that implements the DataClient interface.
	  */
	 public void addOPDataClient(OPDataClient dataClient)
	 {
		 dataClients.add(dataClient);
	 }
	 
	 /**
	  * Removes a DataClient from the list of DataClients to be notified.
	  * @param dataClient A DataClient to be removed
	  */
	 public void removeOPDataClient(OPDataClient dataClient)
	 {
		 // Removes only the first match, so a client added twice stays registered once.
		 dataClients.removeElement(dataClient);
	 }
	 
	 /**
	  * Notifies all registered DataClients.
	  */
	 protected void updateClient()
	 {
		 // Clients are called in registration order on the caller's thread, and a client added
		 // twice is notified twice.
		 for (int i=0;i < dataClients.size();i++)
		 {
			 OPDataClient dataclient = (OPDataClient) dataClients.elementAt(i);
			 dataclient.dataChanged();
		 }
	 }
	 
	 public String getValueString(final String pointName,final String pointField) {
		 return OPNetwork.getValueString(pointName,pointField);
	 }

	 public int getValueInt(final String pointName,final String pointField){
		 // The cast truncates toward zero, so 2.9 gives 2 and -2.9 gives -2.
		 return (int)getValueFloat(pointName, pointField);
	 }
	 
	 public int getValueInt(final DBPoint dbPoint,final String pointField){
		 return (int)getValueFloat(dbPoint, pointField);
	 }
}
