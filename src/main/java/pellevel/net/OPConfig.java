/*
 * Loads and saves the RTDB connection settings kept in an XML file under the user's home
 * directory. getDatabases copies each RTDB element's attributes into an OPNetwork, and
 * saveDatabase rewrites those elements from all known networks. The file used is FILE_XML, chosen
 * by setFILE_XML_Server and read again on every getConfig and saveConfig call, so it must be set
 * before loading or saving. A missing or unparsable file behaves like an empty config.
 */
package pellevel.net;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Iterator;

import javax.xml.XMLConstants;
import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.w3c.dom.Attr;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;

public class OPConfig
{
	public static final String DIR_PELLEVEL_HOME="/.pellevel";
	public static final String DIR_OP_HOME 	 =  "/.pellevel/openPlant";
	public static final String FILE_NET 	 =  "/.pellevel/openPlant/config/net.xml";	
	public static final  String FILE_NET_PRIVATE = "/.pellevel/openPlant/config/net-private.xml";
	
	/**
	 * Paths here are relative to user.home and are joined to it by plain string append in getFile.
	 */
	protected static String FILE_XML = FILE_NET;
	protected static String TAG_NODE_ROOT = "config";
	private static final String TAG_NODE_RTDB = "RTDB";
	
	static String getDirUserHomePath(){
		return System.getProperty("user.home");
	}
	
	public static String getDirPellevelHomePath(){
		return new StringBuffer(String.valueOf(getDirUserHomePath())).append(DIR_PELLEVEL_HOME).toString();
	}
	

	/**
	 * 取得相对于 System.getProperties().get("user.home")的相对路径的文件，必要时建立其父目录
	 *  @param specifyPath String
	 *  @return File
	 */
	public static File getFile(String specifyPath) throws IOException{
		// e.g. home "<home>" with FILE_NET gives "<home>/.pellevel/openPlant/config/net.xml";
		// missing parent directories are created, the file itself is not.
		String path = new StringBuffer(String.valueOf(getDirUserHomePath())).append(specifyPath).toString();
		File file = new File(path);
		if (!file.exists()){
			String parentPath = file.getParent();
			File parentDir = new File(parentPath);
			if (!parentDir.exists()){
				parentDir.mkdirs();
			}
					
		}
		return file;
	}
	
	public static void setFILE_XML_Server(boolean b){
		if(b) FILE_XML=FILE_NET;
		else FILE_XML=FILE_NET_PRIVATE;
	}
	/**
	 * 从配置文件读取所有 RTDB 数据库的配置
	 */
	static void getDatabases() throws Exception{

		Element config = getConfig();
		
		getDatabases(config);
	}

	private static void getDatabases(Element config){
		
		NodeList nodeList = config.getElementsByTagName(TAG_NODE_RTDB);
		for (int i = 0; i < nodeList.getLength(); i++) {
			// Attributes are first gathered into a network from getNetwork(null); its name then
			// selects the network that receives a copy of the attribute map.
			OPNetwork opNetwork = OPNetwork.getNetwork(null);
			Element element = (Element) nodeList.item(i);
			NamedNodeMap namedNodeMap = element.getAttributes();
			int len = namedNodeMap.getLength();
			for (int j = 0; j < len; j++) {
				Node node = namedNodeMap.item(j);
				if (node.getNodeType() == Node.ATTRIBUTE_NODE) {
					Attr attr = (Attr) node;
					opNetwork.putValue(attr.getName(), attr.getValue());
				}
			}
			OPNetwork newOPNetwork = OPNetwork.getNetwork(opNetwork.getName());
			newOPNetwork.copyAttributeMap(opNetwork.getAttributeMap());
		}
	}
	
	public static void saveDatabase()  throws Exception{

		Element config  = getConfig();
		
		//-- remove the RTDB node, then update
		NodeList nodeList = config.getElementsByTagName(TAG_NODE_RTDB);
		// The NodeList from getElementsByTagName is live, so removal runs from the end to keep the
		// remaining indices valid.
		for (int i = nodeList.getLength() - 1; i > -1; i--) {
			config.removeChild(nodeList.item(i));
		}
		
		//-- update the nodes
		Iterator itr = OPNetwork.getALlOPNetwork();
		while(itr.hasNext()){
			OPNetwork network = (OPNetwork) itr.next();
			Element element = config.getOwnerDocument().createElement(TAG_NODE_RTDB);
			// Every attribute key of the network becomes an XML attribute, so settings come back
			// unchanged through getDatabases.
			for (Iterator iterator = network.getAttributeMap().keySet().iterator(); iterator.hasNext();) {
				String key = (String) iterator.next();
				element.setAttribute(key, network.getValue(key));
			}
			config.appendChild(element);
		}
		
		saveConfig(config);
	}
	
	protected static Element getConfig() throws ParserConfigurationException,
			SAXException, IOException {

		Element config;
		
		DocumentBuilderFactory documentBuilderFactory = DocumentBuilderFactory.newInstance();
		// 不加载外部 DTD 与 schema
		documentBuilderFactory.setAttribute(XMLConstants.ACCESS_EXTERNAL_DTD, "");
		documentBuilderFactory.setAttribute(XMLConstants.ACCESS_EXTERNAL_SCHEMA, "");
		DocumentBuilder documentBuilder = documentBuilderFactory
				.newDocumentBuilder();

		// The stream is closed in finally even when parsing fails, and that failure then lands in
		// the fallback below.
		try {
			InputStream inputStream = new FileInputStream(getFile(OPConfig.FILE_XML));
			try {
				config = documentBuilder.parse(inputStream).getDocumentElement();
			} finally {
				inputStream.close();
			}
		} catch (Exception e) {
			// Missing or invalid file
			InputStream inputStream = new ByteArrayInputStream(new StringBuffer(
					"<").append(TAG_NODE_ROOT).append("/>").toString().getBytes());
			// The fallback document holds only an empty root named by TAG_NODE_ROOT, so reads see
			// no RTDB entries and a later save creates the file.
			config = documentBuilder.parse(inputStream).getDocumentElement();
			inputStream.close();
		}
		return config;
	}
	
	protected static void saveConfig(Element config) throws TransformerException, IOException{

		// -- remove the blank nodes
		NodeList childNodes = config.getChildNodes();
		// Whitespace text nodes directly under the root are dropped so the indenting transformer
		// lays out the children afresh instead of keeping old blank lines.
		for (int i = childNodes.getLength() - 1; i > -1; i--) {
			if (childNodes.item(i).getNodeType() == Node.TEXT_NODE) {
				config.removeChild(childNodes.item(i));
			}
		}
		
		// -- write down to the config file
		Transformer transformer = TransformerFactory.newInstance()
				.newTransformer();
		transformer.setOutputProperty(OutputKeys.INDENT, "yes");
		// The indent-amount key is the Xalan output property honored by the JDK's built-in
		// transformer.
		transformer.setOutputProperty(
				"{http://xml.apache.org/xslt}indent-amount", "4");
		transformer.transform(new DOMSource(config), new StreamResult(
				new ByteArrayOutputStream()));
		transformer.transform(new DOMSource(config), new StreamResult(
				getFile(OPConfig.FILE_XML)));
	}
}
