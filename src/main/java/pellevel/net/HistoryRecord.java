/*
 * Holds one historical sample of a point: a time and a raw buffer with a 2-byte status at offset 0
 * followed by the value at offset 2. The buffer is sized from OPRTDB.VERSION, 6 bytes for V1 and
 * 10 for V3, and stays null for any other version until data is set. The read methods decode a
 * reply into the buffer, and the getters interpret it by record type, by a fixed layout or through
 * a FieldTemplate.
 */
package pellevel.net;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.Serializable;
import java.util.Date;

import pellevel.net.util.ReadHandle;

public class HistoryRecord implements Serializable {
	Date recordTime;

	/**
	 * -1 matches no record type, so getValue returns 0 until a type is given.
	 */
	byte type=-1;

	byte[] recordData;

	FieldTemplate fieldTemplate;

	public HistoryRecord() {
		init();
	}

	public HistoryRecord(int rt) {
		type = (byte) rt;
		init();
	}

	/**
	 * Keeps the passed data as the record's buffer.
	 */
	public HistoryRecord(Date t, byte[] data) {
		recordTime = t;
		recordData = data;
	}

	private void init() {
		if (OPRTDB.VERSION.equals(OPRTDB.V1)) {
			this.recordData = new byte[6];
		} else if (OPRTDB.VERSION.equals(OPRTDB.V3)) {
			this.recordData = new byte[10];
		}
	}

	public Date getTime() {
		return recordTime;
	}

	public void setTime(Date dt) {
		recordTime = dt;
	}
	
	public void setStatus(short st){
		ReadHandle.put(recordData, 0, st);
	}
	
	public void setValue(int value){
		// Allocates lazily with the same version rule as init, for records built with a null
		// buffer.
		if (recordData == null) {
			if (OPRTDB.VERSION.equals(OPRTDB.V1)) {
				this.recordData = new byte[6];
			} else if (OPRTDB.VERSION.equals(OPRTDB.V3)) {
				this.recordData = new byte[10];
			}
		}
		ReadHandle.put(recordData, 2, value);
	}
	
	public void setValue(float value){
		if (recordData == null) {
			if (OPRTDB.VERSION.equals(OPRTDB.V1)) {
				this.recordData = new byte[6];
			} else if (OPRTDB.VERSION.equals(OPRTDB.V3)) {
				this.recordData = new byte[10];
			}
		}
		ReadHandle.put(recordData, 2, value);
	}

	public void setValue(double value){
		if (recordData == null) {
			if (OPRTDB.VERSION.equals(OPRTDB.V1)) {
				this.recordData = new byte[6];
			} else if (OPRTDB.VERSION.equals(OPRTDB.V3)) {
				this.recordData = new byte[10];
			}
		}
		ReadHandle.put(recordData, 2, value);
	}
	
	public byte[] getRecordData() {
		return recordData;
	}
	
	public void setData(byte[] data) {
		this.recordData = data;
	}

	public int read(DataInputStream in, int len) {
		int rev = -1;
		try {
			int t = in.readInt();
			// The server time is whole seconds; the 1000l factor makes the product a long so large
			// times don't overflow int, e.g. t = 60 gives 60000 ms.
			recordTime = new Date(t * 1000l);
			
			rev = ReadHandle.readBytes(in, this.recordData, 0, len);
		} catch (IOException ioe) {
			System.out.println("HistoryRecord: Read value error!");
			return -1;
		}
		
		return rev;
	}
	
	/**
	 * Bytes of status and value that a sample of this record type carries on the wire.
	 */
	static int getValueLen(int recordType) {
		// Unknown types, including the default -1, fall back to 6 bytes.
		int len = 6;
		switch (recordType) {
		case DBPoint.AX:
			len = 6;
			break;
		case DBPoint.DX:
			len = 2;
			break;
		case DBPoint.GP:
			len = 4;
			break;
		case DBPoint.DU:
			len = 6;
			break;
		case DBPoint.R8:
			len = 10;
			break;
		default:
			break;
		}
		return len;
	}

	public int read(DataInputStream in) {
		int rev = -1;
		try {
			int t = in.readInt();
			recordTime = new Date(t * 1000l);

			// The byte count depends on the record type, e.g. DX reads only the 2-byte status.
			int len = getValueLen(type);
			rev = ReadHandle.readBytes(in, this.recordData, 0, len);
		} catch (IOException ioe) {
			System.out.println("HistoryRecord: Read value error!");
			return -1;
		}
		
		return rev;
	}

	public double getValue() {
		if (this.recordData == null){
			return 0;
		}
		switch (type) {
		case DBPoint.AX:
			return ReadHandle.signedFloat(recordData, 2);
		case DBPoint.DX:
			// DX carries its state in bit 0 of the status word rather than after it.
			return ReadHandle.unSignedShort(recordData, 0) & 1;
		case DBPoint.GP:
			return ReadHandle.unSignedShort(recordData, 2);
		case DBPoint.DU:
			return ReadHandle.signedLong(recordData, 2);
		case DBPoint.R8:
			return ReadHandle.signedDouble(recordData, 2);
		}
		return 0;
	}

	public short getStatus() {
		return (short) ReadHandle.signedShort(recordData, 0);
	}

	public int getValueInt() {
		if (this.recordData == null){
			return 0;
		}
		// Under V1 the four value bytes are float bits and the result is truncated, e.g. 3.7 gives
		// 3; otherwise they are read as a signed int.
		if (OPRTDB.VERSION.equals(OPRTDB.V1)) {
			return (int)Float.intBitsToFloat(ReadHandle.signedLong(recordData, 2));
		}else{
			return ReadHandle.signedLong(recordData, 2);
		}
	}

	public float getValueFloat() {
		if (this.recordData == null){
			return 0;
		}
		// Always reads the four bytes at offset 2 as float bits, whatever the record type.
		return Float.intBitsToFloat(ReadHandle.signedLong(recordData, 2));
	}
	
	public float getValueFloat(String fd){
		
		// Offsets from the template index recordData directly; types not listed, such as ASCII or
		// DOUBLE, give 0.
		RdtField rdtfield = fieldTemplate.getRdtField(fd);
		switch (rdtfield.type) {
		case RdtField.BYTE:
			return  ReadHandle.unSignedByte(recordData, rdtfield.offset);
		case RdtField.SHORT:
			return  ReadHandle.signedShort(recordData, rdtfield.offset);
		case RdtField.INT:
			return  ReadHandle.signedLong(recordData, rdtfield.offset);
		case RdtField.FLOAT:
			return Float.intBitsToFloat(ReadHandle.signedLong(recordData, rdtfield.offset));
		case RdtField.BOOLEAN:
			return ReadHandle.unSignedByte(recordData, rdtfield.offset) & 1;
		default:
			return 0;
		}
		
	}

	public int getValueInt(String fd){
		
		RdtField rdtfield = fieldTemplate.getRdtField(fd);
		switch (rdtfield.type) {
		case RdtField.BYTE:
			return  ReadHandle.unSignedByte(recordData, rdtfield.offset);
		case RdtField.SHORT:
			return  ReadHandle.signedShort(recordData, rdtfield.offset);
		case RdtField.INT:
			return  ReadHandle.signedLong(recordData, rdtfield.offset);
		case RdtField.FLOAT:
			// The float is truncated toward zero, e.g. -2.9 gives -2.
			return (int)Float.intBitsToFloat(ReadHandle.signedLong(recordData, rdtfield.offset));
		case RdtField.BOOLEAN:
			return ReadHandle.unSignedByte(recordData, rdtfield.offset) & 1;
		default:
			return 0;
		}
		
	}
}
