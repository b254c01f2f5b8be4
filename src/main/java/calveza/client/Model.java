/*
 * Serves as the base for remote objects addressed by a kind string and a target id. Subclasses
 * pass their kind to the constructor and implement destroy by calling destroy(kind) with their
 * release Kind, which sends an empty ArgumentList through the shared RequestSender.
 */
package calveza.client;

import calveza.client.xml.Node;

public abstract class Model {
    private String targetKind;
    private String targetId;
    private RequestSender sender;

    protected Model(final String targetKind, final String targetId, final RequestSender sender) {
        this.targetKind = targetKind;
        this.sender = sender;
        this.targetId = targetId;
    }

    protected void destroy(final String kind) throws CalveZaException {
        Node node = new Node(Const.TAG_ARGUMENT_LIST);
        sender.send(kind, targetKind, targetId, node);
    }

    public abstract void destroy() throws CalveZaException;

    public String getTargetKind() {
        return targetKind;
    }

    public String getTargetId() {
        return targetId;
    }

    public RequestSender getSender() {
        return sender;
    }

}
