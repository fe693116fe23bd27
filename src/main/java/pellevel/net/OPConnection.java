/*
 * Collects constants shared by the network classes: connection attribute names, request type
 * codes, request URL identifiers, history value classes and negative error codes.
 */
package pellevel.net;

public interface OPConnection {

    // -- attribute keys
    public static final String NAME = "name";

    public static final String ALIAS = "alias";

    public static final String DESC = "desc";

    public static final String IP = "ip";

    public static final String PORT = "port";

    public static final String TIMEOUT = "timeout";

    public static final String REFRESH = "refresh";

    public static final String MODIFY = "modify";
    
    public static final String MODIFY_PUBLIC = "public"; //服务器配置
    
    public static final String MODIFY_PRIVATE = "private"; // 本机私有配置
    
    // -- database request type
    public static final int REQUEST_DELETE = 140;

    public static final int REQUEST_INSERT = 130;

    public static final int REQUEST_UPDATE = 120;

    public static final int REQUEST_SELECT = 110;
    
    //id
    public static final int URL_DB_SCHEME = 0x20000000;
    /**
     * The identifiers in this block differ only in their top byte, e.g. 0x21000000 and 0x22000000,
     * leaving the low 24 bits clear.
     */
    public static final int URL_NODE_OBJECT_ID = 0x21000000;
    public static final int URL_NODE_OBJECT_INFO = 0x22000000;
    public static final int URL_NODE_OBJECT_DYNAMIC = 0x23000000;
    public static final int URL_NODE_SUB_OBJECT_ID = 0x24000000;
    public static final int URL_NODE_SUB_OBJECT_INFO = 0x25000000;
    public static final int URL_NODE_SUB_OBJECT_DYNAMIC = 0x26000000;
    
    public static final int URL_ROOT_CHILD = 0x2c000000;
    public static final int URL_UNIT_CHILD = 0x2a000000;
    
    /**
     * MAGIC_NUMBER and SOCKET_FLAG hold the same value.
     */
    public static final int MAGIC_NUMBER = 0x10203040;
    public static final int SOCKET_FLAG = 0x10203040;
    
    
    /**
     * Unlike the other URL identifiers, URL_POINT_DYNAMIC is zero.
     */
    public static final int URL_POINT_DYNAMIC = 0x00000000;
    public static final int URL_POINT_HISTORY = 0x02000000;
    public static final int URL_ALARM_HISTORY = 0x30000000;
    public static final int URL_DIR_SERVICE = 	0x0e000000;
    public static final int URL_FILE_SERVICE = 	0x0f000000;
    
    // Type
    // 5:样本值 0:平均值 1:极大值 2:极小值 3:累积值 4:统计值

    //class type
    public static final short HIS_VALUE_SAMPLE 	= 5;

    public static final short HIS_VALUE_AVG 	= 0;
    
    public static final short HIS_VALUE_MAX 	= 1;
    
    public static final short HIS_VALUE_MIN 	= 2;
    
    public static final short HIS_VALUE_FLOW 	= 3;
    
    public static final short HIS_VALUE_STAT 	= 4;
	
	/**
	 * The DBE codes run from -1001 down to -1008, each negative so none can be mistaken for the 0
	 * that the DBPoint methods return on success.
	 */
	public static final int DBE_UNSUPPORT = -1001;       //不支持
	
	public static final int DBE_EXIST = -1002;         //已存在

	public static final int DBE_NEXIST = -1003;       //不存在

	public static final int DBE_DUPLICATE = -1004;       //重复项

	public static final int DBE_CREATE = -1005;          //创建错误
	
	public static final int DBE_LIMIT = -1006;          //不满足数量范围限制

	public static final int DBE_PARENT = -1007;        //父节点错误
	
	public static final int NETERROR = -1008;             //网络异常
}
