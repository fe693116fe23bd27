package pellevel.net;

import java.util.HashMap;

/**
 * 操作协议连接信息，定义操作协议连接信息的通用操作 - 抽象类.
 * 
 */
public abstract class AbstractOPConnection implements OPConnection {
   
    // ATTRIBUTES

    /**
     * 存入连接属性的Hash集合.
     */
    private HashMap attributeMap = new HashMap();

    
    // ----------------------
    // METHODS
    // ----------------------
    
    /**
     * 操作协议连接信息 - 构造方法.
     * 修饰符默认为 private.
     */
    protected AbstractOPConnection(){
        // Seeds "modify" so that isModifyPublic and isModifyPrivate have a value to compare on a
        // new connection.
        putValue("modify", "private");
    }

    /**
     * 获取连接属性的Hash集合.
     * @return 连接属性的Hash集合.
     */
    public HashMap getAttributeMap(){
        // Returns the live map, so the caller's changes act on this connection directly.
        return attributeMap;
    }
    /**
     * 从指定的连接属性Hash集合中复制到内部该属性Hash集合.
     * 注意，复制后的Hash集合是新的。
     * @param attributeMap 要复制的连接属性Hash集合
     */
    public void copyAttributeMap(HashMap attributeMap){
        // The new map is separate from the argument, but the key and value objects are shared. It
        // replaces everything, including the "private" default, so without a "modify" key,
        // getModify returns null.
        this.attributeMap = new HashMap(attributeMap);
    }
    
    /**
     * 获取操作协议中连接属性值.
     * 
     * 注意，在设置属性名称时，要遵守其规范。
     *  
     * @param key 属性名称.
     * @return 连接属性值.
     */
    public String getValue(String key){
        return (String)attributeMap.get(key);
    }
    /**
     * 设置操作协议 连接属性值.
     * 往操作协议中的连接信息添加连接属性.
     * <br>
     * 注意，在设置属性名称时，要遵守其规范。
     * 
     * @param key 属性名称.
     * @param value 连接属性值.
     */
    public void putValue(String key, String value){
        attributeMap.put(key, value);
    }
    
    /**
     * 取得连接的描述值.
     * @return 描述 值.
     */
    public String getDesc(){
        return getValue("desc");
    }
    
    /**
     * 设置连接的描述值.
     * @param desc 新的描述 值.
     */
    public void setDesc(String desc){
        putValue("desc", desc);
    }

    /**
     * 取得连接的IP值.
     * @return IP 值.
     */
    public String getIP(){
        return getValue("ip");
    }
    
    /**
     * 设置连接的IP值.
     * @param ip 新的IP 值.
     */
    public void setIP(String ip){
        putValue("ip", ip);
    }
    
    /**
     * 取得连接的操作协议名称值.
     * @return 操作协议名称值.
     */
    public String getName(){
        return getValue("name");
    }
    
    /**
     * 设置连接的操作协议名称值.
     * @param name 操作协议名称值.
     */
    public void setName(String name){
        putValue("name", name);
    }

    /**
     * 取得连接的别名值.
     * @return 别名值.
     */
    public String getAlias(){
        return getValue("alias");
    }
    
    /**
     * 设置连接的别名值.
     * @param alias 别名值.
     */
    public void setAlias(String alias){
        putValue("alias", alias);
    }
    
    /**
     * 取得连接的端口值.
     * @return 端口值.
     */
    public int getPort(){
        // Values are kept as strings. A missing or non-numeric "port" throws
        // NumberFormatException, and the same holds for "timeout".
        return Integer.parseInt(getValue("port"));
    }
    
    /**
     * 设置连接的端口值.
     * @param port 端口值.
     */
    public void setPort(int port){
        putValue("port", String.valueOf(port));
    }
    
    /**
     * 判断连接是否为刷新标志.
     * 若其缺省，则返回 false.
     * @return 连接的刷新标志: true：是. false：否.
     */
    public boolean isRefresh(){
        String refresh = getValue("refresh");
        // Matched without regard to case. Any other text, or no value at all, counts as false.
        if(refresh != null && refresh.equalsIgnoreCase("true")){
            return true;
        }
        return false;
    }
    
    /**
     * 设置连接是否为刷新标志.
     * @param refresh 连接是否刷新：true：是. false：否.
     */
    public void setRefresh(boolean refresh){
        putValue("refresh", String.valueOf(refresh));
    }
    
    /**
     * 取得连接的超时时间值.
     * @return 超时时间值.
     */
    public int getTimeout(){
        return Integer.parseInt(getValue("timeout"));
    }
    
    /**
     * 设置连接的超时时间值.
     * @param timeout 超时时间值.
     */
    public void setTimeout(int timeout){
        putValue("timeout", String.valueOf(timeout));
    }
    
    /**
     * 获取连接的修饰符值.
     * @return 修饰符值.
     */
    public String getModify(){
        return getValue("modify");
    }
    
    /**
     * 设置连接的修饰符值.
     * @param modify 修饰符值.
     */
    public void setModify(String modify){
        if( !isLegitimacyModify(modify) ){
            throw new IllegalArgumentException("参数必须是："
                    +"MODIFY_PUBLIC 或 MODIFY_PRIVATE !");
        }
        putValue("modify", modify);
    }
    
    /**
     * 判断修饰符值是否为合理值.
     * 合理值为 public 或 private。
     * @param modify 修饰符值.
     * @return 修饰符的值是否为合理的.
     */
    private boolean isLegitimacyModify(String modify){
        // Only the exact lower-case "public" or "private" is legitimate.
        if( MODIFY_PUBLIC.equals(modify) || MODIFY_PRIVATE.equals(modify) ){
            return true;
        } else {
            return false;
        }
        
    }

    /**
     * 判断 修饰符值 是否为公共的.
     * @return 修饰符值是否为 public.
     */
    public boolean isModifyPublic(){
        // Throws NullPointerException when "modify" has no value.
        return getModify().equals("public");
    }
    /**
     * 判断 修饰符值 是否为私有的.
     * @return 修饰符值是否为 private.
     */
    public boolean isModifyPrivate(){
        return getModify().equals("private");
    }
    
    /**
     * 返回代表该操作协议通信连接信息的描述字符串.
     * 本方法将输出于别名值。
     * @return 代表该操作协议通信连接信息的描述字符串.
     */
    public String toString(){
        // Returns null if no alias was ever set.
        return getAlias();
    }
    
    /**
     * 获取连接信息属性集合的字符串表示.
     * @return 连接信息属性集合的字符串
     */
    public String toStringAttributes(){
        return attributeMap.toString();
    }
    
}
