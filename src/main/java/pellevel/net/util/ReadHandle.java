/*
 * Static helpers that decode and encode big-endian integers, floats, doubles and fixed-length
 * strings in byte arrays, and read zero-terminated strings and fixed byte counts from a stream.
 * The wider readers are built from unSignedShort and signedLong, and the put overloads split
 * values along the same lines, so a value put at an offset reads back from that offset with the
 * matching reader. No bounds are checked beyond those of the array itself.
 */
package pellevel.net.util;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.IOException;

/**
 * 报文与字段缓冲区的读写工具，字节序为高位在前（与 DataInputStream 相同）.
 */
public class ReadHandle {

	/**
	 * 读取以 0 结尾的字符串，结尾的 0 不计入.
	 */
	public static String readCString(DataInputStream in) throws IOException {
		ByteArrayOutputStream buf = new ByteArrayOutputStream();
		byte b;
		// Reads until a zero byte; if the stream ends first, readByte throws EOFException.
		while ((b = in.readByte()) != 0) {
			buf.write(b);
		}
		// Bytes are decoded with the platform default charset, as in parseString and the string
		// put.
		return new String(buf.toByteArray());
	}

	/**
	 * 读满 len 个字节到 buf 的 offset 处.
	 * @return 成功时返回 0
	 */
	public static int readBytes(DataInputStream in, byte[] buf, int offset, int len) throws IOException {
		// readFully either fills all len bytes or throws, so 0 is the only return value.
		in.readFully(buf, offset, len);
		return 0;
	}

	public static int unSignedByte(byte[] buf, int offset) {
		return buf[offset] & 0xFF;
	}

	public static int signedShort(byte[] buf, int offset) {
		// The cast keeps the low 16 bits as signed: bytes FF 38 give 65336, then -200.
		return (short) unSignedShort(buf, offset);
	}

	public static int unSignedShort(byte[] buf, int offset) {
		return (unSignedByte(buf, offset) << 8) | unSignedByte(buf, offset + 1);
	}

	/**
	 * 4 字节整数.
	 */
	public static int signedLong(byte[] buf, int offset) {
		// Reads 4 bytes: 00 01 00 02 gives 65538.
		return (unSignedShort(buf, offset) << 16) | unSignedShort(buf, offset + 2);
	}

	public static float signedFloat(byte[] buf, int offset) {
		return Float.intBitsToFloat(signedLong(buf, offset));
	}

	public static double signedDouble(byte[] buf, int offset) {
		long high = signedLong(buf, offset);
		// The mask stops the low word's sign bit from spreading into the high 32 bits when the two
		// are combined.
		long low = signedLong(buf, offset + 4) & 0xFFFFFFFFL;
		return Double.longBitsToDouble((high << 32) | low);
	}

	/**
	 * 定长字符串，去掉两端的空格与补位的 \0.
	 */
	public static String parseString(byte[] buf, int offset, int len) {
		// trim strips every char up to space, \0 padding included, at both ends.
		return new String(buf, offset, len).trim();
	}

	public static void put(byte[] buf, int offset, byte value) {
		buf[offset] = value;
	}

	public static void put(byte[] buf, int offset, short value) {
		// High byte first: 0x1234 is stored as 12 34.
		buf[offset] = (byte) (value >> 8);
		buf[offset + 1] = (byte) value;
	}

	public static void put(byte[] buf, int offset, int value) {
		put(buf, offset, (short) (value >> 16));
		put(buf, offset + 2, (short) value);
	}

	public static void put(byte[] buf, int offset, float value) {
		put(buf, offset, Float.floatToIntBits(value));
	}

	public static void put(byte[] buf, int offset, double value) {
		long bits = Double.doubleToLongBits(value);
		put(buf, offset, (int) (bits >> 32));
		put(buf, offset + 4, (int) bits);
	}

	/**
	 * 写入定长字符串，超出 len 的部分截去.
	 */
	public static void put(byte[] buf, int offset, int len, String value) {
		// A shorter string leaves the bytes after it in the field as they were.
		byte[] bytes = value.getBytes();
		System.arraycopy(bytes, 0, buf, offset, Math.min(len, bytes.length));
	}
}
