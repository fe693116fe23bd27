/*
 * Parses an XML network configuration through the DOMParser base class and, for each RTDB element,
 * loads its attributes into network settings. The attributes go first into the network returned
 * for a null name; its name then selects the target network, which gets a copy of the attribute
 * map according to the static sourceType. Because sourceType is static, it applies to every
 * instance and must be set through setSourceType before RTDB nodes are handled. saveDocument
 * writes the held document to xuser1.xml, and main runs parse-then-save on config/net.xml.
 */
package pellevel.net;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;

import javax.xml.parsers.ParserConfigurationException;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Result;
import javax.xml.transform.Source;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import pellevel.net.util.DOMParser;

import org.w3c.dom.Attr;
import org.w3c.dom.Node;
import org.xml.sax.SAXException;

public class OPContext extends DOMParser {
	/**
	 * Shared by all instances; while never set it stays 0, which matches neither constant, so RTDB
	 * attributes are collected but copied nowhere.
	 */
	private static int sourceType;
	public static final int Source_Type_Server = 1;

	public static final int Source_type_Client = 2;

	OPContext(String xmlFilePath) throws ParserConfigurationException, SAXException, IOException {
		super(xmlFilePath);
	}

	static void setSourceType(int _source_type) {
		sourceType = _source_type;
	}

	/**
	 * Only RTDB elements are acted on; every other tag falls through with nothing done.
	 */
	protected void doCreateNode(Node node, Attr[] attrs) {
		String tagName = node.getNodeName();
		if (tagName.equals("RTDB")) {
			OPNetwork opn = OPNetwork.getNetwork(null);
			for (int i = 0; i < attrs.length; i++) {
				opn.putValue(attrs[i].getName(), attrs[i].getValue());
				System.out.print(attrs[i].getName() + " : "	+ attrs[i].getValue() + "\t");
			}
			System.out.println();
			// The name is read only after the loop, so it reflects a name attribute just loaded
			// from this element.
			OPNetwork nt = OPNetwork.getNetwork(opn.getName());
			// A server source marks the collected settings public and always copies them; a client
			// source copies them only when they are flagged private.
			if (sourceType == Source_Type_Server) {
				opn.setModify("public");
				nt.copyAttributeMap(opn.getAttributeMap());
			} else if (sourceType == Source_type_Client) {
				if (opn.isModifyPrivate()) {
					nt.copyAttributeMap(opn.getAttributeMap());
				}
			}

		}

	}

	protected void doCreateNodeEnd(Node node) {
	}

	/**
	 * The output path is relative, so it resolves against the working directory, and an existing
	 * file is overwritten.
	 */
	public void saveDocument() throws javax.xml.transform.TransformerException, FileNotFoundException {
		// 创建dom源对象
		Source source = new DOMSource(super.document);
		// 生成xml文件
		FileOutputStream out = new FileOutputStream(new File("xuser1.xml"));
		Result result = new StreamResult(out);
		// 实例化工厂对象
		TransformerFactory tFactory = TransformerFactory.newInstance();
		// 创建转换器
		Transformer transformer = tFactory.newTransformer();
		transformer.setOutputProperty(OutputKeys.ENCODING, "UTF-8"); // 设置参数
		// The finally block closes the stream even when the transform throws; a close failure is
		// only printed, so the transform's exception still propagates.
		try {
			transformer.transform(source, result); // 进行转换
		} finally {
			try {
				out.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
	}

	public static void main(String[] args) {
		String cfg = "config/net.xml";
		OPContext p = null;
		try {
			p = new OPContext(cfg);
		} catch (ParserConfigurationException e1) {
			e1.printStackTrace();
		} catch (SAXException e1) {
			e1.printStackTrace();
		} catch (IOException e1) {
			e1.printStackTrace();
		}

		// p stays null when any constructor exception was caught, and then nothing is saved.
		if (p == null) {
			return;
		}

		try {
			p.saveDocument();
		} catch (javax.xml.transform.TransformerException e) {
			e.printStackTrace();
		} catch (FileNotFoundException e) {
			e.printStackTrace();
		}

	}
};
