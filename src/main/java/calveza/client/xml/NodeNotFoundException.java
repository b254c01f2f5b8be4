/*
 * A checked exception whose message names the tag, or tag path, that was not found.
 */
package calveza.client.xml;

/**
 * 指定されたタグの要素が存在しないことを示す例外
 */
@SuppressWarnings("serial")
public class NodeNotFoundException extends Exception {
	public NodeNotFoundException(String message) {
		super(message);
	}
}
