/*
 * Parses XML text with the platform DOM parser and turns the document element, recursively, into a
 * Node tree wrapped in a one-element NodeList.
 */
package calveza.client.xml;

import java.io.StringReader;
import java.util.ArrayList;
import java.util.List;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Element;
import org.xml.sax.InputSource;

/**
 * XML文字列を Node に変換する。
 */
public class Parser {
	/**
	 * XML文字列を解析し、最上位の要素の並びを返す。
	 */
	public static NodeList parse(String xml) throws Exception {
		Element root = DocumentBuilderFactory.newInstance().newDocumentBuilder()
			.parse(new InputSource(new StringReader(xml))).getDocumentElement();
		List<Node> nodes = new ArrayList<Node>();
		nodes.add(toNode(root));
		return new NodeList(nodes);
	}

	private static Node toNode(Element element) {
		Node node = null;
		for (org.w3c.dom.Node child = element.getFirstChild(); child != null; child = child.getNextSibling()) {
			if (child instanceof Element) {
				// An element with at least one child element becomes a container node, and any
				// text between its children is dropped; only leaf elements keep their text
				// content.
				if (node == null) {
					node = new Node(element.getTagName());
				}
				node.addChild(toNode((Element) child));
			}
		}
		return (node != null) ? node : new Node(element.getTagName(), element.getTextContent());
	}
}
