package calveza.client.tcp;

import android.util.Log;

import com.codebutler.android_websockets.WebSocketClient;

import java.net.URI;

import calveza.client.Err;

/**
 * WebSocketによる接続を表すクラスです。
 */
public class WsConnection {
    static final String tag = WsConnection.class.getSimpleName();

    /**
     * WsListener sets this to null on disconnect or error, from the client's callback thread, so
     * each use checks for null first.
     */
    WebSocketClient client;
    WsConnectionEventListener listener;
    byte receiveBuffer[];
    int receivedLength = 0;
    boolean closed;
    /**
     * Set by WsListener when the disconnect reason is "SSL"; picks error code 5001 instead of
     * 5000.
     */
    boolean authFailed = false;

    /**
     * Initial receive buffer size, the shrink target of trimReceiveBuffer.
     */
    private final int bufferSize;
    // 接続待ちの間隔(ミリ秒)
    private int connectWaitInterval = 100;

    /**
     * コンストラクタです。
     * 
     * @param uri WebSocketの接続先
     * @param connectionTimeout 接続タイムアウト(ミリ秒)
     * @param initialBufferSize ReceiveBufferの初期サイズ
     * @throws TcpException 接続または認証に失敗した場合
     */

    public WsConnection(String uri, long connectionTimeout, int initialBufferSize) throws TcpException {

        // Buffer state is set before connecting, so data that arrives during the wait is kept.
        receiveBuffer = new byte[initialBufferSize];
        receivedLength = 0;
        bufferSize = initialBufferSize;
        closed = false;

        client = new WebSocketClient(URI.create(uri), new WsListener(this), null);
        Log.d(tag, "client connect!!");
        // connect() does not wait for the handshake; the loop below polls isConnected().
        client.connect();

        // 接続成功を待つ
        int connectionTimeoutMSec = (int)connectionTimeout;
        // With a timeout of 0 or less there is no wait and no check, so the constructor returns
        // even if not yet connected.
        if (connectionTimeoutMSec > 0) {
            // Polls every connectWaitInterval ms; a null client, set by a disconnect or error
            // callback, also ends the wait.
            while (connectionTimeoutMSec > 0 && client != null && !client.isConnected()) {
                Log.d(tag, "sleep " + connectWaitInterval + "ms");
                try {
                    Thread.sleep(connectWaitInterval);
                    // Timeouts round up to whole steps: 250 ms waits 300 ms.
                    connectionTimeoutMSec -= connectWaitInterval;
                } catch (InterruptedException e) {
                    e.printStackTrace();
                    // An interrupt stops waiting and stays set for the caller; the check below then
                    // still applies.
                    Thread.currentThread().interrupt();
                    break;
                }
            }
            // A null client means the handshake failed, so it is no connection either. Read once:
            // WsListener may set client to null at any time.
            WebSocketClient current = client;
            if (current == null || !current.isConnected()) {
                if (current != null) {
                    current.destroy();
                }
                if (!authFailed) {
                    throw new TcpException(
                            "CalveZa::Client",
                            Err.ENO_NETWORK_ERROR_CONNECT,
                            "\u97f3\u58f0\u8a8d\u8b58\u30b5\u30fc\u30d0\u306b\u63a5\u7d9a\u3067\u304d\u307e\u305b\u3093\u3002WebSocket\u306e\u63a5\u7d9a\u3067\u30bf\u30a4\u30e0\u30a2\u30a6\u30c8\u304c\u767a\u751f\u3057\u307e\u3057\u305f\u3002");
                } else {
                    throw new TcpException(
                            "CalveZa::Client",
                            Err.ENO_NETWORK_ERROR_AUTHENTICATION,
                            "\u8a8d\u8a3c\u306b\u5931\u6557\u3057\u307e\u3057\u305f\u3002WebSocket\u306e\u8a8d\u8a3c\u306b\u5931\u6557\u3057\u307e\u3057\u305f\u3002");
                }

            }
        }

        Log.d(tag, "client connected.");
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

    public void setWsConnectionEventListener(WsConnectionEventListener listener) {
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
        // Same trimming rule as Connection: shrink to bufferSize when grown and the tail fits,
        // else shift in place.
        int remainSize = receiveBuffer.length - endIndex;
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
        // スレッドではないため特に何もなし
        Log.d(tag, "run");
    }

    /**
     * ネットワーク接続を切断します。
     */
    public void close() {
        synchronized (this) {
            // closed is set even when the client is already gone or not connected.
            closed = true;
            if (client != null) {
                if (client.isConnected()) {
                    Log.d(tag,"call close() => mClient.disconnect()");
                    client.disconnect();
                }
            }
        }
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
            // 送信バイト数分だけのサイズをもつバッファ作成
            byte[] sendBufferSubStr = new byte[sendLength];
            // コピー
            System.arraycopy(sendBuffer, 0, sendBufferSubStr, 0, sendLength);

            // A lost connection is reported through handleSend with code 5006 and handleClose
            // rather than thrown.
            // Read once: WsListener may set client to null at any time.
            WebSocketClient current = client;
            if (current != null && current.isConnected()) {
                current.send(sendBufferSubStr);
                listener.handleSend(request, null);
            } else {
                TcpException e =
                        new TcpException("CalveZa::Client",
                                Err.ENO_NETWORK_ERROR_CONNECTION_CLOSED,
                                "\u30b3\u30cd\u30af\u30b7\u30e7\u30f3\u304c\u5207\u65ad\u3055\u308c\u307e\u3057\u305f\u3002"
                );
                Log.d(tag, "send failed. " + e.getMessage());
                listener.handleSend(request, e);
                listener.handleClose();
                closed = true;
            }

        } catch (Exception e) {
            Log.d(tag, "send failed.", e);
            listener.handleSend(request, e);
            listener.handleClose();
            closed = true;
        }
    }

    /**
     * WsConnectionで受信、送信、タイムアウトなどを処理するためのインターフェースです。
     */
    public interface WsConnectionEventListener {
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
