package pellevel.net;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Iterator;

import pellevel.net.util.ReadHandle;

/**
 * 在线实时数据库，对象数据 抽象类.
 * 
 * <p>
 * 在线实时数据库中对象的统称.<br>
 * 其中包含数据模板信息{@link FieldTemplate}，以及管理该数据模板信息的操作（读取，添加，修改 等等）.
 * 
 * </p>
 * 
 * @see FieldTemplate
 */
public abstract class AbstractDBObject {

	/**
	 * 该数据对象属于的操作协议，也就是通信所用协议.
	 */
	protected OPNetwork opNetwork;

	/**
	 * 数据对象的数据模板.
	 * <p>
	 * 属性内容为：与该数据对象相关连的数据字段模板.
	 * </p>
	 */
	protected FieldTemplate fieldTemplate;

	/**
	 * 对象中 "静态，定长" 类型的字段值.
	 */
	protected byte[] staticFixedFieldValue;

	/**
	 * 对象中 "静态，变长" 类型的字段值.
	 * <p>
	 * 这个对应模板中变长字段，即换成对应的字节数组形式。<br>
	 * Object[i]为byte[]。
	 * </p>
	 */
	protected Object[] staticVarFieldValue;

	/**
	 * <p>
	 * 当该标志为真时，则表示对象信息(此处信息不包括动态字段信息)己经被读取，或己加载.
	 * </p>
	 */
	protected boolean isReadInfo;

	/**
	 * 对象中 "动态，定长" 类型的字段值.
	 */
	protected byte[] dynamicFieldValue;

	/**
	 * 获取 在线实时数据库 的操作协议.
	 * <p>
	 * 即要与/正在连接 该数据对象的数据库 所使用的操作协议.
	 * </p>
	 * 
	 * @return 若该对象已添加到操作协议中，则返回该操作协议；<br>
	 *         否则，返回 null。
	 */
	public OPNetwork getOPNetwork() {
		return opNetwork;
	}

	/**
	 * 获取该数据对象，所关联的字段模板.
	 * 
	 * @return 该数据对象，所关联的字段模板.默认的值是null. 该值是数据对象所属类型对应的模板.
	 */
	public FieldTemplate getFieldTemplate() {
		return fieldTemplate;
	}

	/**
	 * 设置一个新的对象 字段数据模板.
	 * <p>
	 * 与指定的对象字段数据模板相关联.
	 * </p>
	 * 
	 * @param fieldTemplate
	 *            指定的对象字段数据模板.
	 * @see #getFieldTemplate()
	 */
	public void setFieldTemplate(FieldTemplate fieldTemplate) {
		// Replaces all three value buffers with new ones sized from the template, so any values
		// read or put earlier are dropped. Call this before readInfo or putValue.
		this.fieldTemplate = fieldTemplate;

		// 取得与字段模板对应的 静态，定长字段长度;
		staticFixedFieldValue = new byte[fieldTemplate
				.getStaticFixedField_ValueLen()];
		staticVarFieldValue = new Object[fieldTemplate
				.getStaticVarFieldMap().size()];

		// 动态字段缓冲区的长度取决于协议版本
		if (OPRTDB.VERSION.equals(OPRTDB.V1)) {
			dynamicFieldValue = new byte[6];
		} else if (OPRTDB.VERSION.equals(OPRTDB.V3)) {
			dynamicFieldValue = new byte[10];
		}
	}

	/**
	 * 根据指定的字 段名称，获取对应的 {@link RdtField RdtField} 对象.
	 * 
	 * @param fieldName
	 *            字段名称.
	 * @return 若 字段名称无对应字段对象，则返回为 null；<br>
	 *         否则，返回对应的 RdtField 对象.
	 */
	 public RdtField getRdtField(String fieldName) {
		return fieldTemplate.getRdtField(fieldName);
	}

	/**
	 * 获取对应字段名称的 字段值.
	 * <p>
	 * 这里是以指定的字段名称，去获取相応的字段对象 {@link RdtField RdtField}.<br>
	 * 返回值是这样的：它直接读取字段值，然后转化成字符串返回。具体情况可分为：
	 * </p>
	 * <ul>
	 * <li>当字段值类型为基本数据类型时，则按基本数据类型，返回其相应的字符串。</li>
	 * <li>当字段值类型为数组时，则按字符的方式读取，截去字符串两端的空格（用 String
	 * 类的 trim() 方法处理），然后直接返回。</li>
	 * <li>当字段值类型为其它时，则抛出 {@link OPException OPException} 异常.</li>
	 * </ul>
	 * 
	 * @param fieldName
	 *            字段名称.
	 * @return 字段值.
	 * @exception OPException
	 *                字段值类型为其它 或 根据字段名称，没有找到具体的 字段对象.
	 * @exception IllegalArgumentException
	 *                指定的字段名称为 null 或  ""。
	 */
	public String getValueString(String fieldName) throws OPException {
		if(fieldName == null){
			throw new IllegalArgumentException("参数不能为 null.");
		}
		if(fieldName.equals("")){
			throw new IllegalArgumentException("参数 字段名称 不能为 \"\" .");
		}
		RdtField rdtField = getRdtField(fieldName);
		if (rdtField == null) {
			throw new OPException("根据字段名称，没有找到具体的 字段对象.");
		}
		byte[] valueBuf = null;
		// Style 0 reads the dynamic buffer and style 1 the fixed buffer. For any other style
		// valueBuf stays null, and only type 6 works, because it does not use valueBuf.
		if (rdtField.style == RdtField.DYNAMIC) { // 动态字段
			valueBuf = dynamicFieldValue;
		} else if (rdtField.style == RdtField.STATIC) { // 静态，定长字段
			valueBuf = staticFixedFieldValue;
		}
		switch (rdtField.type) {
		case RdtField.UNKNOWN: // 未设置
			throw new OPException("未设置 字段类型 !");
		case RdtField.BYTE: // 无符号字节
			return String.valueOf(ReadHandle.unSignedByte(valueBuf,
					rdtField.offset));
		case RdtField.SHORT:
			return String.valueOf(ReadHandle
					.signedShort(valueBuf, rdtField.offset));
		case RdtField.INT:
			// Type 3 is read with signedLong, which yields the 4-byte int. AlarmData stores its
			// result straight into an int.
			return String
					.valueOf(ReadHandle.signedLong(valueBuf, rdtField.offset));
		case RdtField.FLOAT:
			return String.valueOf(ReadHandle.signedFloat(valueBuf,
					rdtField.offset));
		case RdtField.ASCII: // 定长字符串
			return new String(valueBuf, rdtField.offset, rdtField.len).trim();
		case RdtField.VARCHAR: // 变长字符串，offset 为变长字段值数组的索引
			// For type 6, offset is an index into staticVarFieldValue, not a byte position. The
			// slot stays null until readInfo or putValue fills it.
			byte[] buf = (byte[]) staticVarFieldValue[rdtField.offset];
			return new String(buf).trim();
		case RdtField.DOUBLE:
			return String.valueOf(ReadHandle.signedDouble(valueBuf,
					rdtField.offset));
		case RdtField.BOOLEAN: // 位值，只取最低位
			// Only the lowest bit counts: a stored byte 0x03 reads as "1".
			return String.valueOf(ReadHandle.unSignedByte(valueBuf,
					rdtField.offset) & 0x01);
		default:
			throw new OPException("未知的 字段类型!");
		}
	}

	/**
	 * 设置对应字段名称的 字段值.
	 * <p>
	 * 这里是以指定的字段名称，去获取相応的字段对象 {@link RdtField RdtField}.<br>
	 * 当设置值时，这里是将字符串转化成字段值类型值，然后再保存。具体情况可分为：
	 * </p>
	 * <ul>
	 * <li>当字段值类型为基本数据类型时，则按基本数据类型，转化字段值 并 保存。</li>
	 * <li>当字段值类型为数组时，则按字符的方式，转化字段值 并 保存。</li>
	 * <li>当字段值类型为其它时，则抛出 {@link OPException OPException} 异常.</li>
	 * </ul>
	 * 
	 * @param fieldName
	 *            字段名称.
	 * @param fieldValue
	 *            字段值。类型必须转化为 可以在该字段上转换的 字符串类型. 例如，字段值类型为 Short ，则 该字符串参数应
	 *            该 转换成 Short, 并成功 即，字段值类型 与 字符串类型 一一对应。<br>
	 *            若 字段值类型为定长字符串，而其实际长度比该字段实际长度要短时，会自动以 \0
	 *            方式补其后面的数据。
	 * @exception OPException
	 *                字段值类型为其它、字段为动态字段 或 根据字段名称，没有找到具体的 字段对象.
	 * @exception NumberFormatException
	 *                将字段值转换成该字段所需要的数值类型失败.
	 * @exception IllegalArgumentException
	 *                若参数中有一个为 null，或字段名称为""时，则抛出该异常。
	 */
	public void putValue(String fieldName, String fieldValue)
			throws OPException {
		if(fieldName == null || fieldValue == null){
			throw new IllegalArgumentException("参数不能为 null.");
		}
		if(fieldName.equals("")){
			throw new IllegalArgumentException("参数 字段名称 不能为 \"\" .");
		}
		RdtField rdtField = getRdtField(fieldName);
		if (rdtField == null) {
			throw new OPException("根据字段名称，没有找到具体的 字段对象.");
		}

		// Writes below go only to the static buffers, so dynamic fields are turned away before any
		// parsing.
		if (rdtField.style == RdtField.DYNAMIC) {
			throw new OPException("目前，该方法暂时不支持动态 字段!");
		}

		switch (rdtField.type) {
		// Types 1 and 8 are both parsed with Byte.parseByte, so only -128..127 is accepted. "200"
		// throws NumberFormatException even though type 1 reads back unsigned.
		case RdtField.BYTE:
		case RdtField.BOOLEAN:
			ReadHandle.put(staticFixedFieldValue, rdtField.offset, Byte
					.parseByte(fieldValue));
			break;
		case RdtField.SHORT:
			ReadHandle.put(staticFixedFieldValue, rdtField.offset, Short
					.parseShort(fieldValue));
			break;
		case RdtField.INT:
			ReadHandle.put(staticFixedFieldValue, rdtField.offset, Integer
					.parseInt(fieldValue));
			break;
		case RdtField.FLOAT:
			ReadHandle.put(staticFixedFieldValue, rdtField.offset, Float
					.parseFloat(fieldValue));
			break;
		case RdtField.ASCII:
			// Clear the whole slot first so a shorter value leaves \0 padding, not the old tail.
			// Writing "AB" over "ABCD" then reads back as "AB".
			for (int i = rdtField.offset; i < rdtField.offset + rdtField.len; i++) {
				staticFixedFieldValue[i] = 0;
			}
			ReadHandle.put(staticFixedFieldValue, rdtField.offset, rdtField.len,
					fieldValue);
			break;
		case RdtField.VARCHAR:
			OPNetwork.logger.info(new StringBuffer("rdtField.offset").append(rdtField)
								.append("\n").append(fieldValue)
								.toString());
			
			// Stored trimmed, as bytes in the platform default charset. writeInfo sends its length
			// as a short.
			staticVarFieldValue[rdtField.offset] = fieldValue.trim().getBytes();
			break;
		case RdtField.DOUBLE:
			ReadHandle.put(staticFixedFieldValue, rdtField.offset, Double
					.parseDouble(fieldValue));
			break;
		default:
			throw new OPException("未知的 字段类型!");
		}
	}

	/**
	 * 将该对象的字段值读入内存.
	 * <p>
	 * 先读取对象的 定长字段值，再依次读取每个变长字段值（长度 + 内容）.
	 * </p>
	 * 
	 * @param in
	 *            数据输入流.
	 * @param offset 定长字段值缓冲区中开始写入的位置.
	 * @return 成功时返回 0；读取失败时返回 -1.
	 */
	protected int readInfo(DataInputStream in, int offset) {
		try {			
			// Field: "staticFixedFieldValue"
			ReadHandle.readBytes(in, staticFixedFieldValue, offset,
					staticFixedFieldValue.length-offset);
			
			// Field: "staticVarFieldValue"
			if( !fieldTemplate.getStaticVarFieldMap().isEmpty() ){
				Iterator itr = fieldTemplate.getStaticVarFieldMap()
						.values().iterator();
				int i=0;
				while(itr.hasNext()){
					itr.next();
					// Each variable field on the wire is a signed 2-byte length followed by that
					// many bytes. The fields come in the template map's iteration order, which
					// must match writeInfo's order.
					short len = in.readShort();
					byte[] buf = new byte[len];
					in.readFully(buf, 0, len);
					staticVarFieldValue[i++] = buf;
				}
			}
			
			return 0;
		} catch (Exception e) {
			System.out.println(new StringBuffer("Read ").append(
					this.getClass().getName()).append(" field value error!")
					.toString());
		}
		return -1;
	}

	/**
	 * 将本对象的所有字段值写入指定的输出流.
	 * <p>
	 * 先写入字段模板ID，再写入内存中的 定长字段值信息.<br>
	 * 变长的字段值信息，先写入字段值的长度，再写入字段值；无值时只写入长度 0。
	 * </p>
	 * 
	 * @param out
	 *            数据输出流，数据将写入于此.
	 * @return 成功时返回 0；写入失败时返回 -1.
	 */
	protected int writeInfo(DataOutputStream out) {
		OPNetwork.logger.entering(this
				.getClass().getName(), "writeInfo(DataOutputStream out)");

		try {
			// 数据对象的 字段模板ID
			out.writeByte(fieldTemplate.getID());

			// 静态，定长字段值写入输出流
			out.write(staticFixedFieldValue, 0, staticFixedFieldValue.length);
			
			// 静态，变长字段值以长度指明内容写入输出流
			if( !fieldTemplate.getStaticVarFieldMap().isEmpty() ){
				Iterator itr = fieldTemplate.getStaticVarFieldMap()
						.values().iterator();
				int i=0;
				while(itr.hasNext()){
					// The index i walks the array in step with the iterator. The iterator only
					// sets the count, which equals the array length from setFieldTemplate.
					byte[] buf = (byte[])staticVarFieldValue[i++];
					if(buf != null && buf.length != 0){
						int len = buf.length;
						// writeShort keeps the low 16 bits, so a length above 32767 reads back as
						// negative.
						out.writeShort(len);
						out.write(buf);
					} else {
						// Null and empty are both sent as length 0, so reading back gives an empty
						// array, never null.
						out.writeShort(0);
					}
					itr.next();
				}
			}
			
		} catch (IOException ioe) {
			ioe.printStackTrace();
			return -1;
		}
		
		OPNetwork.logger.exiting(this
				.getClass().getName(), "writeInfo(DataOutputStream out)");

		return 0;
	}

	/**
	 * 取得对象的ID值.
	 * 
	 * @return 对象的ID值；读取或转换失败时返回 0.
	 */
	public int getID() {
		try {
			String value = getValueString("ID");			
			try {
				return Integer.parseInt(value);
			} catch(NumberFormatException e){
				e.printStackTrace();
			}
		} catch (OPException e) {
			e.printStackTrace();
		}
		// A missing ID field and a non-numeric value both give 0, which cannot be told apart from
		// a real ID of 0.
		return 0;
	}
	/**
	 * 设定对象的 ID值.
	 * @param id 对象的ID值.
	 */
	public void setID(int id){
		try {
			putValue("ID", String.valueOf(id));
		} catch (OPException e) {
			e.printStackTrace();
		}
	}

	/**
	 * 获得数据对象名称.
	 * <p>
	 * 过程点(测点)名称，即过程点标志.
	 * </p>
	 * 
	 * @return 对象名称.
	 */
	public String getName() {
		try {
			return getValueString("PN");
		} catch (OPException e) {
			e.printStackTrace();
		}
		return null;
	}
	/**
	 * 设置数据对象名称.
	 * @param name 新的名称值.
	 */
	public void setName(String name) {
		try {
			// String.valueOf(null) gives "null", so a null name is stored as the text "null"
			// rather than rejected.
			putValue("PN", String.valueOf(name));
		} catch (OPException e) {
			e.printStackTrace();
		}
	}

	/**
	 * 获取对象的描述.
	 * <p>
	 * 过程点(测点)的扼要说明.
	 * </p>
	 * 
	 * @return 对象的扼要说明.
	 */
	public String getDesc() {
		try {
			return getValueString("ED");
		} catch (OPException e) {
			e.printStackTrace();
		}
		return null;
	}

}
