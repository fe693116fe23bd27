/*
 * Represents one point of the real-time database under a parent DBNode, keeping its field bytes in
 * buffers inherited from AbstractDBObject and decoding them through a FieldTemplate picked by name
 * or by a template ID byte. readInfo and readValue fill those buffers from server replies. Static
 * field reads go through getInfo, which asks the network for the static record once and retries
 * after a failure. Dynamic field reads go through accessPoint, which puts the point on the
 * network's scan list.
 */
package pellevel.net;

import java.io.DataInputStream;
import java.io.IOException;

import pellevel.net.util.ReadHandle;

public class DBPoint extends AbstractDBObject {
	
	public final static byte AX = 0;
	
	public final static byte DX = 1;
	
	public final static byte GP = 2;
	
	public final static byte DU = 3;
	
	public final static byte R8 = 4;
	
	private DBNode parent;
	
	/**
	 * Set true by readInfo on success and by getInfo while a request is in progress.
	 */
	private boolean info_getted;
	
	boolean onScan;
	
	/**
	 * Reset to 0 by every accessPoint call.
	 */
	int dumyTime;
	
	public DBPoint(DBNode dbNode){
		this(dbNode,null);
	}
	
	public DBPoint(DBNode dbNode, String fieldTemplateName) {
		super();
		this.parent = dbNode;
		this.opNetwork = dbNode.opNetwork;
		// With no template name, the point takes the "AX" template from getDefaultFieldTemplate.
		if (fieldTemplateName != null){
			this.setFieldTemplate(OPRTDB.getFieldTemplate(opNetwork, fieldTemplateName));
		}else{
			this.setFieldTemplate(this.getDefaultFieldTemplate(opNetwork));
		}
	}

	public FieldTemplate getDefaultFieldTemplate(OPNetwork opNetwork) {
		return OPRTDB.getFieldTemplate(opNetwork, "AX");
	}

	public DBNode getParent() {
		return parent;
	}
	
	public String getGlobalName(){
		// String.valueOf turns a null parent name into "null"; e.g. parent "U1" and point "P1"
		// give "U1.P1".
		return new StringBuffer(String.valueOf(this.getParent().getGlobalName()))
		.append(".").append(this.getName()).toString();
	}

	/**
	 * 取点记录类型
	 */
	public int getRecordType(){
		try {
			// The record type is the "RT" field, so this call may trigger getInfo or accessPoint
			// depending on that field's style; any parse or lookup failure yields -1.
			return Integer.parseInt(this.getValueString("RT"));
		} catch (NumberFormatException e) {
			e.printStackTrace();
			return -1;
		} catch (OPException e) {
			e.printStackTrace();
			return -1;
		}
	}
	
	/**
	 * 取得点类型,以字符串表示
	 */
	public String getType(){
		int rt = this.getRecordType();
		// Codes outside 0 to 4, including the -1 from a failed getRecordType, fall to "N/A".
		switch (rt) {
		case AX:
			//"模拟量输入";
			return "AX";
			
		case DX:
			//"开关量输入";
			return "DX";
			
		case GP:
			//"累积量输入";
			return "GP";
			
		case DU:
			//"计数量输入";
			return "DU";
			
		case R8:
			//"64位浮点运算值";
			return "R8";
			
		default:
			return "N/A";
		}
	}
	
	/**
	 * 取得点的静态信息     
	 */
	public byte[] getPointInfo(){
		// Returns the inherited buffer itself, so changes made by the caller show in the point.
		return this.staticFixedFieldValue;
	}
	
	public boolean equals(DBPoint dbpoint){
		// Parents are compared by reference and names by content; as an overload taking DBPoint,
		// it is only chosen when the argument's static type is DBPoint.
		if (this.parent == dbpoint.getParent() && this.getName().equals(dbpoint.getName())){
			return true;
		}else{
			return false;
		}
	}
	
	public int readInfo(DataInputStream in){
		try {
			byte templateID = in.readByte();
			// A negative template ID marks a point the server does not have, and nothing more is
			// read for it.
			if (templateID < 0){
				return -1; //表示不存在要读取的点
			}
			// The template named by the ID byte is installed before the base class reads the
			// fields.
			setFieldTemplate(OPRTDB.getFieldTemplate(opNetwork, templateID));
			
			int rev = super.readInfo(in, 0);
			// A non-zero base result is reported as -2, apart from the -1 of a missing point or
			// I/O error, and info_getted is left unchanged.
			if (rev != 0) return -2;
			
		} catch (IOException ioe) {
			System.out.println("Read point info error!");
			return -1;
		}
		this.info_getted = true;
		return 0;	//表示成功读取
	}
	
	public synchronized boolean hasInfo(){
		return this.info_getted;
	}
	
	public synchronized void setHasInfo(boolean flag){
		this.info_getted = flag;
	}
	
	/**
	 * 取点的静态属性，仅在尚未取得时向服务器请求；请求失败时下次再请求
	 */
	public synchronized int getInfo() {
		if (!this.info_getted){
			// Set first: the request reads the point's ID, which is a static field itself.
			this.info_getted = true;
			int rev = this.getInfoFromDBServer();
			// A failed request clears the flag so the next call asks again; synchronized keeps two
			// threads from sending the request at once.
			this.info_getted = (rev == 0);
			return rev;
		}
		return 0;
	}
	
	private int getInfoFromDBServer(){
		int rev = opNetwork.getPointInfo(this);
		// Only a successful reply with a positive ID registers the point with its parent.
		if (rev == 0 && this.getID() > 0){
			parent.add(this, false);
		}
		return rev;
	}
	 
	/**
	 * 访问点
	 * 将点加入到auto scan list 
	 */
	public void accessPoint() {
		if (!this.onScan){
			opNetwork.addScanDBObject(this);
		}
		this.dumyTime = 0;
	}
	 
	public int readValue(DataInputStream in) {
		int rev = -1;
		try {
			int recordType = in.readByte();
			// A leading byte of -1 (0xFF) marks this section of the reply as invalid; otherwise
			// the int that follows is read and discarded.
			if (recordType == -1) {
				return -1;	//表示改部分数据无效
			}
			in.readInt();
			// Only the low four bits select the type, e.g. 0x12 gives 2, GP. The byte counts match
			// HistoryRecord.getValueLen, and an unknown type reads nothing more and returns -1.
			switch (recordType & 0x0F) {
			case DBPoint.AX:
				rev = ReadHandle.readBytes(in, this.dynamicFieldValue, 0, 6);
				break;
				
			case DBPoint.DX:
				rev = ReadHandle.readBytes(in, this.dynamicFieldValue, 0, 2);
				// Bit 0 of the second status byte is stored as a float at offset 2, so bytes 0x00
				// 0x03 put 1.0 there.
				float v = this.dynamicFieldValue[1] & 1;
				ReadHandle.put(dynamicFieldValue, 2, v);
				break;
				
			case DBPoint.GP:
				rev = ReadHandle.readBytes(in, this.dynamicFieldValue, 0, 4);
				break;
				
			case DBPoint.DU:
				rev = ReadHandle.readBytes(in, this.dynamicFieldValue, 0, 6);
				break;
				
			case DBPoint.R8:
				rev = ReadHandle.readBytes(in, this.dynamicFieldValue, 0, 10);
				break;
				
			default:
				break;
			}
		} catch (IOException ioe) {
			System.out.println("DBPoint: Read point value error!");
			return -1;
		}

		return rev;
	}
	
	public double getValue() {
		this.accessPoint();
		
		int rt = this.getRecordType();
		// Values sit after the two status bytes, except DX, which takes bit 0 of the status word;
		// unknown types give 0.
		switch (rt) {
		case AX:
			return ReadHandle.signedFloat(this.dynamicFieldValue, 2);
		case DX://数字量
			return ReadHandle.unSignedShort(this.dynamicFieldValue, 0) & 1;
		case GP://累积用 
			return ReadHandle.unSignedShort(this.dynamicFieldValue, 2);
		case DU:
			return ReadHandle.signedLong(this.dynamicFieldValue, 2);
		case R8:
			return ReadHandle.signedDouble(this.dynamicFieldValue, 2);
		}
		return 0;
	}
	
	
	/**
	 * 按字段名称取字段值，以字符串表示
	 * @throws OPException
	 */
	public String getValueString(String fieldName) throws OPException{
		if (fieldName == null) {
			throw new IllegalArgumentException("参数不能为 null.");
		} else if (fieldName.equals("")){
			throw new IllegalArgumentException("参数 字段名称 不能为 \"\" .");
		}
		RdtField rdtField = getRdtField(fieldName);
		if (rdtField == null){
			throw new OPException("根据字段名称，没有找到具体的 字段对象.");
		}
		
		byte[] valueBuf = null;

		// Dynamic fields read the dynamic buffer after accessPoint; static fields first call
		// getInfo, which may send a server request.
		if (rdtField.style == RdtField.DYNAMIC) {	//动态字段
			this.accessPoint();
			valueBuf = this.dynamicFieldValue;

		} else if (rdtField.style == RdtField.STATIC) {	//静态字段
			this.getInfo();
			valueBuf  = this.staticFixedFieldValue;
		}
		
		switch (rdtField.type) {
		case RdtField.UNKNOWN:	//未定义
			throw new OPException("未设置 字段类型 !");

		case RdtField.BYTE:
			return String.valueOf(ReadHandle.unSignedByte(valueBuf, rdtField.offset));

		case RdtField.SHORT:
			return String.valueOf(ReadHandle.signedShort(valueBuf, rdtField.offset));

		case RdtField.INT:
			return String.valueOf(ReadHandle.signedLong(valueBuf, rdtField.offset));

		case RdtField.FLOAT:
			return String.valueOf(ReadHandle.signedFloat(valueBuf, rdtField.offset));

		case RdtField.ASCII:	//定长字符串
			return ReadHandle.parseString(valueBuf, rdtField.offset, rdtField.len);
				
		case RdtField.VARCHAR:	//变长字符串
			// For VARCHAR the offset is the field's index among the variable-length static fields,
			// assigned by FieldTemplate.addRdtField, not a byte offset.
			byte[] buf = (byte[]) (staticVarFieldValue[rdtField.offset]);
			return new String(buf).trim();

		case RdtField.DOUBLE:
			return String.valueOf(ReadHandle.signedDouble(valueBuf, rdtField.offset));
			
		case RdtField.BOOLEAN:
			return String.valueOf(ReadHandle.unSignedByte(valueBuf, rdtField.offset) & 1);

		default:
			throw new OPException("未知的 字段类型!");
		}
	}
	
	public double getValueFloat(String fieldName) throws OPException{
		return Double.parseDouble(this.getValueString(fieldName));
	}

	public int getValueInt(String fieldName) throws OPException{
		// A FLOAT field's text such as "1.5" throws NumberFormatException here.
		return Integer.parseInt(this.getValueString(fieldName));
	}
}
