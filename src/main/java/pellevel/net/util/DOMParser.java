/*
 * Parses an XML file or URL into a DOM document in the constructor and walks its elements depth
 * first. For each element it calls doCreateNode on entry and doCreateNodeEnd after all of that
 * element's children. The callbacks run during the subclass's super(...) call, before the
 * subclass's own field initialisers run.
 */
package pellevel.net.util;

import java.io.File;
import java.io.IOException;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Attr;
import org.w3c.dom.Document;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;

/**
 * XML 解析基类：解析文件或 URL，并按文档顺序逐个元素回调子类.
 */
public abstract class DOMParser {

	protected Document document;

	/**
	 * @param xmlFilePath 文件路径，或 http:// 等形式的 URL
	 */
	protected DOMParser(String xmlFilePath) throws ParserConfigurationException, SAXException, IOException {
		DocumentBuilder builder = DocumentBuilderFactory.newInstance().newDocumentBuilder();
		// A "://" found after the first character selects the URI form; any other string is taken
		// as a file path.
		if (xmlFilePath.indexOf("://") > 0) {
			document = builder.parse(xmlFilePath);
		} else {
			document = builder.parse(new File(xmlFilePath));
		}
		walk(document.getDocumentElement());
	}

	private void walk(Node node) {
		// walk is only called on elements, so getAttributes is never null here; attributes follow
		// NamedNodeMap order, not source order.
		NamedNodeMap map = node.getAttributes();
		Attr[] attrs = new Attr[map.getLength()];
		for (int i = 0; i < attrs.length; i++) {
			attrs[i] = (Attr) map.item(i);
		}
		doCreateNode(node, attrs);
		NodeList children = node.getChildNodes();
		for (int i = 0; i < children.getLength(); i++) {
			// Text, comment and other non-element children are skipped.
			if (children.item(i).getNodeType() == Node.ELEMENT_NODE) {
				walk(children.item(i));
			}
		}
		doCreateNodeEnd(node);
	}

	/**
	 * 进入一个元素时调用.
	 */
	protected abstract void doCreateNode(Node node, Attr[] attrs);

	/**
	 * 离开一个元素（其子元素都已处理）时调用.
	 */
	protected abstract void doCreateNodeEnd(Node node);
}
