/*
 * Describes one field: its name, alias, dynamic or static style, type code, offset and length,
 * uniqueness, access flag, level, default and allowed values. The allowed values are kept as one
 * comma-joined string of "value=description" entries. getRangeValue parses that string into Value
 * objects, which setDefaultValue and getValue then search.
 */
package pellevel.net;

import java.util.ArrayList;

public class RdtField 
{
	String name, alias;
	
	int style;
	public static final int DYNAMIC = 0;
	public static final int STATIC = 1;
	
	int type;
	public static final int UNKNOWN = 0;
	public static final int BYTE = 1;
	public static final int SHORT = 2;
	public static final int INT = 3;	
	public static final int FLOAT = 4;	
	public static final int ASCII = 5;	
	public static final int VARCHAR = 6;
	public static final int DOUBLE = 7;
	public static final int BOOLEAN = 8;
	
	int offset, len;	
	boolean unique;//唯一键
	boolean access;
	byte level;		
	String defaultValue;
	String rangeValue;
	
	public String getAlias() {
		return alias;
	}
	public void setAlias(String alias) {
		this.alias = alias;
	}
	public int getLen() {
		return len;
	}
	public void setLen(int len) {
		this.len = len;
	}
	public String getName() {
		return name;
	}
	public void setName(String name) {
		this.name = name;
	}
	
	public int getOffset() {
		return offset;
	}
	public void setOffset(int offset) {
		this.offset = offset;
	}
	public int getStyle() {
		return style;
	}
	public boolean setStyle(int style)
	{
		// Any other code returns false and keeps the previous style.
		if(style!=DYNAMIC && style !=STATIC)
			return false;
		this.style = style;
        return true;
	}
	public int getType() {
		return type;
	}
	public boolean setType(int type) {
		// UNKNOWN is rejected too, so type is 0 only while setType has never succeeded.
		if(type!=BYTE&&type!=SHORT&&type!=INT&&type!=FLOAT&&
		   type!=ASCII&&type!=VARCHAR&&type!=DOUBLE&&type!=BOOLEAN)
			return false;
		this.type = type;
		return true;
	}
	
	public boolean isNumberType()
	{
		// ASCII, VARCHAR and BOOLEAN count as non-numeric.
		if(this.type == BYTE || this.type ==SHORT || this.type ==INT || this.type ==FLOAT || this.type ==DOUBLE)
			return true;
		return false;
	}

	public boolean isUnique() {
		return unique;
	}
	public void setUnique(boolean unique) {
		this.unique = unique;
	}
	
	public boolean isAccess() {
		return access;
	}
	public void setAccess(boolean access) {
		this.access = access;
	}
	public String  getDefaultValue() {
		return defaultValue;
	}
	/**
	 * With no range, any default, including null, is accepted; otherwise it must equal a raw
	 * value, not a description. For range {"1=on","0=off"}, "1" is accepted and "on" returns
	 * false, leaving the old default.
	 */
	public boolean setDefaultValue(String  defaultValue) {
		Value[] value = getRangeValue();
		if(value ==null)
		{
			this.defaultValue = defaultValue;
			return true;
		}
		for(int i=0; i<value.length;i++)
		{
			if(value[i].getValue().equals(defaultValue))
			{
				this.defaultValue = defaultValue;
				return true;
			}
		}
		return false;
	}
	
	
	public Value[] getRangeValue() {
		
		// A range never set is reported as null. Split drops trailing empty strings, so the comma
		// added after each entry yields none. An empty list gives [""], reported as null.
		if(this.rangeValue == null)
			return null;
		// For example, "1=on,0=off," splits into "1=on" and "0=off"; an entry that itself contains
		// a comma would be split apart.
		String[] s1 = this.rangeValue.split("\\,");
		if(s1.length==1&&s1[0].equals(""))
			return null;
		ArrayList arr = new ArrayList();
		for(int i=0; i<s1.length; i++)
		{
			arr.add(new Value(s1[i]));
		}
		return (Value[])arr.toArray(new Value[arr.size()]);	
	}
	public Value getValue(String  fldValue) 
	{
		// Entries are scanned in stored order and the first match wins.
		Value[] value = getRangeValue();
		if(value ==null)
		{
			return null;
		}
		for(int i=0; i<value.length;i++)
		{
			if(value[i].getValue().equals(fldValue))
			{
				return value[i];
			}
			
			// Matches either the raw value or its description. Within each entry the raw value is
			// tried first; an entry without "=" has no description.
			if(value[i].toString() != null && value[i].toString().equals(fldValue))
			{
				return value[i];
			}
		}
		return null;
	}
	
	public void setRangeValue(String[] rangeValue)
	{

		// An empty array stores "", which getRangeValue reports as null.
		String tmp = "";
		for(int i=0;i<rangeValue.length;i++)
		{
			tmp+=rangeValue[i]+",";
		}
		this.rangeValue = tmp;
	}
	
	/**
	 * @exclude
	 */
	public String toString()
	{
		return "[name="+name+", alias="+alias+", style="+style+", type="+type+", offset="+offset+", len="+len+
		", unique="+unique+", access="+access+", level="+level+", defaultValue="+defaultValue+", rangeValue="+this.rangeValue+"]";
	}
	
	/**
	 * <br>
	 * 取值过滤,返回值与值意义对应
	 * @uml.dependency   supplier="pellevel.net.RdtField$Value"
	 * @uml.property  name="value"
	 */
	public class Value {
		String value, desc;
		public Value(String s){
			// "1=on" gives value "1" and description "on"; for "a=b=c" anything after the second
			// part is dropped.
			String[] s1 = s.split("\\=");
			value = s1[0];
			if(s1.length>1)
			desc = s1[1];
		}
		public Value(String _value, String _desc){
			value = _value;
			desc = _desc;
		}
		
		/**
		 * 获取实际值数字
		 * @return
		 */
		public String getValue(){
			return this.value;
		}
		
		/**
		 * Prints "null" as the description for an entry without "=".
		 */
		public String toString2(){
			return value+"="+desc;
		}
		
		/**
		 * 获取值对应字符
		 * @return
		 */
		public String  toString(){
			return desc;
		}
		
	}
	public byte getLevel() {
		return level;
	}
}
