/*
 * Keeps named server connections in a static map, loads each one's database, and talks to the
 * server over a short binary protocol that opens one socket per call. getNetworkByURL reads the
 * server's net.xml through OPContext, finds the network whose attribute map was replaced, reloads
 * it and can start an OPRequester. Each request method calls connect and then writeHead. It writes
 * its payload and a trailing SOCKET_FLAG, checks the reply between readHead and readEnd, and
 * closes the socket in finally. For live refresh, buildRequest copies the shared scanList into
 * requestList, and receiveData must come after it, because it matches returned values to points by
 * position in that copy.
 */
package pellevel.net;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.UnknownHostException;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Vector;
import java.util.logging.Logger;

/**
 * 操作协议网络：一个 RTDB 服务器的连接信息、已加载的数据库、实时刷新与历史请求.
 * <p>
 * 网络按名称登记；首次登记前先读入本机保存的配置 ({@link OPConfig#getDatabases()}).
 * 每个请求都是：包头、action、URL、内容、包尾；应答是：包头、action、内容、包尾.
 * </p>
 */
public class OPNetwork extends AbstractOPConnection {

	public static final Logger logger = Logger.getLogger("pellevel.net");

	/**
	 * 已登记的网络，key 为网络名称.
	 */
	private static Hashtable networkMap = new Hashtable();

	/**
	 * getNetworkByURL 最近返回的网络.
	 */
	private static OPNetwork network;

	static {
		// Runs once per class loader, so saved networks are read before any lookup; a failed read
		// is only logged and class loading goes on.
		try {
			OPConfig.getDatabases();
		} catch (Exception e) {
			logger.warning("OPNetwork: read saved config error: " + e.getMessage());
		}
	}

	/**
	 * Null until the first reload completes; isLoaded and getPointByGlobalName check for that
	 * before use.
	 */
	private OPRTDB rtdb;

	/**
	 * reload 加载数据库期间为 true；rtdb 在加载结束后才赋值，所以不能用 rtdb.isLoading().
	 */
	private volatile boolean loading;

	/**
	 * 实时刷新的点.
	 */
	private Vector scanList = new Vector();

	/**
	 * 最近一次实时请求中的点，按请求顺序.
	 */
	private Vector requestList = new Vector();

	/**
	 * Set by startRefresher; isActive needs it non-null and its getStatus true.
	 */
	private OPRequester requester;

	private OPNetwork() {
		super();
	}

	/**
	 * 按名称取网络，未登记时新建并登记.
	 * @param name 网络名称；为 null 时返回一个不登记的新网络，用于收集属性
	 */
	public static synchronized OPNetwork getNetwork(String name) {
		// This instance is never put in networkMap, so getALlOPNetwork and getPointByGlobalName
		// never see it.
		if (name == null) {
			return new OPNetwork();
		}
		// A repeated name returns the existing instance, so settings made through one reference
		// are seen through all of them.
		OPNetwork opNetwork = (OPNetwork) networkMap.get(name);
		if (opNetwork == null) {
			opNetwork = new OPNetwork();
			opNetwork.setName(name);
			networkMap.put(name, opNetwork);
		}
		return opNetwork;
	}

	/**
	 * @return getNetworkByURL 最近返回的网络，尚未连接时为 null
	 */
	public static OPNetwork getNetwork() {
		return network;
	}

	public static Iterator getALlOPNetwork() {
		// Iterates a copy of the values, so a network registered during the loop cannot break the
		// iteration.
		return new Vector(networkMap.values()).iterator();
	}

	public static OPNetwork getNetworkByURL(String url) {
		// Loads the network without starting the refresher.
		return getNetworkByURL(url, false);
	}

	/**
	 * 读取服务器配置 url/config/net.xml，加载其中网络的数据库.
	 * @param refresh 是否启动实时刷新
	 * @return 配置中的网络；读取配置失败时返回 null
	 */
	public static synchronized OPNetwork getNetworkByURL(String url, boolean refresh) {
		// OPContext 把属性复制到网络时换上新的属性集合，由此认出配置中的网络
		Hashtable attributeMaps = new Hashtable();
		// Records each registered network's current attribute map by identity, before the config
		// is parsed.
		for (Iterator itr = getALlOPNetwork(); itr.hasNext();) {
			OPNetwork opNetwork = (OPNetwork) itr.next();
			attributeMaps.put(opNetwork, opNetwork.getAttributeMap());
		}
		OPContext.setSourceType(OPContext.Source_Type_Server);
		try {
			// The OPContext object is not kept; only its effect on the registered networks is
			// used.
			new OPContext(url + "/config/net.xml");
		} catch (Exception e) {
			logger.warning("OPNetwork: read config of " + url + " error: " + e);
			return null;
		}
		// A network missing from the snapshot gets null from attributeMaps, so it counts as
		// changed unless its own map is null too.
		for (Iterator itr = getALlOPNetwork(); itr.hasNext();) {
			OPNetwork opNetwork = (OPNetwork) itr.next();
			// Only the first changed network in Hashtable order is taken, and that order is
			// unspecified.
			if (attributeMaps.get(opNetwork) != opNetwork.getAttributeMap()) {
				// Stored in the static field that getNetwork() returns.
				network = opNetwork;
				network.reload();
				if (refresh) {
					network.startRefresher();
				}
				return network;
			}
		}
		// Reached when the config changed no registered network's map.
		return null;
	}

	/**
	 * 重新加载数据库（版本、字段模板、节点、点ID）.
	 */
	public synchronized void reload() {
		// loading is cleared even if OPRTDB throws; in that case rtdb keeps its previous value.
		loading = true;
		try {
			rtdb = new OPRTDB(this);
		} finally {
			loading = false;
		}
	}

	public boolean isLoaded() {
		return rtdb != null && rtdb.isLoaded();
	}

	public boolean isLoading() {
		return loading;
	}

	/**
	 * @return 服务器地址；未设置 IP 或无法解析时返回 null
	 */
	public InetAddress getInetAddress() {
		// The name is resolved on every call, so a changed IP takes effect on the next connect.
		if (getIP() == null) {
			return null;
		}
		try {
			return InetAddress.getByName(getIP());
		} catch (UnknownHostException e) {
			logger.warning("OPNetwork: unknown host " + getIP());
			return null;
		}
	}

	/**
	 * 按全局名 (网络名.节点名.点名) 查找已加载网络中的点.
	 */
	public static DBPoint getPointByGlobalName(String globalName) {
		// For "TKT.UNIT8.D306I", i is 3 and j is 9, which gives network TKT, node UNIT8 and point
		// D306I; anything after the second dot, dots included, is the point name.
		int i = globalName.indexOf('.');
		int j = globalName.indexOf('.', i + 1);
		// A name with fewer than two dots gives null rather than an exception.
		if (i < 0 || j < 0) {
			return null;
		}
		OPNetwork opNetwork = (OPNetwork) networkMap.get(globalName.substring(0, i));
		// A registered network that was never reloaded has no rtdb and finds nothing.
		if (opNetwork == null || opNetwork.rtdb == null) {
			return null;
		}
		DBNode dbNode = opNetwork.rtdb.getNodeByName(globalName.substring(i + 1, j));
		return (dbNode == null) ? null : dbNode.getPointByName(globalName.substring(j + 1));
	}

	/**
	 * A missing point and a refused field both give null; only the refused field is logged.
	 */
	public static String getValueString(String globalName, String field) {
		DBPoint dbPoint = getPointByGlobalName(globalName);
		if (dbPoint == null) {
			return null;
		}
		try {
			return dbPoint.getValueString(field);
		} catch (OPException e) {
			logger.warning(globalName + ": " + e.getMessage());
			return null;
		}
	}

	/**
	 * Both failures return 0, so a stored 0 cannot be told apart from a failure.
	 */
	public static double getValueFloat(String globalName, String field) {
		DBPoint dbPoint = getPointByGlobalName(globalName);
		if (dbPoint == null) {
			return 0;
		}
		try {
			return dbPoint.getValueFloat(field);
		} catch (OPException e) {
			logger.warning(globalName + ": " + e.getMessage());
			return 0;
		}
	}

	/**
	 * 向服务器读取点的记录（静态字段）.
	 * @return 成功时返回 0
	 */
	public int getPointInfo(DBPoint dbPoint) {
		Socket socket = null;
		try {
			socket = connect();
			DataOutputStream out = new DataOutputStream(socket.getOutputStream());
			DataInputStream in = new DataInputStream(socket.getInputStream());
			writeHead(out, REQUEST_SELECT, URL_NODE_OBJECT_INFO);
			// The body is a reserved int, a record count of 1 and the point ID.
			out.writeInt(0); //reserved
			out.writeInt(1);
			out.writeInt(dbPoint.getID());
			out.writeInt(SOCKET_FLAG);

			readHead(in);
			// The count is read but not checked; readInfo reads exactly one record.
			in.readInt(); //记录数
			// readInfo's code is returned unchanged; only an IOException maps to -1.
			int rev = dbPoint.readInfo(in);
			readEnd(in);
			return rev;
		} catch (IOException e) {
			logger.warning("OPNetwork: get point info error: " + e);
			return -1;
		} finally {
			close(socket);
		}
	}

	/**
	 * 取服务器时间：不带点的实时请求.
	 * @return 服务器时间（毫秒）；失败时返回 0
	 */
	public long getDBServerTime() {
		Socket socket = null;
		try {
			socket = connect();
			DataOutputStream out = new DataOutputStream(socket.getOutputStream());
			DataInputStream in = new DataInputStream(socket.getInputStream());
			// With an empty point list the reply still opens with the server time in seconds.
			writeHead(out, REQUEST_SELECT, URL_POINT_DYNAMIC);
			out.writeInt(0);
			out.writeInt(SOCKET_FLAG);

			readHead(in);
			// The multiply by 1000L is done in long: 2000000000 s gives 2000000000000 ms without
			// int overflow.
			long time = in.readInt() * 1000L;
			in.readInt(); //点数 0
			readEnd(in);
			return time;
		} catch (IOException e) {
			logger.warning("OPNetwork: get server time error: " + e);
			return 0;
		} finally {
			close(socket);
		}
	}

	/**
	 * 写入点的一个新实时值.
	 * @return 服务器的结果码，0 表示成功；网络异常时返回 -1
	 */
	public int writeData(DBPoint dbPoint, HistoryRecord record) {
		Socket socket = null;
		try {
			socket = connect();
			DataOutputStream out = new DataOutputStream(socket.getOutputStream());
			DataInputStream in = new DataInputStream(socket.getInputStream());
			writeHead(out, REQUEST_UPDATE, URL_POINT_DYNAMIC);
			// The body is a count of 1, the point ID, then one sample laid out by the point's
			// record type.
			out.writeInt(1);
			out.writeInt(dbPoint.getID());
			writeRecord(out, record, dbPoint.getRecordType());
			out.writeInt(SOCKET_FLAG);
			// The server's code is passed through, for example DBE_NEXIST for an ID it does not
			// know.
			return readResult(in);
		} catch (IOException e) {
			logger.warning("OPNetwork: write data error: " + e);
			return -1;
		} finally {
			close(socket);
		}
	}

	/**
	 * 写入历史数据.
	 * @param phList PointHistory 的 Vector，每个的记录按其点写入
	 * @return 服务器的结果码，0 表示成功；网络异常时返回 -1
	 */
	public int writeHisData(Vector phList) {
		Socket socket = null;
		try {
			socket = connect();
			DataOutputStream out = new DataOutputStream(socket.getOutputStream());
			DataInputStream in = new DataInputStream(socket.getInputStream());
			writeHead(out, REQUEST_INSERT, URL_POINT_HISTORY);
			// The body gives the number of points, then per point its ID, its sample count and its
			// samples; an empty phList sends a count of 0.
			out.writeInt(phList.size());
			for (int i = 0; i < phList.size(); i++) {
				PointHistory ph = (PointHistory) phList.elementAt(i);
				// The record type is taken from each point, so one call can carry points of
				// different types.
				int recordType = ph.getDBPoint().getRecordType();
				Vector records = ph.getRecords();
				out.writeInt(ph.getDBPoint().getID());
				out.writeInt(records.size());
				for (int j = 0; j < records.size(); j++) {
					writeRecord(out, (HistoryRecord) records.elementAt(j), recordType);
				}
			}
			out.writeInt(SOCKET_FLAG);
			return readResult(in);
		} catch (IOException e) {
			logger.warning("OPNetwork: write history error: " + e);
			return -1;
		} finally {
			close(socket);
		}
	}

	/**
	 * 请求点在 ph 时间段内的历史，记录按时间升序加入 ph.
	 * @return 成功时返回 0，失败时返回 -1
	 */
	public int requestPointHistory(PointHistory ph) {
		Socket socket = null;
		try {
			socket = connect();
			DataOutputStream out = new DataOutputStream(socket.getOutputStream());
			DataInputStream in = new DataInputStream(socket.getInputStream());
			DBPoint dbPoint = ph.getDBPoint();
			writeHead(out, REQUEST_SELECT, URL_POINT_HISTORY);
			out.writeInt(1);
			out.writeInt(dbPoint.getID());
			// Times are sent as whole seconds, so milliseconds are dropped.
			out.writeInt((int) (ph.getBeginTime().getTime() / 1000));
			out.writeInt((int) (ph.getEndTime().getTime() / 1000));
			out.writeInt(ph.getInterval());
			// The history type is sent as a short, unlike the other fields.
			out.writeShort(ph.getHistoryType());
			out.writeInt(SOCKET_FLAG);

			readHead(in);
			int recordType = dbPoint.getRecordType();
			// Every record is read before readEnd, so a short or bad reply throws before ph is
			// changed.
			HistoryRecord[] records = new HistoryRecord[in.readInt()];
			for (int i = 0; i < records.length; i++) {
				records[i] = new HistoryRecord(recordType);
				records[i].read(in);
			}
			readEnd(in);
			// addRecord 把记录插在最前，所以从最后一条加起
			for (int i = records.length - 1; i >= 0; i--) {
				ph.addRecord(records[i]);
			}
			return 0;
		} catch (IOException e) {
			logger.warning("OPNetwork: request history error: " + e);
			return -1;
		} finally {
			close(socket);
		}
	}

	/**
	 * 请求 phList 中自 from 起各点的历史，每个点经其所属网络请求.
	 * @return 全部成功时返回 0，否则返回 -1
	 */
	public static int requestPointHistory(Vector phList, int from) {
		// A failing point does not stop the loop; later points are still requested and the result
		// only reports that some request failed.
		int rev = 0;
		for (int i = from; i < phList.size(); i++) {
			PointHistory ph = (PointHistory) phList.elementAt(i);
			if (ph.getDBPoint().getOPNetwork().requestPointHistory(ph) != 0) {
				rev = -1;
			}
		}
		return rev;
	}

	// -- 实时刷新

	public synchronized void startRefresher() {
		// A running requester is kept; a stopped or missing one is replaced by a new OPRequester.
		if (!isActive()) {
			requester = new OPRequester(this);
		}
	}

	public boolean isActive() {
		return requester != null && requester.getStatus();
	}

	void addScanDBObject(DBPoint dbPoint) {
		synchronized (scanList) {
			// onScan is read and set under the scanList lock, so each point appears in scanList at
			// most once.
			if (!dbPoint.onScan) {
				dbPoint.onScan = true;
				scanList.add(dbPoint);
			}
		}
	}

	void removeAllScanPoint() {
		synchronized (scanList) {
			// The onScan flags are cleared too, so a later addScanDBObject call can put each point
			// back.
			for (int i = 0; i < scanList.size(); i++) {
				((DBPoint) scanList.elementAt(i)).onScan = false;
			}
			scanList.clear();
		}
	}

	/**
	 * 发出刷新列表中各点的实时请求.
	 * @return 请求的点数；列表为空时不发送，返回 0；网络异常时返回 -1
	 */
	int buildRequest(DataOutputStream out) {
		synchronized (scanList) {
			// Copied under the lock so points added during the send cannot shift positions;
			// receiveData matches values by index in this copy.
			requestList = new Vector(scanList);
		}
		if (requestList.isEmpty()) {
			// Nothing at all is written for an empty list, not even a header.
			return 0;
		}
		try {
			writeHead(out, REQUEST_SELECT, URL_POINT_DYNAMIC);
			out.writeInt(requestList.size());
			for (int i = 0; i < requestList.size(); i++) {
				out.writeInt(((DBPoint) requestList.elementAt(i)).getID());
			}
			out.writeInt(SOCKET_FLAG);
		} catch (IOException e) {
			// A failed send takes every point off scan; a point returns only through
			// addScanDBObject.
			removeAllScanPoint();
			return -1;
		}
		return requestList.size();
	}

	/**
	 * 按请求顺序读入各点的实时值；尚无值的点不影响其后的点.
	 * @return 成功时返回 0；网络异常时返回 -1
	 */
	int receiveData(DataInputStream in) {
		try {
			readHead(in);
			// The server time is skipped here.
			in.readInt(); //服务器时间
			int count = in.readInt();
			for (int i = 0; i < count; i++) {
				((DBPoint) requestList.elementAt(i)).readValue(in);
			}
			readEnd(in);
		} catch (IOException e) {
			removeAllScanPoint();
			return -1;
		}
		return 0;
	}

	// -- 报文

	private Socket connect() throws IOException {
		InetAddress inetaddr = getInetAddress();
		if (inetaddr == null) {
			// Throwing IOException lets each caller's existing handler cover a missing or
			// unresolvable address.
			throw new IOException("no address for " + getName());
		}
		Socket socket = new Socket();
		// getTimeout is in seconds: 5 gives 5000 ms, used both for the connect and for each read.
		socket.connect(new InetSocketAddress(inetaddr, getPort()), getTimeout() * 1000);
		socket.setSoTimeout(getTimeout() * 1000);
		return socket;
	}

	/**
	 * A failed close is printed and swallowed, so it never replaces the caller's result.
	 */
	private static void close(Socket socket) {
		try {
			if (socket != null) {
				socket.close();
			}
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	private static void writeHead(DataOutputStream out, int action, int url) throws IOException {
		out.writeInt(SOCKET_FLAG);
		out.writeInt(action);
		out.writeInt(url);
	}

	/**
	 * 读应答的包头与 action.
	 */
	private static void readHead(DataInputStream in) throws IOException {
		if (in.readInt() != SOCKET_FLAG) {
			throw new IOException("recieve data error!");
		}
		// The reply's action int is read and ignored.
		in.readInt();
	}

	private static void readEnd(DataInputStream in) throws IOException {
		if (in.readInt() != SOCKET_FLAG) {
			throw new IOException("recieve data error!");
		}
	}

	/**
	 * 读只带一个结果码的应答.
	 */
	private static int readResult(DataInputStream in) throws IOException {
		readHead(in);
		int rc = in.readInt();
		readEnd(in);
		return rc;
	}

	/**
	 * 写一个样本：时间（秒），再按记录类型写状态与值.
	 */
	private static void writeRecord(DataOutputStream out, HistoryRecord record, int recordType) throws IOException {
		// The time goes as whole seconds, then the first getValueLen(recordType) bytes of the
		// record data.
		out.writeInt((int) (record.getTime().getTime() / 1000));
		out.write(record.getRecordData(), 0, HistoryRecord.getValueLen(recordType));
	}
}
