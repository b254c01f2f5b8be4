/*
 * Runs the receive loop for one Connection on its own thread, reading straight into that
 * connection's shared buffer and fields and notifying its listener after each read.
 */
package calveza.client.tcp;

import java.io.IOException;
import java.net.SocketTimeoutException;

final class ReadThread extends Thread {
  private Connection connection;

  ReadThread(Connection connection, String name) {
    super(name);
    this.connection = connection;
  }

  @Override
  public final void run() {
    int receivedReadLength;
    // Read timeouts bring the loop back here every 100 ms, so clearing running stops it even when
    // no data arrives.
    while (connection.running) {
      try {
        int readPosition = connection.receivedLength;
        receivedReadLength =
            connection.inputStream.read(
                connection.receiveBuffer, 
                readPosition, 
                connection.receiveBuffer.length - readPosition);
        if (receivedReadLength > 0) {
          connection.receivedLength += receivedReadLength;
          // A read that fills the buffer doubles it, for example from 1024 to 2048 bytes, so the
          // next read has room.
          if (connection.receivedLength == 
              connection.receiveBuffer.length) {
            byte[] tempBuffer = 
                new byte[connection.receiveBuffer.length << 1];
            System.arraycopy(connection.receiveBuffer, 0, 
                tempBuffer, 0, connection.receiveBuffer.length);
            connection.receiveBuffer = tempBuffer;
          }
          connection.listener.handleReceive(
              connection.receiveBuffer, connection.receivedLength, null);
        } else {
          // A count of zero or less, such as -1 at end of stream, is treated as the peer closing.
          connection.listener.handleClose();
          connection.closed = true;
          break;
        }
      } catch (SocketTimeoutException e) {
        //このブロックの実装はありません。
      } catch (IOException e) {
        // When close has already closed the socket, the resulting exception is not reported as an
        // error.
        if (!connection.socket.isClosed()) {
          connection.listener.handleReceive(
              null, 0, e);
        }
        connection.listener.handleClose();
        connection.closed = true;
        break;
      }
    }
  }
}
