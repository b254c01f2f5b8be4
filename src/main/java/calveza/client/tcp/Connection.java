/*
 * Opens a TCP socket to a host and port and reads from it on a ReadThread. That thread appends
 * incoming bytes to a shared receive buffer and hands the whole buffer to a
 * ConnectionEventListener after each read. Sends are written synchronously on the caller's thread
 * and reported to the same listener. Reading begins only when run starts the thread, and close
 * ends it by closing the socket. The consumer drops handled bytes with trimReceiveBuffer.
 */
package calveza.client.tcp;

import android.util.Log;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.SocketTimeoutException;

import calveza.client.Err;

/**
 * 接続を表すクラスです。
 */
public class Connection {
  final InputStream inputStream;
  private final OutputStream outputStream;
  /**
   * Shared with ReadThread, which fills it from receivedLength onward and doubles it when full;
   * trimReceiveBuffer drops consumed bytes and may swap in a new array.
   */
  byte receiveBuffer[];
  int receivedLength = 0;
  
  /**
   * The initial capacity, which trimReceiveBuffer shrinks the buffer back to.
   */
  private final int bufferSize;

  private final Thread readThread;

  boolean closed;
  /**
   * Loop flag for ReadThread, set by run before the thread starts and cleared by close.
   */
  boolean running;

  Socket socket;
  ConnectionEventListener listener;

  private static final String tag = Connection.class.getSimpleName();
  
  /**
   * コンストラクタです。
   * 
   * @param host 接続先のホスト名
   * @param port 接続先のポート番号
   * @param connectionTimeout 接続タイムアウト
   * @param initialBufferSize ReceiveBufferの初期サイズ
   * @throws TcpException 接続に失敗した場合
   */
  public Connection(String host, int port, long connectionTimeout,
      int initialBufferSize)
      throws TcpException {
    try {
      InetSocketAddress socketAddress =
          new InetSocketAddress(host, port);
      socket = new Socket();
      // A 100 ms read timeout makes each blocked read in ReadThread return regularly, so its loop
      // can recheck running.
      socket.setSoTimeout(100);
      try {
        // The connect timeout is cast to int milliseconds, and a timeout gets its own TcpException
        // message.
        socket.connect(socketAddress, (int)connectionTimeout);
      } catch (SocketTimeoutException e) {
        throw new TcpException(
            "CalveZa::Client",
            Err.ENO_NETWORK_ERROR_CONNECT,
            "\u97f3\u58f0\u8a8d\u8b58\u30b5\u30fc\u30d0\u306b\u63a5\u7d9a\u3067\u304d\u307e\u305b\u3093\u3002\u63a5\u7d9a\u3067\u30bf\u30a4\u30e0\u30a2\u30a6\u30c8\u304c\u767a\u751f\u3057\u307e\u3057\u305f\u3002",
            e);
      }
      inputStream = socket.getInputStream();
      outputStream = socket.getOutputStream();
    } catch (IOException e) {
      // Any other IOException while connecting or opening the streams closes the half-open socket
      // before it is rethrown as a TcpException.
      if (socket != null) {
        try {
          socket.close();
        } catch (IOException e1) {
          // ignore
        }
      }
      Log.e(tag, "connection failed. " + e.getMessage());
      throw new TcpException(
          "CalveZa::Client",
          Err.ENO_NETWORK_ERROR_CONNECT,
          "\u97f3\u58f0\u8a8d\u8b58\u30b5\u30fc\u30d0\u306b\u63a5\u7d9a\u3067\u304d\u307e\u305b\u3093\u3002\u63a5\u7d9a\u51e6\u7406\u4e2d\u306b\u4f8b\u5916\u304c\u767a\u751f\u3057\u307e\u3057\u305f\u3002",
          e);
    }
    receiveBuffer = new byte[initialBufferSize];
    receivedLength = 0;
    bufferSize = initialBufferSize;
    closed = false;
    running = false;
    // Created here but started only by run, so the listener must be set before run: ReadThread
    // calls it with no null check.
    readThread = new ReadThread(this, "ReadThread");
  }
  
  /**
   * 受信タイマーを開始します(未実装のため何もしません)。
   * 
   * @param timeout 監視時間
   */
  public void startReceiveTimer(long timeout) {
  }
  
  /**
   * 受信タイマーを止めます(未実装のため何もしません)。
   */
  public void stopReceiveTimer() {
    
  }
  
  /**
   * 送信タイムアウトの上限値を設定します(未実装のため何もしません)。
   * 
   * @param timeout 送信タイムアウト
   */
  public void setSendTimer(long timeout) {
    
  }
    
  /**
   * ユーザータイマーを開始します(未実装のため何もしません)。
   * 
   * @param timeout 監視時間
   */
  public void startUserTimer(long timeout) {
  }
  
  /**
   * ユーザータイマーを止めます(未実装のため何もしません)。
   */
  public void stopUserTimer() {
    
  }

  public boolean hasClosed() {
    return closed;
  }

  public void setConnectionEventListener(ConnectionEventListener listener) {
    this.listener = listener;
  }

  /**
   * レスポンスを受信し終え、ReceiveBufferにリクエスト1行分の
   * データあったとき、ReceiveBufferをそのままにすると、以降
   * リクエスト1行分のデータがパースできませんので、改行までのデータ
   * を消し、残りのデータを前へシフトします。
   * 
   * @param endIndex 先頭から改行までの位置。
   */
  public void trimReceiveBuffer(int endIndex) {
    int remainSize = receiveBuffer.length - endIndex;
    // Example with bufferSize 1024 and a buffer grown to 2048: endIndex 1500 leaves remainSize
    // 548, under 1024, so the tail moves into a fresh 1024-byte array. endIndex 500 leaves 1548,
    // so the tail shifts within the 2048 array. In both cases receivedLength drops by endIndex.
    if (receiveBuffer.length != bufferSize && remainSize < bufferSize) {
      byte[] tempBuffer = new byte[bufferSize];
      if (remainSize != 0) {
        System.arraycopy(receiveBuffer, endIndex, tempBuffer, 0, remainSize);
      }
      receiveBuffer = tempBuffer;
    } else {
      if (remainSize != 0) {
        System.arraycopy(receiveBuffer, endIndex, receiveBuffer, 0, remainSize);
      }
    }
    receivedLength -= endIndex;
  }

  /**
   * 必要な初期化を実施した後にコネクションの受信処理を開始します。
   */
  public void run() {
    running = true;
    readThread.start();
  }

  /**
   * ネットワーク接続を切断します。
   */
  public void close() {
    closed = true;
    try {
      // Closing the socket makes a read blocked in ReadThread throw, and that thread then sees
      // isClosed and reports only handleClose.
      socket.close();
    } catch (IOException e) {
    }
    running = false;
  }

  /**
   * 指定されたデータの送信処理を実施します。
   *
   * @param sendBuffer 送信対象データ
   * @param sendLength 送信するバイト数
   * @param request リクエストの送信の場合<code>true</code>
   */
  public void send(byte[] sendBuffer, int sendLength, boolean request) {
    try {
      outputStream.write(sendBuffer, 0, sendLength);
      // The listener is called without a null check, so it must be set before sending.
      listener.handleSend(request, null);
    } catch (IOException e) {
      listener.handleSend(request, e);
      listener.handleClose();
      closed = true;
    }
  }

  /**
   * Connectionで受信、送信、タイムアウトなどを処理するためのインターフェースです。
   */
  public interface ConnectionEventListener {
    /**
     * 受信があった場合呼び出されます。
     *
     * @param receivedData 受信したデータ
     * @param dataLength 受信済みデータの長さ
     * @param e 例外
     */
    public void handleReceive(byte[] receivedData, int dataLength, Throwable e);

    /**
     * 切断イベントを受け取った場合に呼び出されます。
     */
    public void handleClose();

    /**
     * 送信完了したときに呼び出されます。
     * @param isRequest trueの場合はリクエストのデータです。
     * @param e 例外
     */
    public void handleSend(boolean isRequest, Throwable e);

    /**
     * 受信タイムアウトになった場合に呼び出されます。
     */
    public void handleReceiveTimerTimeout();

    /**
     * 送信タイムアウトになった場合に呼び出されます。
     */
    public void handleSendTimerTimeout();

    /**
     * 認識タイムアウトになった場合に呼び出されます。
     */
    public void handleUserTimerTimeout();

    /**
     * 例外が発生した場合に呼び出されます。
     */  
    public void handleError(Throwable e);
  }
}
