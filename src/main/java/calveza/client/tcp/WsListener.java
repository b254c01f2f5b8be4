/*
 * Receives the WebSocket client's callbacks for one WsConnection. Text and binary messages are
 * appended to the connection's shared receive buffer, which grows as needed, and the listener then
 * gets the whole buffer. A disconnect or an error destroys the client and marks the connection
 * closed. An "SSL" disconnect reason also sets authFailed, which the constructor reports as an
 * authentication error.
 */
package calveza.client.tcp;

import android.util.Log;

import com.codebutler.android_websockets.WebSocketClient;

import java.io.UnsupportedEncodingException;

final class WsListener implements WebSocketClient.Listener {
    private WsConnection connection;

    WsListener(WsConnection connection) {
        this.connection = connection;
    }

    @Override
    public final void onConnect() {
        Log.d(WsConnection.tag, "Connected!");
    }

    @Override
    public final void onMessage(String message) {
        byte[] receivedData = new byte[message.length()];
        try {
            // UTF-8 can use several bytes per character, so the encoded byte length, not
            // message.length(), is what gets appended.
            receivedData = message.getBytes("UTF-8");
        } catch (UnsupportedEncodingException e) {
            connection.listener.handleError(e);
        }

        ensureReceiveCapacity(receivedData.length);
        System.arraycopy(receivedData, 0, connection.receiveBuffer, connection.receivedLength, receivedData.length);
        connection.receivedLength += receivedData.length;
        // Without a listener yet, the data waits in receiveBuffer for the next message.
        if (connection.listener != null) {
            // The listener gets the whole accumulated buffer and total length; the bytes stay
            // until trimReceiveBuffer removes them.
            connection.listener.handleReceive(connection.receiveBuffer, connection.receivedLength, null);
        }
    }

    @Override
    public final void onMessage(byte[] data) {
        ensureReceiveCapacity(data.length);
        System.arraycopy(data, 0, connection.receiveBuffer, connection.receivedLength, data.length);
        connection.receivedLength += data.length;
        if (connection.listener != null) {
            connection.listener.handleReceive(connection.receiveBuffer, connection.receivedLength, null);
        }
    }

    private void ensureReceiveCapacity(int dataLength) {
        // The sum is computed as a long so that it cannot wrap negative past Integer.MAX_VALUE.
        long required = (long) connection.receivedLength + dataLength;
        int currentLength = connection.receiveBuffer.length;
        if (required <= currentLength) {
            return;
        }
        // With 1024 bytes, 900 held and 300 arriving, required is 1200 and the buffer doubles to
        // 2048. With 5000 arriving, doubling is too small, so the new size is exactly 5900.
        long newLength = Math.min(Math.max((long) currentLength << 1, required), Integer.MAX_VALUE);
        byte[] tempBuffer = new byte[(int) newLength];
        System.arraycopy(connection.receiveBuffer, 0, tempBuffer, 0, connection.receivedLength);
        connection.receiveBuffer = tempBuffer;
    }

    @Override
    public final void onDisconnect(int code, String reason) {
        Log.d(WsConnection.tag, String.format("Disconnected! Code: %d Reason: %s", code, reason));
        if ("SSL".equals(reason)) {
            connection.authFailed = true;
        }

        // After this the client is null, so later sends report code 5006. The lock is the one that
        // WsConnection.close holds.
        synchronized(connection) {
            if (connection.client != null) {
                connection.client.destroy();
            }
            connection.closed = true;
            connection.client = null;
        }

        // handleClose runs outside the lock and is skipped until a listener is set.
        if (connection.listener != null) {
            connection.listener.handleClose();
        }
    }

    @Override
    public final void onError(Exception error) {
        Log.e(WsConnection.tag, "Error! " + error.getMessage(), error);

        // Same teardown as onDisconnect, but authFailed is left as it is, so a failed connect
        // shows up as a connection error.
        synchronized(connection) {
            if (connection.client != null) {
                connection.client.destroy();
            }
            connection.closed = true;
            connection.client = null;
        }

        if (connection.listener != null) {
            connection.listener.handleClose();
        }
    }
}
