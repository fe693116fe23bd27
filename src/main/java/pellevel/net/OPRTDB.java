/*
 * Keeps a client-side copy of a remote real-time database's node list and field templates, and
 * sends node changes back to the server over TCP. The constructor runs init, which fetches the
 * schema (version and field templates), then all nodes, then each node's point IDs, each step only
 * when the one before returned 0. Every exchange opens its own socket and wraps both request and
 * reply between SOCKET_FLAG integers. The add, delete and update methods send changes through
 * modifyNode first and change nodeMap only after a zero return, reading each node's outcome from
 * the ID the reply leaves in it. Field templates sit in one static map shared by all instances,
 * keyed by network name, template ID and template name.
 */
package pellevel.net;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Vector;

import pellevel.net.util.ReadHandle;

public class OPRTDB
{

    /**
     * Keyed by node name. Lookups and removals use the node's current getName(), so a node renamed
     * after it was put here would no longer be found under its key.
     */
    private Hashtable                 nodeMap;  // 存放节点信息

    /**
     * Stays false when init throws, because the assignment in the constructor is then skipped.
     */
    private boolean                   loaded;   // true表示加载成功，false表示加载失败
    /**
     * True only while the constructor runs init; it is cleared even after an exception, since the
     * constructor catches it.
     */
    private boolean                   loading;

    // 数据库主版本号
    static String VERSION;

    /**
     * loadDBConfig stores one of these in the static VERSION according to the server's major
     * version. Any other major leaves VERSION as it was, which is null until some load reports
     * major 1 or 3.
     */
    static final String V1 = "1";
    static final String V3 = "3";

    /**
     * Filled by loadDBConfig from every reply that gets past the opening flag, even when no
     * templates follow. Both stay 0 until then, so getVersion gives "0.0".
     */
    private int                       major ;
    private int                       minor ;

    /**
     * Static, so every OPRTDB instance shares it. Key example: network "N1", template ID 2, name
     * "ana" gives "N1-2-ana". A later load with the same key replaces the entry. No code here
     * removes entries. LinkedHashMap keeps insertion order, and the lookups below return the first
     * match in that order.
     */
    private static Map fieldTemplateMap = new LinkedHashMap();  //每个FieldTemplate有名字区分,key值为networkName-fieldTemplateId-fieldTemplateName格式的字符串

    private OPNetwork opNetwork;                                       //所属网络

    /**
     * Blocks on up to three network exchanges before returning. Failures show up only as
     * isLoaded() returning false, never as an exception to the caller.
     */
    OPRTDB(OPNetwork opNetwork)
    {
        this.nodeMap = new Hashtable();                           //存放节点信息

        this.opNetwork = opNetwork;

        loading = true;
        try {
            this.loaded = init();                                //true表示加载成功，false表示加载失败
        }
        catch (Exception e) {
            OPNetwork.logger.warning("OPRTDB init() error: " + e.getMessage());
            e.printStackTrace();
        }
        loading = false;
    }

    /**
     * loadPointsID walks the nodes that loadNodes has just put in nodeMap, so the three steps must
     * run in this order. The first nonzero step ends init with false and skips the rest.
     */
    private boolean init()
    {
        // 读取下位机数据库信息
        OPNetwork.logger.info("init() invoke loadDBConfig()");

        if (loadDBConfig() != 0)
        {
            return false;
        }

        // 读取节点信息
        OPNetwork.logger.info("init() invoke loadNodes()");
        if (loadNodes() != 0)
        {
            return false;
        }

        // 读取点ID信息
        OPNetwork.logger.info("init() invoke loadPointsID()");
        if (loadPointsID() != 0)
        {
            return false;
        }

        OPNetwork.logger.info("init() - OPRTDB inited !");

        return true;
    }

    // 是否DB加载完成
    public boolean isLoaded()
    {
        return loaded;
    }

    // 是否DB加载中
    public boolean isLoading()
    {
        return loading;
    }

    // external function: 取所属网络
    public OPNetwork getOPNetwork()
    {
        return opNetwork;
    }

    // external function: 根据点ID查RTDB数据库点
    public DBPoint getPointByID(int pointID)
    {
        // Searches a snapshot from getNodes in Hashtable order and returns the first node's hit.
        // Returns null when no node has the ID or the map is empty.
        Vector v = getNodes();
        for(Iterator itr = v.iterator(); itr.hasNext();) //逐个节点查找
        {
            DBNode dbNode = (DBNode)itr.next();
            DBPoint dbPoint = dbNode.getPointByID(pointID);
            if (dbPoint != null)
                return dbPoint;
        }

        return null;
    }

    // external function: 根据点ID查RTDB数据库点名称
    public String getPointName(int pointID)
    {
        // Same search as getPointByID, asking each node for the name instead. The first non-null
        // name wins.
        Vector v = getNodes();
        for(Iterator itr = v.iterator(); itr.hasNext();) //逐个节点查找
        {
            DBNode dbNode = (DBNode)itr.next();
            String pointName = dbNode.getPointName(pointID);
            if (pointName != null)
                return pointName;
        }

        return null;
    }

    // 取ID最小的节点
    public DBNode getFirstNode() {
        // -1 means no node seen yet, so an empty map returns null. Example: nodes with IDs 7, 3, 5
        // in any order give the node with ID 3. Because the test is strictly less-than, the first
        // node met among equal IDs is kept, and that depends on Hashtable order.
        int id = -1;
        DBNode dbNode = null;
        for(Enumeration e = nodeMap.elements(); e.hasMoreElements();) {
            DBNode n = (DBNode)e.nextElement();
            int i = n.getID();
            if(id == -1 || i < id) {
                id = i;
                dbNode = n;
            }

        }
        return dbNode;
    }

    // 根据节点名查找节点
    public DBNode getNodeByName(String dbNodeName)
    {
        // Returns null for an unknown name.
        return (DBNode) nodeMap.get(dbNodeName);
    }

    // 根据节点ID查找节点
    public DBNode getNodeByID(int pid)
    {
        DBNode dbNode;

        // Linear scan; returns the first node with that ID in Hashtable order, or null.
        for (Enumeration enu = nodeMap.elements(); enu.hasMoreElements();)
        {
            dbNode = (DBNode) enu.nextElement();
            if (dbNode.getID() == pid)
            {
                return dbNode;
            }
        }

        return null;
    }

    // 返回所有节点
    public Vector getNodes()
    {
        // Builds a new Vector on each call, so changing the Vector does not change nodeMap, though
        // the DBNode objects are the same ones.
        Vector v = new Vector();
        for (Enumeration e = nodeMap.elements(); e.hasMoreElements();)
        {
            DBNode dbNode = (DBNode) e.nextElement();
            v.add(dbNode);
        }
        return v;
    }

    // external function: 添加节点
    public int add(DBNode dbNode, boolean isNew)
    {
        // check if node already exists
        if (nodeMap.containsKey(dbNode.getName()))
        {
            // A name already in the map returns -1 before any network call.
            return -1;
        }

        // add node to db
        if (isNew)
        {
            // isNew true means the server must insert the node first. loadNodes passes false
            // because its nodes came from the server.
            Vector v = new Vector();
            v.add(dbNode);
            int rc = modifyNode(v, OPConnection.REQUEST_INSERT);
            if (rc != 0)
            {
                return rc;
            }

            // modifyNode returns 0 once the exchange itself works. A server-side rejection shows
            // up as a negative ID left in the node by the reply, and this method returns it as the
            // error code, keeping the node out of the map.
            if (dbNode.getID() < 0)
            {
                return dbNode.getID();
            }
        }

        // add node to map
        nodeMap.put(dbNode.getName(), dbNode);

        return 0;
    }

    // 删除节点
    public int delete(DBNode dbnode)
    {
        // check if node already exists
        DBNode node1 = (DBNode) nodeMap.get(dbnode.getName());
        // Looks the node up by name only, so any DBNode with a matching name can be used. An
        // unknown name returns -1 without a network call.
        if (node1 == null)
        {
            return -1;
        }

        // delete node from database
        Vector v = new Vector();
        v.add(dbnode);
        int rc = modifyNode(v, OPConnection.REQUEST_DELETE);
        if (rc != 0)
        {
            return rc;
        }
        // A negative ID after the exchange is returned as the result, but the node is still
        // removed from the map below.
        if (dbnode.getID() < 0)
        {
            rc = dbnode.getID();
        }

        // delete node from map
        nodeMap.remove(dbnode.getName());

        return rc;
    }

    // external function: 更新节点
    public int update(DBNode dbNode)
    {
        DBNode node1 = (DBNode) nodeMap.get(dbNode.getName());
        // Only names already in the map can be updated; otherwise -1, with nothing sent.
        if (node1 == null)
        {
            return -1;
        }

        Vector v = new Vector();
        v.add(dbNode);
        int rc = modifyNode(v, OPConnection.REQUEST_UPDATE);
        if (rc != 0)
        {
            return rc;
        }

        // The local node is refreshed only when the server returns a positive ID; a negative ID
        // is the server's error code and is returned.
        if (dbNode.getID() > 0)
        {
            // The map keeps its stored instance, so the new values are applied to node1 rather
            // than replacing it. An ID of exactly 0 returns 0 with no local change.
            node1.update(dbNode);
        }
        else if (dbNode.getID() < 0)
        {
            return dbNode.getID();
        }

        return 0;
    }

    // 批量添加节点
    public int add(Vector v)
    {
        // Batch form of add. The outcome for each node is left in its ID rather than in the return
        // value, so callers must check each node after the call.
        Vector tmpV = new Vector();
        DBNode dbnode = null;
        int i;

        // check duplicated name
        for (i = 0; i < v.size(); i++)
        {
            dbnode = (DBNode) v.elementAt(i);
            // Duplicates are marked in place with DBE_DUPLICATE and are not sent.
            if (nodeMap.containsKey(dbnode.getName()))
            {
                dbnode.setID(OPConnection.DBE_DUPLICATE);
            }
            else
            {
                tmpV.add(dbnode);
            }
        }

        // When every node was a duplicate, returns 0 without connecting.
        if (tmpV.size() == 0)
        {
            return 0;
        }

        // add nodes to database
        int rc = modifyNode(tmpV, OPConnection.REQUEST_INSERT);
        if (rc != 0)
        {
            return rc;
        }

        // add nodes to nodemap
        for (i = 0; i < tmpV.size(); i++)
        {
            dbnode = (DBNode) tmpV.elementAt(i);
            // Only nodes whose reply left a positive ID enter the map. The rest keep the returned
            // ID as their status.
            if (dbnode.getID() > 0)
            {
                nodeMap.put(dbnode.getName(), dbnode);
            }
        }

        return 0;
    }

    // 删除node
    public int delete(Vector v)
    {
        // Batch form of delete. Unknown names are marked DBE_NEXIST in place and are not sent.
        // There is no empty check here, so if every name is unknown, a request with a count of 0
        // is still sent.
        Vector tmpV = new Vector();
        DBNode dbnode = null;
        int i;

        for (i = 0; i < v.size(); i++)
        {
            dbnode = (DBNode) v.elementAt(i);

            if (!nodeMap.containsKey(dbnode.getName()))
            {
                dbnode.setID(OPConnection.DBE_NEXIST);
            }
            else
            {
                tmpV.add(dbnode);
            }
        }

        // delete nodes from database
        int rc = modifyNode(tmpV, OPConnection.REQUEST_DELETE);
        // A nonzero rc means the exchange failed as a whole, so the map is left untouched.
        if (rc != 0)
        {
            return rc;
        }

        // delete nodes from map
        for (i = 0; i < tmpV.size(); i++)
        {
            dbnode = (DBNode) tmpV.elementAt(i);
            // Every node that was sent is removed, whatever ID the reply left in it.
            nodeMap.remove(dbnode.getName());
        }

        return 0;
    }

    // 批量更新节点
    public int update(Vector v)
    {
        // Batch form of update, with the same marking rule as batch delete and the same early
        // return as batch add when nothing is left to send.
        Vector tmpV = new Vector();
        DBNode dbnode = null;
        int i;

        // check if exist
        for (i = 0; i < v.size(); i++)
        {
            dbnode = (DBNode) v.elementAt(i);
            if (!nodeMap.containsKey(dbnode.getName()))
            {
                dbnode.setID(OPConnection.DBE_NEXIST);
            }
            else
            {
                tmpV.add(dbnode);
            }
        }

        if (tmpV.size() == 0)
        {
            return 0;
        }

        int rc = modifyNode(tmpV, OPConnection.REQUEST_UPDATE);
        if (rc != 0)
        {
            return rc;
        }

        // update nodes
        for (i = 0; i < tmpV.size(); i++)
        {
            dbnode = (DBNode) tmpV.elementAt(i);
            // Only nodes whose reply left a positive ID are applied to the stored instances.
            if (dbnode.getID() > 0)
            {
                DBNode node1 = (DBNode) nodeMap.get(dbnode.getName());
                if (node1 != null)
                {
                    node1.update(dbnode);
                }
            }
        }

        return 0;
    }

    // 远程修改curV的节点,命令通讯部分
    private int modifyNode(Vector v, int action)
    {
        // Without an address this returns -1 without trying to connect.
        InetAddress inetaddr = this.opNetwork.getInetAddress();
        if (inetaddr == null)
        {
            return -1; // network error
        }

        //建立连接
        Socket dataSocket = null;
        DataOutputStream out = null; //数据的流向是客户端->服务器
        DataInputStream in = null; //数据的流向是服务器->客户端
        try
        {
            dataSocket = new Socket();
            // The timeout is kept in seconds and converted to milliseconds for connect; for
            // example, 5 becomes 5000. A failed connect returns from the catch, so the second try
            // block and its finally run only once both streams exist.
            dataSocket.connect(new InetSocketAddress(inetaddr, this.opNetwork.getPort()), this.opNetwork.getTimeout() * 1000);
            out = new DataOutputStream(dataSocket.getOutputStream());
            in = new DataInputStream(dataSocket.getInputStream());
        }
        catch (IOException e)
        {
            System.err.println("ERROR: Can't connect to DB Server!");
            in = null;
            out = null;
            dataSocket = null;
            return -1;
        }

        //建立了session,则处理报文
        try
        {
            //前导包头
            out.writeInt(OPConnection.SOCKET_FLAG);
            // Callers pass REQUEST_INSERT to add, REQUEST_DELETE to delete and REQUEST_UPDATE to update.
            out.writeInt(action);
            //请求修改
            out.writeInt(OPConnection.URL_NODE_OBJECT_INFO);
            // Request layout: flag, action, URL_NODE_OBJECT_INFO, this 1, node count, one record
            // per node, closing flag.
            out.writeInt(1); //类型数
            //节点数及节点内容
            int count = v.size();
            out.writeInt(count);
            for (int i = 0; i < count; i++)
            {
                DBNode dbnode = (DBNode) v.elementAt(i);
                dbnode.write(out);
            }

            // send end
            out.writeInt(OPConnection.SOCKET_FLAG);

            //读取返回包

            int flag = in.readInt();
            // Every mismatch in the reply's framing ends the call with -1. The finally block below
            // still closes the socket.
            if (flag != OPConnection.SOCKET_FLAG)
            {
                return -1;
            }

            // The returned action is read only to move past it; its value is not checked.
            flag = in.readInt(); //得到返回的action

            //读取||更新节点

            //get unit number
            count = in.readInt();
            // The reply must carry one record per node sent. Record i is read back into node i, so
            // the server's order must match the request's.
            if (count != v.size())
            {
                return -1;
            }

            for (int i = 0; i < count; i++)
            {
                DBNode dbnode = (DBNode) v.elementAt(i);
                // A nonzero readInfo stops at once with -1. Nodes before it already hold the
                // reply's values, and later ones are unchanged.
                if (dbnode.readInfo(in) != 0)
                {
                    return -1;
                }
            }

            // read end
            if (in.readInt() != OPConnection.SOCKET_FLAG)
            {
                return -1;
            }
        }
        catch (IOException e)
        {
            System.err.println("ERROR: Load units error!");
            return -1;
        }
        finally
        {
            // Runs after every return inside the try block, including the early -1 returns, so the
            // connection is always closed here.
            try
            {
                in.close();
                out.close();
                dataSocket.close();
            }
            catch (IOException e)
            {
                e.printStackTrace();
                in = null;
                out = null;
                dataSocket = null;
            }
        }

        // 0 means only that the exchange completed. Per-node results are in the nodes' IDs.
        return 0;
    }

    
    //加载字段模板命令
    private int loadDBConfig()
    {
        OPNetwork.logger.entering(getClass().getName(), "loadDBConfig()");
        //得到ip
        InetAddress inetaddr = this.opNetwork.getInetAddress();
        if (inetaddr == null)
        {
            return -1; //network error
        }

        //建立连接
        Socket dataSocket = null;
        DataOutputStream out = null; //数据的流向是客户端->服务器
        DataInputStream in = null; //数据的流向是服务器->客户端
        try
        {
            dataSocket = new Socket();
            dataSocket.connect(new InetSocketAddress(inetaddr, this.opNetwork.getPort()), this.opNetwork.getTimeout() * 1000);
            out = new DataOutputStream(dataSocket.getOutputStream());
            in = new DataInputStream(dataSocket.getInputStream());
        }
        catch (IOException e)
        {
            OPNetwork.logger.warning("ERROR: Can't connect to DB Server!");
            in = null;
            out = null;
            dataSocket = null;

            return -1;
        }
        //建立了session,则处理报文
        try
        {
            out.writeInt(OPConnection.SOCKET_FLAG); //前导包头
            // Asks for URL_DB_SCHEME. The trailing 0 is sent as a fixed value.
            out.writeInt(OPConnection.REQUEST_SELECT);
            out.writeInt(OPConnection.URL_DB_SCHEME); //请求读取
            out.writeInt(1); //类型数
            out.writeInt(0);

            // send end

            out.writeInt(OPConnection.SOCKET_FLAG);

            //读取返回包
            int flag = in.readInt();
            if (flag != OPConnection.SOCKET_FLAG)
            {
                System.out.println("Getinfo: recieve data error!");

                return -1;
            }
            //读取fieldTemplate
            
            flag = in.readInt(); //得到返回的action
            
            // The version pair is read whether or not templates follow.
            major = in.readInt();
            minor = in.readInt();
            
            int fieldTemplateLength = 0;
            // A zero action means the reply has no template section, and the next int must already
            // be the closing flag.
            if (flag != 0)
            {
                OPNetwork.logger.info("version=" + major + "." + minor); //int
                // Only majors 1 and 3 set VERSION.
                switch (major)
                {
                    case 1:
                    {
                        VERSION = V1;
                        break;
                    }
                    case 3:
                    {
                        VERSION = V3;
                        break;
                    }
                }
                //最多10个FieldTemplate
                fieldTemplateLength = in.readInt();

                OPNetwork.logger.info("fieldTemplate size = " + fieldTemplateLength);
                // More than 10 templates rejects the whole reply with -1. major, minor and VERSION
                // have already been set by then.
                if (fieldTemplateLength > 10)
                {
                    return -1;
                }

                int fieldTemplateID[] = new int[fieldTemplateLength];
                for (int i = 0; i < fieldTemplateLength; i++)
                {
                    // Each template arrives as an int ID, a C string name, an int field count, and
                    // then that many field records.
                    fieldTemplateID[i] = in.readInt();
                    FieldTemplate fieldTemplate = new FieldTemplate(fieldTemplateID[i]);
                    fieldTemplate.name = ReadHandle.readCString(in).trim(); //fieldTemplate name
                    OPNetwork.logger.info("fieldTemplate ID = " + fieldTemplateID[i] + " Name = " + fieldTemplate.name);

                    //fieldlength
                    int fieldLength = in.readInt();
                    for (int l = 0; l < fieldLength; l++)
                    {
                        // The field record is read in a fixed order: name and alias strings, then
                        // style, type, offset and len as ints, then unique and access as booleans,
                        // then level as a byte, then the default and range strings. It must match
                        // the server's layout exactly, or every later read is misaligned.
                        RdtField fld = new RdtField();
                        fld.name = ReadHandle.readCString(in).trim();       //字段名称
                        fld.alias = ReadHandle.readCString(in).trim();      //字段别名

                        fld.style = in.readInt();    //静态字段、动态字段等
                        fld.type = in.readInt();     //数据类型
                        fld.offset = in.readInt();   //在结构内的偏移值
                        fld.len = in.readInt();      //字符串是字符串的长度

                        fld.unique = in.readBoolean();          //字段唯一
                        fld.access = in.readBoolean();          //字段是否可见
                        fld.level = in.readByte();              //可写级别

                        fld.defaultValue = ReadHandle.readCString(in).trim(); //字段默认值
                        fld.rangeValue = ReadHandle.readCString(in).trim();   //字段值域
                        OPNetwork.logger.info("name = " + fld.name + " unique = " + fld.unique + " access = " + fld.access + " level = " + fld.level + " defaultValue=" + fld.defaultValue + " rangeValue=" + fld.rangeValue);

                        fieldTemplate.addRdtField(fld);
                    }

                    // Stored before the closing flag is checked, so templates stay in the shared
                    // map even when this method then returns -1.
                    fieldTemplateMap.put(opNetwork.getName() + "-" + fieldTemplateID[i] + "-" + fieldTemplate.name, fieldTemplate);
                }
            }
            flag = in.readInt(); // read end

            if (flag != OPConnection.SOCKET_FLAG)
            {
                System.out.println("Getinfo: recieve data error!");
                return -1;
            }

            // Builds a log dump of every template in the shared map, including those loaded for
            // other networks. It affects nothing but the log.
            String info = "";
            for (Iterator iterator = fieldTemplateMap.values().iterator(); iterator
                    .hasNext();)
            {
                FieldTemplate fieldTemplate = (FieldTemplate) iterator.next();

                Iterator itr = fieldTemplate.getStaticFixedFieldMap().values()
                        .iterator();

                info += "\n\nfieldTemplate:" + fieldTemplate.getID() + " "
                        + fieldTemplate.name + "\n\n";
                info += "\n\nStaticFixedFieldMap:\n\n";
                while (itr.hasNext())
                {
                    RdtField rdtField = (RdtField) itr.next();

                    info += rdtField.name + " " + rdtField.alias + " \t\t"
                            + rdtField.style + " " + rdtField.type + " "
                            + rdtField.offset + " " + rdtField.len + "\n";
                }

                info += "\nStaticVarFieldMap:\n";

                itr = fieldTemplate.getStaticVarFieldMap().values().iterator();
                while (itr.hasNext())
                {
                    RdtField rdtField = (RdtField) itr.next();

                    info += rdtField.name + " " + rdtField.alias + " \t\t"
                            + rdtField.style + " " + rdtField.type + " "
                            + rdtField.offset + " " + rdtField.len + "\n";
                }

                info += "\nDynamicFieldMap:\n";

                itr = fieldTemplate.getDynamicFieldMap().values().iterator();
                while (itr.hasNext())
                {
                    RdtField rdtField = (RdtField) itr.next();

                    info += rdtField.name + " " + rdtField.alias + " \t\t"
                            + rdtField.style + " " + rdtField.type + " "
                            + rdtField.offset + " " + rdtField.len + "\n";
                }
            }
            OPNetwork.logger.info(info);

        }
        catch (IOException e)
        {
            e.printStackTrace();
            OPNetwork.logger.warning("Load DBConfig error!");
            return -1;
        }
        finally
        {
            try
            {
                in.close();
                out.close();
                dataSocket.close();
            }
            catch (IOException e)
            {
                e.printStackTrace();
                in = null;
                out = null;
                dataSocket = null;
            }
        }
        OPNetwork.logger.exiting(getClass().getName(), "loadDBConfig()");

        return 0;
    }
    
    // 加载所有节点信息
    public int loadNodes()
    {
        OPNetwork.logger.entering(getClass().getName(), "loadNodes()");
        //得到ip
        InetAddress inetaddr = this.opNetwork.getInetAddress();
        if (inetaddr == null)
        {
            return -1; //network error
        }

        //建立连接
        Socket dataSocket = null;
        DataOutputStream out = null; //数据的流向是客户端->服务器
        DataInputStream in = null; //数据的流向是服务器->客户端
        try
        {
            dataSocket = new Socket();
            dataSocket.connect(new InetSocketAddress(inetaddr, this.opNetwork.getPort()), this.opNetwork.getTimeout() * 1000);
            out = new DataOutputStream(dataSocket.getOutputStream());
            in = new DataInputStream(dataSocket.getInputStream());
        }
        catch (IOException e)
        {
            System.err.println("ERROR: Can't connect to DB Server!");
            in = null;
            out = null;
            dataSocket = null;

            return -1;
        }

        //建立了session,则处理报文
        try
        {
            out.writeInt(OPConnection.SOCKET_FLAG); //前导包头
            // Asks for URL_NODE_SUB_OBJECT_INFO. The three ints after it are sent as fixed values.
            out.writeInt(OPConnection.REQUEST_SELECT);
            out.writeInt(OPConnection.URL_NODE_SUB_OBJECT_INFO); //请求读取
            out.writeInt(0);
            out.writeInt(1);
            out.writeInt(0);

            // send end

            out.writeInt(OPConnection.SOCKET_FLAG);

            //读取返回包
            int flag = in.readInt();
            if (flag != OPConnection.SOCKET_FLAG)
            {
                return -1;
            }

            // The returned action is read to move past it and is not checked.
            flag = in.readInt(); //得到返回的action

            //读取||更新节点
            int nnodes = in.readInt(); //get unit number

            // Each record is read into a fresh DBNode bound to this database. A node whose
            // readInfo is not 0 is skipped and the loop goes on, so the next read starts wherever
            // that record's read stopped.
            for (int i = 0; i < nnodes; i++)
            {
                DBNode dbNode = new DBNode(this);
                int rev = dbNode.readInfo(in);
                if (rev == 0)
                {
                    // isNew false adds to the map without sending anything. A name already
                    // present, for example from an earlier load, makes add return -1, and the node
                    // already in the map is kept.
                    this.add(dbNode, false);
                }
            }

            // read end
            if (in.readInt() != OPConnection.SOCKET_FLAG)
            {
                return -1;
            }
        }
        catch (IOException e)
        {
            e.printStackTrace();
            System.err.println("OPNetwork: load nodes error!");
            return -1;
        }
        finally
        {
            try
            {
                in.close();
                out.close();
                dataSocket.close();
            }
            catch (IOException e)
            {
                e.printStackTrace();
                in = null;
                out = null;
                dataSocket = null;
            }
        }
        OPNetwork.logger.exiting(getClass().getName(), "loadNodes()");

        return 0;
    }

    // 加载点名，点ID信息
    public int loadPointsID()
    {
        OPNetwork.logger.entering(getClass().getName(), "loadPointsID()");
        //得到ip
        InetAddress inetaddr = this.opNetwork.getInetAddress();
        if (inetaddr == null)
        {
            return -1; //network error
        }

        //建立连接
        Socket dataSocket = null;
        DataOutputStream out = null; //数据的流向是客户端->服务器
        DataInputStream in = null; //数据的流向是服务器->客户端
        try
        {
            dataSocket = new Socket();
            dataSocket.connect(new InetSocketAddress(inetaddr, this.opNetwork.getPort()), this.opNetwork.getTimeout() * 1000);
            out = new DataOutputStream(dataSocket.getOutputStream());
            in = new DataInputStream(dataSocket.getInputStream());

            // One connection serves all nodes. Each node runs its own exchange on the same
            // streams, one after another in Hashtable order. The first negative result ends the
            // loop with -1, and the remaining nodes get no point IDs.
            for (Enumeration enu = nodeMap.keys(); enu.hasMoreElements();)
            {
                String key = (String) enu.nextElement();
                DBNode dbNode = (DBNode) nodeMap.get(key);

                // Zero and positive results both count as success.
                int rev = dbNode.loadPointID(in, out);
                if (rev < 0)
                {
                    return -1;
                }
            }
        }
        catch (IOException e)
        {
            System.err.println("ERROR: Can't connect to DB Server!");
            return -1;
        }
        finally
        {
            try
            {
                // 连接失败时流可能尚未创建
                if (in != null)
                    in.close();
                if (out != null)
                    out.close();
                if (dataSocket != null)
                    dataSocket.close();
            }
            catch (IOException e)
            {
                e.printStackTrace();
                in = null;
                out = null;
                dataSocket = null;
            }
        }
        OPNetwork.logger.exiting(getClass().getName(), "loadPointsID()");

        return 0;
    }

    // 所有节点本地加载数据库点
    public void loadPoints()
    {
        DBNode dbNode;

        // Stops at the first node that fails (1, already loaded, is no failure), leaving the later
        // ones unloaded, and reports no status. Hashtable order is unspecified, so which nodes load
        // first is not fixed.
        for (Enumeration enu = nodeMap.elements(); enu.hasMoreElements();)
        {
            dbNode = (DBNode) enu.nextElement();
            // Any result other than 0 or 1 stops the loop.
            int rev = dbNode.loadPoints();
            if (rev != 0 && rev != 1)
            {
                return;
            }
        }
    }

    // 返回版本号 major.minor
    public String getVersion()
    {
        // For example, major 3 and minor 1 give "3.1".
        return major + "." + minor;
    }

    // 返回点的个数
    public int getPointsSize()
    {

        // Sums each node's own count. An empty map gives 0.
        int size = 0;
        DBNode dbNode;
        for (Enumeration enu = nodeMap.keys(); enu.hasMoreElements();)
        {
            String key = (String) enu.nextElement();
            dbNode = (DBNode) nodeMap.get(key);
            size = size + dbNode.getPointsSize();
        }
        return size;
    }

    // 合并key前缀匹配的所有模板的字段
    public static FieldTemplate getCoalitionHiberarchy(String templateHiberarchyKey)
    {
        // The ID is whatever follows the first '-'. For example, "N1-2" gives index 3, the
        // substring "2" and ID 2. Without a '-', index is 0 and the whole key is parsed. Any
        // non-numeric remainder, such as the "2-ana" from a full map key, throws
        // NumberFormatException, so callers pass the "network-id" form.
        int index = templateHiberarchyKey.indexOf('-') + 1;
        if (index == -1)
            throw new IllegalArgumentException("参数 格式无效！ ");

        int id = Integer.parseInt(templateHiberarchyKey.substring(index));
        FieldTemplate template = new FieldTemplate(id);

        for (Iterator itr = fieldTemplateMap.entrySet().iterator(); itr.hasNext();)
        {
            Map.Entry entry = (Map.Entry) itr.next();
            String key = (String) entry.getKey();
            // A plain prefix test, so the key "N1-2" also matches entries such as "N1-20-x".
            if (key.startsWith(templateHiberarchyKey))
            {
                FieldTemplate sourceTemplate = (FieldTemplate) entry.getValue();

                for (Iterator itr2 = sourceTemplate.getAllFieldMap().values().iterator(); itr2.hasNext();)
                {
                    RdtField rdtField = (RdtField) itr2.next();
                    template.addRdtField(rdtField);
                }
            }
        }

        return template;
    }

    // 只保留key前缀匹配的所有模板都包含的字段
    public static FieldTemplate getIntersectionHiberarchy(String templateHiberarchyKey)
    {
        // An empty shared map returns null here, while getCoalitionHiberarchy would return an
        // empty template.
        if (fieldTemplateMap.isEmpty()) return null;

        int index = templateHiberarchyKey.indexOf('-') + 1;
        if (index == -1)
            throw new IllegalArgumentException("参数 格式无效！ ");

        // Parsed only so a malformed key throws, as it would in getCoalitionHiberarchy; the value
        // is not used.
        Integer.parseInt(templateHiberarchyKey.substring(index));

        List fieldTemplateList = new ArrayList();
        for (Iterator itr = fieldTemplateMap.entrySet().iterator(); itr.hasNext();)
        {
            Map.Entry entry = (Map.Entry) itr.next();
            String key = (String) entry.getKey();
            if (key.startsWith(templateHiberarchyKey))
            {
                FieldTemplate sourceTemplate = (FieldTemplate) entry.getValue();
                fieldTemplateList.add(sourceTemplate);
            }
        }

        // Starts from the union of fields and removes each one that some matching template lacks.
        // Example: templates {x, y} and {y, z} give the union {x, y, z}; x is missing from the
        // second and z from the first, leaving {y}.
        FieldTemplate sameHiberarchyTemplate = getCoalitionHiberarchy(templateHiberarchyKey);

        for (Iterator itr = sameHiberarchyTemplate.getAllFieldMap().values()
                .iterator(); itr.hasNext();)
        {
            RdtField rdtField = (RdtField) itr.next();
            for (Iterator itr1 = fieldTemplateList.iterator(); itr1.hasNext();)
            {
                FieldTemplate sourceTemplate = (FieldTemplate) itr1.next();
                if (sourceTemplate.getRdtField(rdtField.getName()) == null)
                {
                    // One missing template is enough to drop the field, so the inner loop stops at
                    // the first miss.
                    sameHiberarchyTemplate.removeRdtField(rdtField);
                    break;
                }
            }
        }

        return sameHiberarchyTemplate;
    }

    // 按名称查找所属网络的字段模板
    public static FieldTemplate getFieldTemplate(OPNetwork network, String fieldTemplateName)
    {
        for (Iterator itr = fieldTemplateMap.entrySet().iterator(); itr.hasNext();)
        {
            Map.Entry entry = (Map.Entry) itr.next();
            String key = (String) entry.getKey();
            // Templates are matched by the key's network name and then by name; the first match
            // in insertion order is returned.
            if (key.startsWith(network.getName() + "-"))
            {
                FieldTemplate template = (FieldTemplate) entry.getValue();
                if (template.name.equals(fieldTemplateName))
                {
                    return template;
                }
            }
        }

        return null;
    }

    // 按ID查找所属网络的字段模板
    public static FieldTemplate getFieldTemplate(OPNetwork network, int fieldTemplateID)
    {
        for (Iterator itr = fieldTemplateMap.entrySet().iterator(); itr.hasNext();)
        {
            Map.Entry entry = (Map.Entry) itr.next();
            String key = (String) entry.getKey();
            // Same network-prefix rule and insertion-order first match as the name lookup. Keys
            // also hold the template name, so two entries can share an ID; the earlier one is
            // returned.
            if (key.startsWith(network.getName() + "-"))
            {
                FieldTemplate template = (FieldTemplate) entry.getValue();
                if (template.getID() == fieldTemplateID)
                {
                    return template;
                }
            }
        }

        return null;
    }

    public String toString()
    {
        // Uses the network's alias, not its name.
        return "OPRTDB:" + this.opNetwork.getAlias();
    }
}
