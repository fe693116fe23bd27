package pellevel.net;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Map;
import java.util.Vector;

import pellevel.net.util.ReadHandle;

/**
 * A openPlant Instance of a OPNetwork
 * Holds DBInfo for a given Node Object
 * Also holds a list of DBPoint's.
 */
public class DBNode extends AbstractDBObject {

	/**
	 * Owning database; the constructor reads the network from it, so it must not be null.
	 */
	private OPRTDB parent;

	/**A list of pointNames[Key] and pointID[Value] pair*/
	private Hashtable pidList = new Hashtable();

	/**A list of pointNames[Key] and DBPoint[Value] pair*/
	private Hashtable pointList = new Hashtable();

	/**
	 * Set only when loadPoints completes without error, so a failed load is retried on the next
	 * call.
	 */
	private boolean pointsLoaded = false;

	/**Creates a DBNode based on the defulat Node field template settings
     *
	 * @param oprtdb open plant real time database
	 */
	public DBNode(OPRTDB oprtdb) {
		// A null template name selects the default "Node" field template.
		this(oprtdb, null);
	}

	/**
     * Creates a DBNode based on a user defined field template name
	 * @param oprtdb A OPRTDB
	 * @param fieldTemplateName name of the customized field template
	 *				<code>null</code> if none
	 */
	public DBNode(OPRTDB oprtdb, String fieldTemplateName)
	{
		parent = oprtdb;
		opNetwork = parent.getOPNetwork();
		if (fieldTemplateName != null)
			setFieldTemplate(OPRTDB.getFieldTemplate(opNetwork,
                                                     fieldTemplateName));
		else
			setFieldTemplate(getDefaultFieldTemplate(opNetwork));
	}

	/**
     * Get the default field template for DBNode ("Node")
	 * @param opNetwork opNetwork
	 * @return DBNode field template
	 */
	public static FieldTemplate getDefaultFieldTemplate(OPNetwork opNetwork)
	{
		return OPRTDB.getFieldTemplate(opNetwork, "Node");
	}

	/**
     * Get parent OPRTDB
     * @return parent open plant real time database
     */
	public OPRTDB getOPRTDB() { return parent; }

	/**
     * Get DBPoint by point name from DBNode
	 * @param pointName point name
	 * @return DBPoint object
	 */
	public DBPoint getPointByName(String pointName) {

		// Only names already in pidList (filled by loadPointID) can be resolved here; unknown
		// names give null.
		if (!this.contains(pointName))
			return null;
		DBPoint point = (DBPoint) pointList.get(pointName);
		// A point is built on first request from its cached ID and added with isNew false, so no
		// server request is made.
		if (point == null) {
			point = new DBPoint(this);
			int pid = this.lookupPointID(pointName);
			point.setID(pid);
			point.setName(pointName);
			add(point, false);
		}

		return point;

	}

	/**
     * Get DBPoint by point ID from DBNode
	 * @param pid point ID
	 * @return DBPoint object
	 */
	public DBPoint getPointByID(int pid) {

		// Unknown IDs give null, and no point is created.
		String pName = this.getPointName(pid);

		return (pName == null) ? null : this.getPointByName(pName);

	}

	/**
     * Get point name by point ID
	 * @param pid point ID
	 * @return point name, null if not found
	 */
	public String getPointName(int pid) {

		// Linear scan over all entries. If two names carry the same ID, whichever the Hashtable
		// yields first is returned.
		Iterator itr = pidList.entrySet().iterator();
		while (itr.hasNext()) {
			Map.Entry entry = (Map.Entry) itr.next();
			Integer id = (Integer) entry.getValue();
			if (id.intValue() == pid) {
				return (String) entry.getKey();
			} //ends if
		} //ends while

		return null;
	}

	/**
     * Check whether a point name is defined in DBNode
	 * @param pname point name
	 * @return true if defined
	 */
	public boolean contains(String pname) { return pidList.containsKey(pname); }

	/**
     * Get point ID by point name
	 * @param pname point name
	 * @return point ID, -1 if not found
	 */
	public int lookupPointID(String pname) {

		// Linear scan by name. A null or unknown name returns -1.
		Iterator itr = pidList.entrySet().iterator();
		while (itr.hasNext()) {
			Map.Entry entry = (Map.Entry) itr.next();
			String pName = (String) entry.getKey();
			if (pName.equals(pname))
				return ((Integer) entry.getValue()).intValue();
		} //ends while

		return -1;
	}

	/**
     * Get the number of points defined in DBNode
	 * @return numer of points
	 */
	public int getPointsSize() { return pidList.size(); }

	/**
     * Get the ID filed of Node object
	 * @return node ID
	 */
	public int getPointID() {
		// Under version "1" the ID field is not read and 0 is returned.
		if( OPRTDB.VERSION.equals(OPRTDB.V1)) {
			return 0;
		}
		int id;
		try {
			String value = getValueString("ID");
			id = Integer.parseInt(value);
		} catch (OPException e) {
			e.printStackTrace();
			id = 0;
		}
		return id;
	}

	/**
     * Get Node Global name(OPNetworkName.NodeName)
	 * @return Node global name
	 */
	public String getGlobalName() {
		// For network "Plant" and node "N1" this gives "Plant.N1".
		return opNetwork.getName() + "." + this.getName();
	}

	/**
     * Give a Data Stream read DB Info for this Node
	 * @param in DataInputStream
	 * @return 0 if successful, -1 on read error, -2 if the field data could not be read
	 */
	public int readInfo(DataInputStream in) {
		try {

			byte templateID = in.readByte();
            // A negative template ID is rejected before any template lookup; the rest of the
            // record is left unread.
            if (templateID < 0)
                return -1;
			setFieldTemplate(OPRTDB.getFieldTemplate(opNetwork,templateID));

			int rev = super.readInfo(in, 0);
			if (rev != 0)
				return -2;
		} catch (IOException ioe) {
			System.out.println("Read node info error!");
			return -1;

		}
		return 0;
	}

	/**
     * Give a Data Stream write DB Info for this Node
	 * @param out DataOutputStream
	 * @return Data output directly using out
	 */
	public int write(DataOutputStream out) {
		return super.writeInfo(out);
	}
    /**
     * Update this DBNode data by given DBNode object
     * @param dbNode DBNode object
     */
    public void update(DBNode dbNode) {
		this.staticFixedFieldValue = dbNode.staticFixedFieldValue;
		this.staticVarFieldValue = dbNode.staticVarFieldValue;

    }

	/**
     * Add a point to DBNode
	 * @param dbpoint added DBPoint object
	 * @param isNew is the DBPoint newly created
	 * @return 0 success, otherwise error code
	 */
	public int add(DBPoint dbpoint, boolean isNew) {
        // A duplicate name returns -1 before any server request is made.
        OPNetwork.logger.entering(this.getClass().getName(), "add(DBPoint dbpoint, boolean isNew)");
		if (pointList.containsKey(dbpoint.getName()))
			return -1;
		if (isNew) {
			Vector v = new Vector();
            v.add(dbpoint);
			// The server reply is read back into dbpoint, so its ID afterwards holds either the
			// new ID or a negative error code.
			int rc = modifyPoint(v, OPConnection.REQUEST_INSERT);
			if (rc != 0)
				return rc;
            // A negative ID is returned as the error, and the point is not cached.
            if (dbpoint.getID() < 0) {
                return dbpoint.getID();
            }
            dbpoint.setHasInfo(true);
		} //ends if

		pointList.put(dbpoint.getName(), dbpoint);
        OPNetwork.logger.exiting(this.getClass().getName(), "add(DBPoint dbpoint, boolean isNew)");
		return 0;
	}

	/**
     * Delete a point of DBNode
	 * @param dbpoint DBPoint object to be deleted
	 * @return 0 success, -1 point does not exist, otherwise error code
	 */
	public int delete(DBPoint dbpoint) {

		DBPoint point1 = (DBPoint) pointList.get(dbpoint.getName());
		if (point1 == null)
			return -1;
		Vector v = new Vector();
		v.add(dbpoint);
		// Sends REQUEST_DELETE; the point leaves the local list only after the server call returns 0.
		int rc = modifyPoint(v, OPConnection.REQUEST_DELETE);
		if (rc != 0)
			return rc;
        // A negative ID after the reply is returned as the result, yet the point is still removed
        // locally.
        if (dbpoint.getID() < 0) {
            rc = dbpoint.getID();
        }
		pointList.remove(dbpoint.getName());
		return rc;

	}

	/**
     * Update a point in DBNode
	 * @param dbpoint DBPoint object to be updated
	 * @return 0 success, otherwise error code
	 */
	public int update(DBPoint dbpoint) {
		if (!pointList.containsKey(dbpoint.getName()))
			return -1;
		Vector v = new Vector();
		v.add(dbpoint);
		int rc = modifyPoint(v, OPConnection.REQUEST_UPDATE);
		if (rc != 0)
			return rc;
		// Only a positive ID is cached; a negative ID is the server's error code and is returned.
		if (dbpoint.getID() > 0) {
            dbpoint.setHasInfo(true);
			pointList.put(dbpoint.getName(), dbpoint);
		} else if (dbpoint.getID() < 0) {
			return dbpoint.getID();
		}
		return 0;
	}

	/**
     * Add points to DBNode
	 * @param v Vector of DBPoint objects to be added
	 * @return 0 success, other value fail. Error code will be set to dbpoint.
	 */
	public int add(Vector v) {
		Vector tmpV = new Vector();
		DBPoint dbpoint;
		int i;
		for (i = 0; i < v.size(); i++) {
			dbpoint = (DBPoint) v.elementAt(i);
			// Names already cached are marked DBE_DUPLICATE and left out of the request; callers read
			// per-point results from the IDs.
			if (pointList.containsKey(dbpoint.getName()))
				dbpoint.setID(OPConnection.DBE_DUPLICATE);
			else {
				tmpV.add(dbpoint);
			}
		}
		// When nothing is left to send, 0 is returned without connecting.
		if (tmpV.size() == 0)
			return 0;
		int rc = modifyPoint(tmpV, OPConnection.REQUEST_INSERT);
		if (rc != 0)
			return rc;
		for (i = 0; i < tmpV.size(); i++) {
			dbpoint = (DBPoint) tmpV.elementAt(i);
			// Points whose reply ID is not positive stay uncached, but the overall result is still
			// 0.
			if (dbpoint.getID() > 0) {
                dbpoint.setHasInfo(true);
                pointList.put(dbpoint.getName(), dbpoint);
			}
		}
		return 0;
	}

	/**
     * Delete points from DBNode
	 * @param v Vector of DBPoint objects to be deleted
	 * @return 0 success, other value fail. Error code set to dbpoint
	 */
	public int delete(Vector v) {
		Vector tmpV = new Vector();
		DBPoint dbpoint;
		int i;
		for (i = 0; i < v.size(); i++) {
			dbpoint = (DBPoint) v.elementAt(i);
			// Names not cached are marked DBE_NEXIST and left out of the request.
			if (!pointList.containsKey(dbpoint.getName()))
				dbpoint.setID(OPConnection.DBE_NEXIST);
			else {
				tmpV.add(dbpoint);
			}
		}
		if (tmpV.size() == 0)
			return 0;
		int rc = modifyPoint(tmpV, OPConnection.REQUEST_DELETE);
		if (rc != 0)
			return rc;
		for (i = 0; i < tmpV.size(); i++) {
			dbpoint = (DBPoint) tmpV.elementAt(i);
			// Every point that was sent is removed, whatever ID the server returned.
			pointList.remove(dbpoint.getName());
		}
		return 0;
	}

	/**
     * Update points in DBNode
	 * @param v Vector of DBPoint objects to be updated
	 * @return 0 success, other value fail. Error code set to dbpoint
	 */
	public int update(Vector v) {
		Vector tmpV = new Vector();
		DBPoint dbpoint;
		int i;
		for (i = 0; i < v.size(); i++) {
			dbpoint = (DBPoint) v.elementAt(i);
			if (!pointList.containsKey(dbpoint.getName()))
				dbpoint.setID(OPConnection.DBE_NEXIST);
			else {
				tmpV.add(dbpoint);
			}
		}
		if (tmpV.size() == 0)
			return 0;
		int rc = modifyPoint(tmpV, OPConnection.REQUEST_UPDATE);
		if (rc != 0)
			return rc;

		for (i = 0; i < tmpV.size(); i++) {
			dbpoint = (DBPoint) tmpV.elementAt(i);
			if (dbpoint.getID() > 0) {
                dbpoint.setHasInfo(true);
				pointList.put(dbpoint.getName(), dbpoint);
			}
		}
		return 0;
	}

	/**
     * Get a DBPoint list defined in this DBNode
	 * @return an array of DBPoint objects
	 */
	public Vector getPoints() {
		// A failed load is not reported here; whatever pointList holds at that point is returned.
		if (!pointsLoaded)
			this.loadPoints();

		Vector v = new Vector();
		String key;
		DBPoint dbpoint;
		// A new Vector is built on each call, in Hashtable order.
		Enumeration enu = pointList.keys();
		while (enu.hasMoreElements()) {
			key = (String) enu.nextElement();
			dbpoint = (DBPoint) pointList.get(key);
			v.add(dbpoint);
		}
		return v;
	}

	/**
     * Handle GET_POINT_ID_LIST operation via socket connection
	 * @return 0 success, other value if fail
	 */
	public int loadPointID() {
		Socket dataSocket = null;
		DataOutputStream out = null;
		DataInputStream in = null;
		InetAddress inetaddr = opNetwork.getInetAddress();
		if (inetaddr == null)
			return -1;

		/*Setup Socket connection*/
		try {
			dataSocket = new Socket();
			dataSocket.connect(
				new InetSocketAddress(inetaddr, opNetwork.getPort())
				, opNetwork.getTimeout() * 1000);
			out = new DataOutputStream(dataSocket.getOutputStream());
			in = new DataInputStream(dataSocket.getInputStream());
		} catch (IOException ex) {
			System.err.println("ERROR: Can't connect to DB Server!");
			dataSocket = null;
			out = null;
			in = null;
			return -1;
		}

		// Cleared only after the connection succeeds, so a connect failure keeps the old map. A
		// failure while reading leaves it partly filled.
		pidList.clear();
		try {

			/*Output Socket header*/
			out.writeInt(OPConnection.SOCKET_FLAG);
			out.writeInt(OPConnection.REQUEST_SELECT);
			out.writeInt(OPConnection.URL_NODE_SUB_OBJECT_ID);
			out.writeInt(0); //reserved
			out.writeInt(1); //nnode: There is only one node on the list
			out.writeInt(this.getID());
			out.writeInt(OPConnection.SOCKET_FLAG);

			if (in.readInt() != OPConnection.SOCKET_FLAG) {
				System.out.println("DBNode load points ID: "
					+ "recieve data error!");
				return -1;
			}

			// This reply word is read and not used.
			in.readInt();
			int npoints = in.readInt();
			for (int i = 0; i < npoints; i++) {
				String pname;
				int pid = in.readInt();
				// A name follows each ID in the stream only when this node's ID is positive, and
				// only then is the pair stored.
				if (this.getID() > 0) {
					pname = ReadHandle.readCString(in);
					pidList.put(pname, new Integer(pid));
				}
			}
			//done
			if (in.readInt() != OPConnection.SOCKET_FLAG) {
				System.out.println("DBNode load point: "
					+ "recieve data error!");
				return -1;
			}

		} catch (IOException ex) {
			System.err.println("DBNode: Load points error!");
			return -1;
		} finally {
			// in, out and dataSocket are all non-null here, because a failed connect returned
			// earlier.
			try {
				in.close();
				out.close();
				dataSocket.close();
			} catch (IOException ex1) {
				ex1.printStackTrace();
				dataSocket = null;
				out = null;
				in = null;
			}
		}

		return 0;
	}

	/**
     * overloaded version of loadPointID() that uses an already open
     * connection instead of creating a new socket
	 * @param in DataInputStream
	 * @param out DataOutputStream
	 * @return 0 success, other value if fail
	 */
	int loadPointID(DataInputStream in, DataOutputStream out) {
		// Uses the caller's streams and never closes them; the caller owns the connection.
		pidList.clear();
		try {

			/*Output Socket header*/
			out.writeInt(OPConnection.SOCKET_FLAG);
			out.writeInt(OPConnection.REQUEST_SELECT);
			out.writeInt(OPConnection.URL_NODE_SUB_OBJECT_ID);
			out.writeInt(0); //reserved
			out.writeInt(1); //nnode: There is only one node on the list
			out.writeInt(this.getID());
			out.writeInt(OPConnection.SOCKET_FLAG);

			if (in.readInt() != OPConnection.SOCKET_FLAG) {
				System.out.println("DBNode load points ID: "
					+ "recieve data error!");
				return -1;
			}

			in.readInt();
			int npoints = in.readInt();
			for (int i = 0; i < npoints; i++) {
				String pname;
				int pid = in.readInt();
				if (this.getID() > 0) {
					pname = ReadHandle.readCString(in);
					pidList.put(pname, new Integer(pid));
				}
			}
			//done
			if (in.readInt() != OPConnection.SOCKET_FLAG) {
				System.out.println("DBNode load point: "
					+ "recieve data error!");
				return -1;
			}

		} catch (IOException ex) {
			System.err.println("DBNode: Load points error!");
			in = null;
			out = null;
			return -1;
		}

		return 0;
	}

	/**
     * Handle LOAD_NODE_POINTS operation via socket connection
	 * @return 0 success, 1 already loaded, otherwise error
	 */
	public int loadPoints() {
		/*Check flag*/
		if (pointsLoaded)
			return 1;
		Socket dataSocket = null;
		DataOutputStream out = null;
		DataInputStream in = null;
		InetAddress inetaddr = opNetwork.getInetAddress();
		if (inetaddr == null)
			return -1;

		/*Setup Socket connection*/
		try {
			dataSocket = new Socket();
			dataSocket.connect(
				new InetSocketAddress(inetaddr, opNetwork.getPort()),
				opNetwork.getTimeout() * 1000);
			out = new DataOutputStream(dataSocket.getOutputStream());
			in = new DataInputStream(dataSocket.getInputStream());
		} catch (IOException ex) {
			System.err.println("ERROR: Can't connect to DB Server!");
			dataSocket = null;
			out = null;
			in = null;
			return -1;
		}

		// Cleared after connecting, so a connect failure keeps the points already loaded.
		pointList.clear();
		try {
			/*Output Socket header*/
			out.writeInt(OPConnection.SOCKET_FLAG);
			out.writeInt(OPConnection.REQUEST_SELECT);
			out.writeInt(OPConnection.URL_NODE_SUB_OBJECT_INFO);
			out.writeInt(0); //reserved
			out.writeInt(1); //nnode: There is only one node on the list
			out.writeInt(this.getID());
			out.writeInt(OPConnection.SOCKET_FLAG);

			if (in.readInt() != OPConnection.SOCKET_FLAG) {
				System.out.println("DBNode load point: "
					+ "recieve data error!");
				return -1;
			}

			in.readInt();
			int npoints = in.readInt();
			for (int i = 0; i < npoints; i++) {
				DBPoint dbPoint = new DBPoint(this);
				// A point whose record fails to read is skipped, and the loop goes on to the next
				// point.
				int rev = dbPoint.readInfo(in);
				if (rev == 0) {
					pointList.put(dbPoint.getName(), dbPoint);
				}
			}
			//done
			if (in.readInt() != OPConnection.SOCKET_FLAG) {
				System.out.println("DBNode load point: "
					+ "recieve data error!");
				return -1;
			}

		} catch (IOException ex) {
			System.err.println("DBNode: Load points error!");
			return -1;
		} finally {
			try {
				in.close();
				out.close();
				dataSocket.close();
			} catch (IOException ex1) {
				ex1.printStackTrace();
				dataSocket = null;
				out = null;
				in = null;
			}
		}
		//loading DB succeed
		pointsLoaded = true;

		return 0;
	}

	/**
     * Handle modify point operations via socket connection
	 * @param v Vector of DBPoint objects need to modify
	 * @param action opreration action code
	 * @return 0 success, other value fail. Error code set to dbpoint
	 */
	private int
		modifyPoint(Vector v, int action) {

        OPNetwork.logger.entering(this.getClass().getName(),
                                  "modifyPoint(Vector v, int action)");

		Socket dataSocket = null;
		DataOutputStream out = null;
		DataInputStream in = null;
		InetAddress inetaddr = opNetwork.getInetAddress();
		if (inetaddr == null)
			return -1;
		/*Setup Socket connection*/
		try {
			dataSocket = new Socket();
			dataSocket.connect(
				new InetSocketAddress(inetaddr, opNetwork.getPort()),
				opNetwork.getTimeout() * 1000);
			out = new DataOutputStream(dataSocket.getOutputStream());
			in = new DataInputStream(dataSocket.getInputStream());
		} catch (IOException ex) {
			System.err.println("ERROR: Can't connect to DB Server!");
			dataSocket = null;
			out = null;
			in = null;
			return -1;
		}

		try {
			/*Output Socket header*/
			out.writeInt(OPConnection.SOCKET_FLAG);
			// This header has no reserved word before the node count, unlike the load requests.
			out.writeInt(action);
			out.writeInt(OPConnection.URL_NODE_OBJECT_INFO);
			out.writeInt(1); //nnode: There is only one node on the list

			DBPoint dbpoint;
			int i;
			int count = v.size();
			out.writeInt(count);
			for (i = 0; i < count; i++) {
				dbpoint = (DBPoint) v.elementAt(i);
				// Points are written in Vector order; replies are matched back to them by that
				// same order.
				dbpoint.writeInfo(out);
			}
			out.writeInt(OPConnection.SOCKET_FLAG);


			if (in.readInt() != OPConnection.SOCKET_FLAG) {
				return -1;
			}

			in.readInt();
			count = in.readInt();
			// The reply must hold exactly one record per point sent; otherwise -1 is returned
			// before any point is read.
			if (count != v.size())
				return -1;
			for (i = 0; i < count; i++) {
				dbpoint = (DBPoint) v.elementAt(i);
				// Each reply overwrites the point it answers, which is how IDs and error codes
				// reach the callers. A failure part way leaves the earlier points already updated.
				if (dbpoint.readInfo(in) != 0) {
					return -1;
				}
			}
			//done
			if (in.readInt() != OPConnection.SOCKET_FLAG) {
				return -1;
			}

		} catch (IOException ex) {
			System.err.println("ERROR: Load units error!");
			return -1;
		} finally {
			try {
				in.close();
				out.close();
				dataSocket.close();
			} catch (IOException ex1) {
				ex1.printStackTrace();
				dataSocket = null;
				out = null;
				in = null;
			}
		}
		/*Operation Succeed*/
        OPNetwork.logger.exiting(this.getClass().getName(),
                                 "modifyPoint(Vector v, int action)");
		return 0;

	}

	public OPNetwork getOPNetwork() {
		return opNetwork;
	}
}
