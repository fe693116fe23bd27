/*
 * Describes the field layout of a record type: each RdtField is filed by name as dynamic, static
 * fixed-length or static variable-length, in insertion-ordered maps. Lookups by name search those
 * three groups in that order, and the static views list fixed before variable fields.
 */
package pellevel.net;

import java.util.LinkedHashMap;
import java.util.Map;

public class FieldTemplate {
	
	private int id;
	
	String name;
	
	/**
	 * 字段模板中所有 静态定长字段 的信息集合
	 */
	private Map staticFixedFieldMap;
	
	private Map staticVarFieldMap;
	
	/**
	 * Holds offset plus length of the last fixed field added, not a maximum, so it equals the
	 * record length only when fields are added in offset order.
	 */
	int staticFixedField_ValueLen;
	
	/**
	 * 字段模板中所有 动态字段 的信息集合
	 */
	private Map dynamicFieldMap;	
	
	/**
	 * 动态字段所有字段值的总长度
	 */
	private int dynamicFieldValueLen;
	
	public FieldTemplate(int id){
		super();
		this.id = id;

		staticFixedFieldMap = new LinkedHashMap();
		staticVarFieldMap = new LinkedHashMap();
		dynamicFieldMap = new LinkedHashMap();
	}

	public static boolean isVarRdtField(RdtField rdtField){
		if (rdtField.type == RdtField.VARCHAR){	//变长字符串
			return true;
		}else{
			return false;
		}
	}
	
	void addRdtField(RdtField rdtField){
		switch (rdtField.style) {
		case RdtField.DYNAMIC:	//动态字段
			dynamicFieldMap.put(rdtField.name,rdtField);
			break;
		case RdtField.STATIC:	//静态字段
			if (isVarRdtField(rdtField)){
				staticVarFieldMap.put(rdtField.name,rdtField);
				// A variable field's offset becomes its index in the map, e.g. the third one added
				// gets 2; re-adding an existing name keeps the size, so the offset becomes the
				// last index.
				rdtField.offset = staticVarFieldMap.size() - 1;//==》偏移技术
			}else{
				staticFixedFieldMap.put(rdtField.name,rdtField);
				// e.g. a field at offset 8 with length 4 sets the length to 12.
				staticFixedField_ValueLen = rdtField.offset + rdtField.len;
			}
			break;
		default:
			break;
		}
		
	}
	
	void removeRdtField(RdtField rdtField){
		switch (rdtField.style) {
		case RdtField.DYNAMIC:	//动态字段
			dynamicFieldMap.remove(rdtField.name);
			break;
		case RdtField.STATIC:	//静态字段
			if (isVarRdtField(rdtField)){
				staticVarFieldMap.remove(rdtField.name);
				rdtField.offset = staticVarFieldMap.size() - 1;
			}else{
				staticFixedFieldMap.remove(rdtField.name);
			}
			break;
		default:
			break;
		}
	}
	
	int getStaticFixedField_ValueLen(){
		return staticFixedField_ValueLen;
	}
	
	Map getStaticFixedFieldMap() {
		return staticFixedFieldMap;
	}
	
	Map getStaticVarFieldMap() {
		return staticVarFieldMap;
	}
	
	/**
	 * 字段模板中所有 静态字段 的信息集合
	 */
	public Map getStaticFieldMap() {
		// Builds a fresh map on each call; a name present in both groups ends up with the variable
		// entry.
		Map staticFieldMap = new LinkedHashMap();
		staticFieldMap.putAll(staticFixedFieldMap);
		staticFieldMap.putAll(staticVarFieldMap);
		return staticFieldMap;
	}
	
	/**
	 * 字段模板中所有 动态字段 的信息集合
	 */
	public Map getDynamicFieldMap() {
		// Returns the live map, unlike the copies built by getStaticFieldMap and getAllFieldMap.
		return dynamicFieldMap;
	}

	
	public Map getAllFieldMap() {
		Map allFieldMap = new LinkedHashMap();
		allFieldMap.putAll(this.getStaticFieldMap());
		// Dynamic entries are added last and win on a shared name, matching getRdtField's
		// dynamic-first search.
		allFieldMap.putAll(this.getDynamicFieldMap());
		return allFieldMap;
	}
	
	public RdtField getRdtField(String fieldName) {
		//动态部分
		RdtField rdtField = (RdtField) dynamicFieldMap.get(fieldName);
		if (rdtField != null) {
			return rdtField;
		}
		//静态，定长部分
		rdtField = (RdtField) staticFixedFieldMap.get(fieldName);
		if (rdtField != null) {
			return rdtField;
		}		
		//静态，变长部分
		rdtField = (RdtField) staticVarFieldMap.get(fieldName);
		if (rdtField != null) {
			return rdtField;
		}
		return null;
	}
	
	/**
	 * 仅仅更改属性值（有超过属性范围的可能）
	 *  @param fieldName String
	 *  @param rdtField RdtField
	 *  @return boolean
	 */
	boolean setRdtField(String fieldName, RdtField rdtField){
		RdtField field = getRdtField(fieldName);
		if (field != null){
			// The replacement stays under fieldName in whichever group already holds it, even if
			// rdtField.name differs; offsets and lengths are not recomputed.
			if (dynamicFieldMap.containsKey(fieldName)) {
				dynamicFieldMap.put(fieldName, rdtField);
			} else if (staticFixedFieldMap.containsKey(fieldName)) {
				staticFixedFieldMap.put(fieldName, rdtField);
			} else {
				staticVarFieldMap.put(fieldName, rdtField);
			}
			return true;
		}
		return false;
	}
	
	public int getID() {
		return id;
	}

}
