package calveza.client;

import calveza.client.xml.Node;

/**
 * Runnable passing a grammar id and node to the handler when run.
 */
final class EventNotifier implements Runnable {
    private NotificationHandler handler;
    private final String id;
    private final Node node;
    
    EventNotifier(NotificationHandler handler, String id, Node node) {
    	this.handler = handler;
        this.id = id;
        this.node = node;
    }
    
    @Override
    public final void run() {
    	handler.fireEndPoint(id, node);
    }
}
