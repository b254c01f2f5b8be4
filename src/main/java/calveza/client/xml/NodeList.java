/*
 * A thin view over a list of Node for chained lookups by tag, where a miss gives null or an empty
 * view rather than an exception.
 */
package calveza.client.xml;

import java.util.ArrayList;
import java.util.List;

/**
 * 要素の並び
 */
public class NodeList {
	private final List<Node> nodes;

	public NodeList(List<Node> nodes) {
		this.nodes = nodes;
	}

	/**
	 * 指定されたタグを持つ最初の要素を取得する。該当する要素がなければnull。
	 */
	public Node get(String tag) {
		for (Node node : nodes) {
			if (node.getTag().equals(tag)) {
				return node;
			}
		}
		return null;
	}

	/**
	 * 指定されたタグを持つ要素の並びを取得する。
	 */
	public NodeList getChildren(String tag) {
		List<Node> list = new ArrayList<Node>();
		for (Node node : nodes) {
			if (node.getTag().equals(tag)) {
				list.add(node);
			}
		}
		return new NodeList(list);
	}

	/**
	 * Returns the wrapped list itself.
	 */
	public List<Node> getNodeList() {
		return nodes;
	}
}
