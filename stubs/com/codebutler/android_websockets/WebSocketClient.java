package com.codebutler.android_websockets;

import java.net.URI;
import java.nio.ByteBuffer;
import java.util.Map;

import org.java_websocket.handshake.ServerHandshake;

/**
 * Stand-in for the android-websockets client, which no registry serves: only the members that
 * calveza.client.tcp calls, handing the work to Java-WebSocket's client.
 */
public class WebSocketClient {
    /**
     * Callbacks of the connection, called on the client's own thread.
     */
    public interface Listener {
        public void onConnect();

        public void onMessage(String message);

        public void onMessage(byte[] data);

        public void onDisconnect(int code, String reason);

        public void onError(Exception error);
    }

    private final org.java_websocket.client.WebSocketClient client;

    public WebSocketClient(URI uri, final Listener listener, Map<String, String> extraHeaders) {
        client = new org.java_websocket.client.WebSocketClient(uri, extraHeaders) {
            @Override
            public void onOpen(ServerHandshake handshake) {
                listener.onConnect();
            }

            @Override
            public void onMessage(String message) {
                listener.onMessage(message);
            }

            @Override
            public void onMessage(ByteBuffer bytes) {
                byte[] data = new byte[bytes.remaining()];
                bytes.get(data);
                listener.onMessage(data);
            }

            @Override
            public void onClose(int code, String reason, boolean remote) {
                listener.onDisconnect(code, reason);
            }

            @Override
            public void onError(Exception error) {
                listener.onError(error);
            }
        };
    }

    /**
     * A second call throws IllegalStateException, as Java-WebSocket clients are not reusable,
     * unlike android-websockets, whose connect returns while its thread runs and otherwise starts
     * a new connection.
     */
    public void connect() {
        client.connect();
    }

    public boolean isConnected() {
        return client.isOpen();
    }

    public void send(byte[] data) {
        client.send(data);
    }

    public void disconnect() {
        client.close();
    }

    public void destroy() {
        client.close();
    }
}
