/*
 * Represents an XML element as a tag with either a text value or child elements, built by Parser
 * or by hand, and rendered back to XML by toString. Lookups by tag come in two kinds: get throws
 * NodeNotFoundException on a miss, while getList and the NodeList views give an empty list or
 * null. Children keep their insertion order, and duplicate tags are allowed.
 */
package calveza.client.xml;

import java.util.ArrayList;
import java.util.List;

/**
 * XMLの要素。値を持つ要素か、子要素を持つ要素を表す。
 */
public class Node {
	private final String tag;
	private String value;
	private final List<Node> children = new ArrayList<Node>();

	public Node(String tag) {
		this.tag = tag;
	}

	public Node(String tag, String value) {
		this.tag = tag;
		this.value = value;
	}

	public Node(String tag, int value) {
		this(tag, Integer.toString(value));
	}

	public void addChild(Node... nodes) {
		for (Node node : nodes) {
			children.add(node);
		}
	}

	public String getTag() {
		return tag;
	}

	public String getValue() {
		return value;
	}

	/**
	 * 指定されたタグを持つ最初の子要素を取得する。
	 * 
	 * @throws NodeNotFoundException 該当する子要素がない場合
	 */
	public Node get(String tag) throws NodeNotFoundException {
		for (Node child : children) {
			if (child.tag.equals(tag)) {
				return child;
			}
		}
		// The message is the path that was tried, such as Response/Success when Success is missing
		// under Response.
		throw new NodeNotFoundException(this.tag + "/" + tag);
	}

	/**
	 * 指定されたタグを持つ子要素の一覧を取得する。
	 */
	public List<Node> getList(String tag) {
		List<Node> list = new ArrayList<Node>();
		for (Node child : children) {
			if (child.tag.equals(tag)) {
				list.add(child);
			}
		}
		return list;
	}

	/**
	 * Returns the live list, so changes made through it change this node.
	 */
	public List<Node> getChildren() throws NodeNotFoundException {
		return children;
	}

	/**
	 * この要素の子要素を取得する。この要素のタグは指定されたタグでなければならない。
	 * 
	 * @throws NodeNotFoundException この要素のタグが異なる場合
	 */
	public NodeList getChildren(String tag) throws NodeNotFoundException {
		if (!this.tag.equals(tag)) {
			throw new NodeNotFoundException(tag);
		}
		// The NodeList wraps this same list, not a copy.
		return new NodeList(children);
	}

	@Override
	public String toString() {
		StringBuilder sb = new StringBuilder();
		sb.append('<').append(tag).append('>');
		if (value != null) {
			// Only &, < and > are escaped, & first so that the entities added after it are not
			// escaped again; the tag itself is written as is.
			sb.append(value.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;"));
		}
		for (Node child : children) {
			sb.append(child);
		}
		sb.append("</").append(tag).append('>');
		return sb.toString();
	}
}
