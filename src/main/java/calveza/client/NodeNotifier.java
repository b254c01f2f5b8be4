package calveza.client;

import calveza.client.xml.Node;

/**
 * 文法のIDとノードを通知する。
 * 
 */
final class NodeNotifier implements Runnable {
	/**
	 * Runnable that passes the grammar id and node to fireTempPoint on whichever thread runs
	 * it.
	 */
	private NotificationHandler handler;
	private final String id;
	private final Node node;

	/**
	 * コンストラクタ。
	 * 
	 * @param handler 通知を行うNotificationHandler
	 * @param id 文法のID
	 * @param node 処理対象Node
	 */
	NodeNotifier(NotificationHandler handler, String id, Node node) {
		this.handler = handler;
		this.id = id;
		this.node = node;
	}

	/**
	 * 文法のIDとノードを通知する。
	 */
	@Override
	public final void run() {
		handler.fireTempPoint(id, node);
	}
}
