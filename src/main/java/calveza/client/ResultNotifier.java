package calveza.client;

import calveza.client.xml.Node;

/**
 * 文法のIDとXMLを通知するためのクラス。
 * 
 */
final class ResultNotifier implements Runnable {
    /**
     * Runnable that hands the grammar id and node to the handler on whichever thread executes it.
     */
    private NotificationHandler handler;
    private final String id;
    private final Node node;

    /**
     * コンストラクタ。
     * 
     * @param handler 通知を行うNotificationHandler
     * @param id 文法のID
     * @param node XML
     */
    ResultNotifier(NotificationHandler handler, String id, Node node) {
        this.handler = handler;
        this.id = id;
        this.node = node;
    }

    /**
     * 文法のIDとXMLを通知する。
     */
    @Override
    public final void run() {
    	handler.fireStartPoint(id, node);
    }
}
