package calveza.client;

import calveza.client.xml.Node;

/**
 * Runnable passing an event name and node to the handler when run.
 */
final class EventNotifier implements Runnable {
    private NotificationHandler handler;
    private final String name;
    private final Node node;
    
    EventNotifier(NotificationHandler handler, String name, Node node) {
    	this.handler = handler;
        this.name = name;
        this.node = node;
    }
    
    @Override
    public final void run() {
    	handler.fireEndPoint(name, node);
    }
}
