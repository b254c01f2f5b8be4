package calveza.client;

import calveza.client.xml.Node;

/**
 * コマンドとノードを通知する。
 * 
 */
final class NodeNotifier implements Runnable {
	/**
	 * Runnable that passes the command string and node to fireTempPoint on whichever thread runs
	 * it.
	 */
	private NotificationHandler handler;
	private final String command;
	private final Node node;

	/**
	 * コンストラクタ。
	 * 
	 * @param handler 通知を行うNotificationHandler
	 * @param command commandタグの文字列
	 * @param node 処理対象Node
	 */
	NodeNotifier(NotificationHandler handler, String command, Node node) {
		this.handler = handler;
		this.command = command;
		this.node = node;
	}

	/**
	 * コマンドとノードを通知する。
	 */
	@Override
	public final void run() {
		handler.fireTempPoint(command, node);
	}
}
