/*
 * Decodes one alarm record from the start of a server byte buffer into time, point ID, point type,
 * status and a current value, then exposes them through plain getters and setters. How the value
 * is read depends on the point type byte at offset 8.
 */
package pellevel.net;

import java.util.Date;

import pellevel.net.util.ReadHandle;

/**
 * AlarmData代表服务器返回的报警数据.
 * 
 */
public class AlarmData {
    
    /**
     * 报警时间.
     */
	Date date;
	
	/**
	 * 报警点ID. 
	 */
	int pID;

	/**
	 * 报警点类型. 
	 */
	byte pType;
    
	/**
	 * 报警点 过程点报警高低等级. 
	 */
	byte pLevel;
    
	/**
	 * 报警点状态. 
	 */
	int alarmStatus;

	/**
	 * 实时值.
	 */
	double value;
	/**
     * 构造AlarmData方法.
     * <p>
     * 将服务器返回的报警数据字节数组的前部分转换成AlarmData对象.
     * </p>
     * 
	 * @param buf 报警数据字节数组.
     */
	public AlarmData(byte[] buf){
        
		// Bytes from offset 0 hold seconds; multiplying by 1000 converts them to the milliseconds
		// Date expects, so 60 becomes 60000 ms.
		long t = ReadHandle.signedLong(buf, 0);
		date = new Date(t * 1000L); // 转成ms
        
		pID = ReadHandle.signedLong(buf, 4);
		alarmStatus = ReadHandle.unSignedShort(buf, 10);
		pType = buf[8];
		// 实时值的读取方式取决于报警点类型
		switch (pType) {
		// A point type matching no case leaves value at its default 0.0.
		case DBPoint.AX:
			value = ReadHandle.signedFloat(buf, 12);
			break;
		case DBPoint.DX:
			// Only the lowest status bit is kept, so status 0x0003 gives value 1.
			value = alarmStatus & 0x01;
			break;
		case DBPoint.GP:
			value = ReadHandle.unSignedShort(buf, 12);
			break;
		case DBPoint.DU:
			value = ReadHandle.signedLong(buf, 12);
			break;
		case DBPoint.R8:
			value = ReadHandle.signedFloat(buf, 12);
			break;
		}

	}

	public int getAlarmStatus() {
		return alarmStatus;
	}

	public void setAlarmStatus(int alarmStatus) {
		this.alarmStatus = alarmStatus;
	}

	public Date getDate() {
		return date;
	}

	public void setDate(Date date) {
		this.date = date;
	}

	public int getPID() {
		return pID;
	}

	public void setPID(int pID) {
		this.pID = pID;
	}

	public byte getPLevel() {
		return pLevel;
	}

	public void setPLevel(byte pLevel) {
		this.pLevel = pLevel;
	}

	public byte getPType() {
		return pType;
	}

	public void setPType(byte pType) {
		this.pType = pType;
	}

	public double getValue() {
		return value;
	}

	public void setValue(float value) {
		this.value = value;
	}
}
