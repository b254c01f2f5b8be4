package calveza.client;

import calveza.client.xml.Node;

/**
 * 文章やXMLを通知するためのクラス。
 * 
 */
final class ResultNotifier implements Runnable {
    /**
     * Runnable that hands text and node to the handler on whichever thread executes it.
     */
    private NotificationHandler handler;
    private final String text;
    private final Node node;

    /**
     * コンストラクタ。
     * 
     * @param handler 通知を行うNotificationHandler
     * @param text 文章
     * @param node XML
     */
    ResultNotifier(NotificationHandler handler, String text, Node node) {
        this.handler = handler;
        this.text = text;
        this.node = node;
    }

    /**
     * 文章やXMLを通知する。
     */
    @Override
    public final void run() {
    	handler.fireStartPoint(text, node);
    }
}
