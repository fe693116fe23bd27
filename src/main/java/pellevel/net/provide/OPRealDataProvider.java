/*
 * Serves live values: a timer task checks every network once a second, reloading them or
 * restarting their refreshers as needed, then notifies all registered clients so they reread
 * current values.
 */
package pellevel.net.provide;

import java.util.Iterator;
import java.util.Timer;
import java.util.TimerTask;

import pellevel.net.DBPoint;
import pellevel.net.OPException;
import pellevel.net.OPNetwork;

public class OPRealDataProvider extends AbstractOPDataProvider {
	Timer timer = new Timer();

	public OPRealDataProvider() {
		super();
		// The first run is immediate, then every 1000 ms on the timer's own thread.
		timer.schedule(new DataRealRefresher(this), 0, 1000);

	}

	public double getValueFloat(final String pointName, final String pointField) {
		return OPNetwork.getValueFloat(pointName, pointField);
	}

	public double getValueFloat(final DBPoint dbPoint, final String pointField) {
		try {
			return dbPoint.getValueFloat(pointField);
		} catch (OPException e) {
			// A failed field read reads as zero.
			return 0;
		}
	}

	public void updateClient() {
		super.updateClient();
	}

	static class DataRealRefresher extends TimerTask {
		final OPRealDataProvider provider;

		DataRealRefresher(final OPRealDataProvider provider) {
			this.provider = provider;
		}

		public void run() {
			Iterator itr = OPNetwork.getALlOPNetwork();
			while (itr.hasNext()) {
				OPNetwork network = (OPNetwork) itr.next();
				// Networks neither loading nor loaded are reloaded; loaded or loading ones only
				// have their refresher started when inactive.
				if (network.isLoading() || network.isLoaded()) {
					if (!network.isActive()) {
						network.startRefresher();
					}
				} else {
					network.reload();
				}
			}
			provider.updateClient();
		}
	}

	public long getCurrentDate() {
		return OPNetwork.getNetwork().getDBServerTime();
	}
}
