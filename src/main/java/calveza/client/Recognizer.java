/*
 * Runs speech recognition sessions against a server. A connect overload opens a TCP connection
 * (optionally through a proxy) or a WebSocket connection, joins a Controller to a RequestSender
 * that issues requests and to the long-lived NotificationHandler that receives replies, and then
 * sends CreateRecognizer. After that, the load methods send model or grammar data and wrap the
 * returned target Id, and the parameter methods read and write server settings. A session moves
 * through RecognizerState: recognize or record leaves INIT for PROCESSING, pushSpeech streams
 * audio, complete or completeAsync moves to COMPLETING, and executeCompleteEvent or
 * executeAbortEvent releases waiters through a fair lock and its condition and returns to INIT.
 * The settings setters are accepted only in INIT, and close releases the server recognizer and
 * stops the sender.
 */
package calveza.client;

import android.util.Log;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.locks.Condition;
import java.util.concurrent.locks.ReentrantLock;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import calveza.client.http.Controller;
import calveza.client.tcp.Connection;
import calveza.client.tcp.TcpException;
import calveza.client.tcp.WsConnection;
import calveza.client.utility.ByteUtil;
import calveza.client.xml.Node;
import calveza.client.xml.NodeNotFoundException;

/**
 * 音声認識サーバとの間で音声認識を行うクラス
 */
public class Recognizer {
	/** 送信キューサイズのキー */
	public final static String KEY_MAX_SEND_QUEUE_SIZE = "max_send_queue_size";

	/** デフォルトの送信キューサイズ */
	public final static int DEFAULT_SEND_QUEUE_SIZE = 600;
	/** request sender */
	private RequestSender requestSender;
	/** notification handler */
	private NotificationHandler notificationHandler;

	/** Request URL */
	private String serverUrl = null;
	/** Connect Timeout(ms) */
	private long connectTimer;
	/** Receive Message Timeout(ms) */
	private long receiveTimer;
	/** Send Message Timeout(ms) */
	private long sendTimer;
	/** Response Timeout(ms) */
	private long responseTimer;

	/** CreateRecognizer送信済みフラグ */
	private boolean created = false;

	/** サンプリング周波数(Hz) */
	private Integer samplingFrequency = 16000;
	/** 音声データのローカル保存設定 */
	private Boolean speechSaveFlag = false;
	/** 設定の音声データエンコード方式 */
	private SpeechEncodeMode speechEncodeMode = SpeechEncodeMode.RAW;
	/** デフォルトの音声データエンコード方式 */
	private SpeechEncodeMode defaultEncodeMode = SpeechEncodeMode.Speex;

	/** サーバサイドVADの使用フラグ */
	private boolean vadEnabled = false;
	/** ノイズリダクションの適用フラグ */
	private boolean noiseReductionEnabled = false;
	/** 連続で音声を処理モードフラグ */
	private boolean continuousSpeech = false;
	/** サーバサイドVAD感度の設定値 */
	private int vadEnvMode = 0;
	/** 認識処理用ロック */
	private ReentrantLock lock = new ReentrantLock(true);
	/** 認識完了ロック用コンディション */
	private Condition completionCondition = lock.newCondition();
	/** 完了イベント待ち合わせError返却用：待ち合わせスレッド数 */
	private volatile int waiterCount;
	/** エラーメッセージ：完了イベント待ち合わせError返却用 */
	private String errorMessage = null;
	/** レコグナイザの状態 */
	private RecognizerState state;
	/** 指定できないパラメータ名のパターン */
	private static final Pattern srcPattern = Pattern.compile("^SRC:.*");

	/**
	 * レコグナイザを生成します。
	 * 
	 * @param serverURL
	 *            Request URL
	 */
	public Recognizer(String serverURL) {
		// Defaults: connect timeout 5000 ms, and receive, send and response timeouts 10000 ms
		// each. The rule map is null.
		this(serverURL, null, 5000, 10000, 10000, 10000);
	}

	/**
	 * Uses the same default timeouts as the one-argument constructor, and passes ruleMap to the
	 * NotificationHandler as given, so it may be null.
	 */
	public Recognizer(String serverURL, Map<String, List<String>> ruleMap) {
		this(serverURL, ruleMap, 5000, 10000, 10000, 10000);
	}

	/**
	 * Only stores settings and builds the handler; no connection is opened until a connect
	 * overload runs. The NotificationHandler made here lasts as long as this object and is
	 * attached again on every connect.
	 */
	public Recognizer(String serverURL, Map<String, List<String>> ruleMap,
			long connectTimer, long receiveTimer, long sendTimer,
			long responseTimer) {

		this.serverUrl = serverURL;
		this.connectTimer = connectTimer;
		this.receiveTimer = receiveTimer;
		this.sendTimer = sendTimer;
		this.responseTimer = responseTimer;
		notificationHandler = new NotificationHandler(this, ruleMap);
		// INIT is the only state in which the settings setters, recognize and record are accepted.
		state = RecognizerState.INIT;
		waiterCount = 0;
	}

	/**
	 * 音声認識サーバに接続し、レコグナイザを作成します。
	 * 
	 * @param hostname
	 *            ホスト名
	 * @param port
	 *            ポート番号
	 * @param proxyHostname
	 *            プロキシサーバのホスト名
	 * @param proxyPort
	 *            プロキシサーバのポート番号
	 * @param modelGroupName
	 *            モデルグループ名
	 * @throws CalveZaException
	 */
	public void connect(String hostname, int port, String proxyHostname,
			int proxyPort, String modelGroupName) throws CalveZaException {

		// Both checks run before any socket is opened. For example, port 0 or port 70000, which is
		// above 0xFFFF (65535), fails with the connect error code.
		if (hostname == null || hostname.length() == 0) {
			throw new CalveZaException(
					"CalveZa::Client",
					Err.ENO_NETWORK_ERROR_CONNECT,
					"音声認識サーバに接続できません。hostnameに不正な値が指定されています。"
							+ hostname);
		}
		if (port <= 0 || port > 0xFFFF) {
			throw new CalveZaException(
					"CalveZa::Client",
					Err.ENO_NETWORK_ERROR_CONNECT,
					"音声認識サーバに接続できません。portに不正な値が指定されています。"
							+ port);
		}
		Connection con = null;
		try {
			String host = hostname;
			int connectPort = port;
			// With a proxy, the socket goes to proxyHostname:proxyPort, while the real target
			// still goes into the host information below. proxyPort is not range-checked here.
			if (proxyHostname != null) {
				host = proxyHostname;
				connectPort = proxyPort;
			}
			con = new Connection(host, connectPort, connectTimer, 32768);
		} catch (TcpException te) {
			throw te;
		}
		// The timers are passed by value at this point, so later calls to setReceiveTimer,
		// setSendTimer or setResponseTimer do not affect this connection.
		Controller controller = new Controller(con, serverUrl, receiveTimer,
				sendTimer, responseTimer);
		// Each connect replaces requestSender with a newly started one. Only close or the failure
		// path below stops it.
		requestSender = new RequestSender(controller, responseTimer);
		requestSender.start();
		// Requester events go to the sender and respondent events go to the shared handler. Both
		// listeners are set before the first request goes out.
		controller.getRequester().setListener(requestSender);
		controller.getRespondent().setListener(notificationHandler);

		// The host information is always the target hostname:port, even when the socket itself
		// goes through a proxy.
		controller.getRequester().setHostInformation(hostname + ":" + port);
		try {
			// Through a proxy, the CONNECT request must succeed first. If it fails, it takes the
			// same cleanup path as a failed CreateRecognizer.
			if (proxyHostname != null) {
				// CONNECTメソッドを行う
				requestSender.sendConnect();
			}

			Node modelGroupNode = new Node("ArgumentList");
			// When modelGroupName is null or empty, the ArgumentList is sent with no child.
			if (modelGroupName != null && modelGroupName.length() > 0) {
				modelGroupNode.addChild(new Node("String", modelGroupName));
			}

			StringBuffer log = new StringBuffer();
			log.append("CreateRecognizer : ");
			log.append(modelGroupNode.toString());
			Log.d("Recognizer", log.toString());

			// created is set only after this request returns without throwing. close later checks
			// it to decide whether to send Release.
			requestSender.send("CreateRecognizer", null, null, modelGroupNode);
		} catch (CalveZaException e) {
			// The connection is closed, and the handler, which serves the next connect too, does
			// not hear of it.
			controller.getRespondent().setListener(null);
			requestSender.stop();
			throw e;
		}
		created = true;
		return;
	}

	/**
	 * WebSocketで音声認識サーバに接続し、レコグナイザを作成します。
	 * 
	 * @param uri
	 *            接続先URI
	 * @param modelGroupName
	 *            モデルグループ名
	 * @throws CalveZaException
	 */
	public void connect(String uri, String modelGroupName)
			throws CalveZaException {

		// Only a null or empty URI is rejected here; the format of the URI is left to WsConnection
		// to handle.
		if (uri == null || uri.length() == 0) {
			throw new CalveZaException(
					"CalveZa::Client",
					Err.ENO_NETWORK_ERROR_CONNECT,
					"音声認識サーバに接続できません。uriに不正な値が指定されています。" + uri);
		}
		WsConnection con = null;
		try {
			con = new WsConnection(uri, connectTimer, 32768);
		} catch (TcpException te) {
			throw te;
		}
		Controller controller = new Controller(con, serverUrl, receiveTimer,
				sendTimer, responseTimer);
		requestSender = new RequestSender(controller, responseTimer);
		requestSender.start();
		controller.getRequester().setListener(requestSender);
		controller.getRespondent().setListener(notificationHandler);

		// The whole URI is recorded as host information, in place of hostname:port. There is no
		// proxy or CONNECT step in this overload.
		controller.getRequester().setHostInformation(uri);

		Node modelGroupNode = new Node("ArgumentList");
		if (modelGroupName != null && modelGroupName.length() > 0) {
			modelGroupNode.addChild(new Node("String", modelGroupName));
		}
		try {
			requestSender.send("CreateRecognizer", null, null, modelGroupNode);
		} catch (CalveZaException e) {
			// The cleanup matches the TCP overload: the handler is detached, the sender is
			// stopped, and the error is rethrown. created keeps its earlier value.
			controller.getRespondent().setListener(null);
			requestSender.stop();
			throw e;
		}
		created = true;
		return;
	}

	/**
	 * Connect the specified server.
	 * 
	 * 先頭から順に接続を試み、最初に接続できたサーバを使用します。
	 * 
	 * @param serverList
	 *            サーバの配列 : 各要素は "Hostname", "Port", "ProxyHostname",
	 *            "ProxyPort", "ModelGroupName" をキーとする Map<String,Object>
	 * @throws CalveZaException
	 */
	public void connect(List<Map<String, Object>> serverList)
			throws CalveZaException {
		// A null list fails at once. An empty list, or a list where every entry is skipped or
		// fails, reaches the final throw instead.
		if (serverList == null) {
			throw new CalveZaException(
					"CalveZa::Client",
					Err.ENO_NETWORK_ERROR_CONNECT,
					"音声認識サーバに接続できません。serverListが指定されていません。");
		}

		// Entries are tried in list order, and the first successful connect returns. Errors from
		// earlier servers are dropped, so when all of them fail only the generic message is
		// reported.
		Iterator<Map<String, Object>> it = serverList.iterator();
		while (it.hasNext()) {
			Map<String, Object> server = it.next();
			String hostname = null;
			int port = -1;
			String proxyHostname = null;
			int proxyPort = -1;
			String modelGroupName = null;
			// A value of the wrong type stops reading this entry, and fields read before it keep
			// their values. A Port that is missing or not an Integer leaves port at -1, so the entry
			// is skipped. Without a ProxyPort, proxyPort stays -1.
			try {
				hostname = (String) server.get("Hostname");
				port = ((Integer) server.get("Port")).intValue();
				proxyHostname = (String) server.get("ProxyHostname");
				if (server.get("ProxyPort") != null) {
					proxyPort = ((Integer) server.get("ProxyPort")).intValue();
				}
				modelGroupName = (String) server.get("ModelGroupName");
			} catch (ClassCastException | NullPointerException e) {
			}
			// Example: {Hostname="a", Port=0} is skipped, and so is an entry with no Hostname.
			// {Hostname="a", Port=8080} is tried.
			if (hostname == null || port <= 0) {
				continue;
			}
			// connect validates the values again. A port above 65535 passes the check above but
			// fails there, and the loop then moves on to the next entry.
			try {
				connect(hostname, port, proxyHostname, proxyPort,
						modelGroupName);
				return;
			} catch (CalveZaException ee) {
			}
		}
		throw new CalveZaException(
				"CalveZa::Client",
				Err.ENO_NETWORK_ERROR_CONNECT,
				"音声認識サーバに接続できません。接続可能なサーバがありません。");
	}

	/**
	 * レコグナイザ処理を終了します（Release）。
	 * 
	 * @throws CalveZaException
	 */
	public void close() throws CalveZaException {
		// Release is sent only once CreateRecognizer has gone out. stop runs in finally, even when
		// Release throws, and onClosed even when stop throws or connect was never called.
		try {
			if (requestSender != null) {
				try {
					if (created) {
						Node argumentList = new Node("ArgumentList");
						requestSender.send("Recognizer::Release", null, null,
								argumentList);
					}
				} finally {
					requestSender.stop();
				}
			}
		} finally {
			// The handler outlives the connection and is reused by a later connect. onClosed runs
			// after the sender has been stopped.
			notificationHandler.onClosed();
		}
	}

	/**
	 * 音声データのサンプリング周波数の設定
	 * 
	 * <pre>
	 * 例外 IllegalStateException: 音声認識を開始している場合に発生します。
	 * </pre>
	 * 
	 * @param hertz
	 *            サンプリング周波数
	 */
	public void setSamplingFrequency(int hertz) {
		// Every settings setter shares this guard. Once recognize or record moves the state off
		// INIT, settings stay fixed until a completion or abort event brings the state back to
		// INIT.
		if (state != RecognizerState.INIT) {
			throw new IllegalStateException(
					"設定の変更が出来る状態ではありません。");
		}
		// Any int is accepted, with no range check.
		samplingFrequency = hertz;
	}

	/**
	 * 音声データのサンプリング周波数の取得
	 * 
	 * @return サンプリング周波数
	 */
	public int getSamplingFrequency() {
		// samplingFrequency is boxed but never null: it starts at 16000 and is assigned only from
		// an int.
		return samplingFrequency.intValue();
	}

	/**
	 * 音声データのローカル保存設定
	 * 
	 * <pre>
	 * 例外 IllegalStateException: 音声認識を開始している場合に発生します。
	 * </pre>
	 * 
	 * @param bSave
	 *            保存する場合 true
	 */
	public void setSpeechSaveFlag(boolean bSave) {
		if (state != RecognizerState.INIT) {
			throw new IllegalStateException(
					"設定の変更が出来る状態ではありません。");
		}
		// record sets this flag to true itself, so a false value set here does not hold once a
		// recording starts.
		speechSaveFlag = bSave;
	}

	/**
	 * 音声データのローカル保存判定
	 * 
	 * @return 保存する場合 true
	 */
	public boolean isSpeechSaveFlag() {
		// The flag is boxed but never null, because every assignment comes from a boolean.
		return speechSaveFlag.booleanValue();
	}

	/**
	 * 音声データのエンコード方式の設定
	 * 
	 * <pre>
	 * 例外 IllegalStateException: 音声認識を開始している場合に発生します。
	 * 設定値は認識開始時にパラメータ"SRL:SpeechFormat"としてサーバに送られます。
	 * </pre>
	 * 
	 * @param mode
	 *            音声データのエンコード方式 :SpeechEncodeMode.RAW: Rawデータ(16bitPCM)
	 *            :SpeechEncodeMode.Speex: Speex圧縮データ
	 */
	public void setSpeechEncodeMode(SpeechEncodeMode mode) {
		if (state != RecognizerState.INIT) {
			throw new IllegalStateException(
					"設定の変更が出来る状態ではありません。");
		}
		// NONE_SPECIFY makes recognize and record skip sending SRL:SpeechFormat. Any other mode is
		// sent as its toString value.
		speechEncodeMode = mode;
	}

	/**
	 * 音声データのエンコード方式の取得
	 * 
	 * @return 音声データのエンコード方式 :SpeechEncodeMode.RAW: Rawデータ(16bitPCM)
	 *         :SpeechEncodeMode.Speex: Speex圧縮データ
	 */
	public SpeechEncodeMode getSpeechEncodeMode() {
		return speechEncodeMode;
	}

	/**
	 * 音声圧縮モードの指定 分散サーバがサポートしない場合に指定するモードを設定します。
	 * 
	 * @param mode
	 *            [in] 音声データのエンコード方式
	 */
	public void setDefaultEncodeMode(SpeechEncodeMode mode)
			throws CalveZaException {
		if (state != RecognizerState.INIT) {
			throw new IllegalStateException(
					"設定の変更が出来る状態ではありません。");
		}
		defaultEncodeMode = mode;
	}

	/**
	 * 音声圧縮モードの取得 分散サーバがサポートしない場合に指定するモードを取得します。
	 * 
	 * @return 音声データのエンコード方式
	 */
	public SpeechEncodeMode getDefaultEncodeMode() {
		return defaultEncodeMode;
	}

	/**
	 * サーバサイドVADの設定
	 * 
	 * @param vad
	 *            : サーバサイドVAD := true, 使用しない := false
	 * @param noiseReduction
	 *            : ノイズリダクション := true, 適用しない := false
	 * @param continuousSpeech
	 *            : 連続で音声を処理モード := true, 一発話 := false
	 * @param vrVadEnvMode
	 *            : [in] サーバサイドVAD感度
	 */
	public void setServersideVadMode(boolean vad, boolean noiseReduction,
			boolean continuousSpeech, int vrVadEnvMode) {
		if (state != RecognizerState.INIT) {
			throw new IllegalStateException(
					"設定の変更が出来る状態ではありません。");
		}
		// These four values reach the server only when recognize runs with vad set to true. With
		// vad false, none of them is sent, including noiseReduction.
		vadEnabled = vad;
		noiseReductionEnabled = noiseReduction;
		this.continuousSpeech = continuousSpeech;
		vadEnvMode = vrVadEnvMode;
	}

	/**
	 * 接続タイムアウトの設定
	 * 
	 * <pre>
	 * サーバに接続する際のタイムアウト（ミリ秒）を指定します。
	 * connect()を実行する前に設定する必要があります。
	 * </pre>
	 * 
	 * @param dwTimeout
	 *            タイムアウト値（ミリ秒）
	 */
	public void setConnectTimer(long dwTimeout) {
		// There is no state guard. The value is read only when a connect opens its socket, so a
		// change affects the next connection only.
		connectTimer = dwTimeout;
	}

	/**
	 * 接続タイムアウトの取得
	 */
	public long getConnectTimer() {
		return connectTimer;
	}

	/**
	 * 受信データ有効タイムアウトの設定
	 * 
	 * <pre>
	 * サーバから送信されるデータの間隔（ミリ秒）を指定します。
	 * </pre>
	 * 
	 * @param dwTimeout
	 *            タイムアウト値（ミリ秒）
	 */
	public void setReceiveTimer(long dwTimeout) {
		// This value is copied into the Controller at connect time, so a change applies only to
		// connections made afterwards.
		receiveTimer = dwTimeout;
	}

	/**
	 * 受信データ有効タイムアウトの取得
	 */
	public long getReceiveTimer() {
		return receiveTimer;
	}

	/**
	 * 送信データ有効タイムアウトの設定
	 * 
	 * <pre>
	 * サーバへ送信されるデータの間隔（ミリ秒）を指定します。
	 * </pre>
	 * 
	 * @param dwTimeout
	 *            タイムアウト値（ミリ秒）
	 */
	public void setSendTimer(long dwTimeout) {
		// Like the receive timer, this value is read only when a connect builds its Controller.
		sendTimer = dwTimeout;
	}

	/**
	 * 送信データ有効タイムアウトの取得
	 */
	public long getSendTimer() {
		return sendTimer;
	}

	/**
	 * 応答タイムアウトの設定
	 * 
	 * <pre>
	 * サーバからの応答の間隔（ミリ秒）を指定します。
	 * connect()を実行する前に設定する必要があります。
	 * </pre>
	 * 
	 * @param dwTimeout
	 *            タイムアウト値（ミリ秒）
	 */
	public void setResponseTimer(long dwTimeout) {
		// This value is read at connect time by both the Controller and the RequestSender, so it
		// must be set before connect to take effect.
		responseTimer = dwTimeout;
	}

	/**
	 * 応答タイムアウトの取得
	 */
	public long getResponseTimer() {
		return responseTimer;
	}

	public void addRecognizerEventListener(
			RecognizerEventListener recognizerEventListener) {
		// This delegates to the handler created in the constructor, so listeners can be added
		// before any connect.
		notificationHandler.addRecognizerEventListener(recognizerEventListener);
	}

	public void removeRecognizerEventListener(
			RecognizerEventListener recognizerEventListener) {
		notificationHandler
				.removeRecognizerEventListener(recognizerEventListener);
	}

	/**
	 * 内部音響モデルのロード
	 * 
	 * <pre>
	 * 内部音響モデルをロードします。
	 * 例外	CalveZaException: 指定した内部音響モデルのバッファがnullまたは空の時に発生します。
	 * </pre>
	 * 
	 * @param buffer
	 *            内部音響モデルのデータ
	 * @return 内部音響モデルを管理するクラス
	 * @throws CalveZaException
	 */
	public AcousticModel loadAcousticModel(byte[] buffer)
			throws CalveZaException {
		// The check runs before any request is sent. The buffer goes out as the binary part
		// through sendBinaryRequest, and the Id in the reply becomes the model handle.
		if (buffer == null || buffer.length == 0) {
			throw new CalveZaException(
					"CalveZa::Client",
					Err.ENO_INTERNAL_ERROR,
					"内部エラーが発生しました。loadAcousticModel()");
		}
		Node responseNode = sendBinaryRequest(
				"Recognizer::LoadAcousticModel_2", buffer);
		String targetId = getTargetId(responseNode);
		// The model keeps a reference to this connection's requestSender. A later connect does not
		// update that reference.
		AcousticModel result = new AcousticModel(targetId, requestSender);
		return result;
	}

	/**
	 * ローカルファイルの内部音響モデルをロードします
	 * 
	 * @param localFilePath
	 *            ファイル名
	 * @return 内部音響モデルを管理する
	 * @throws CalveZaException
	 */
	public AcousticModel loadAcousticModelLocalFile(String localFilePath)
			throws CalveZaException {
		// The file is read wholly into memory and then sent exactly as loadAcousticModel sends a
		// buffer. A zero-length file is not rejected here, unlike an empty buffer.
		if (localFilePath == null || localFilePath.length() == 0) {
			throw new CalveZaException(
					"CalveZa::Client",
					Err.ENO_INTERNAL_ERROR,
					"内部エラーが発生しました。loadAcousticModelLocalFile() " + localFilePath);
		}
		byte[] buffer = readFileBytes(localFilePath);
		Node responseNode = sendBinaryRequest(
				"Recognizer::LoadAcousticModel_2", buffer);
		String targetId = getTargetId(responseNode);
		AcousticModel result = new AcousticModel(targetId, requestSender);
		return result;
	}

	/**
	 * 分散サーバ上のローカルな内部音響モデルをロードします
	 * 
	 * @param remoteFilePath
	 *            分散サーバ上のファイルパス
	 * @return 内部音響モデルを管理するクラス
	 * @throws CalveZaException
	 */
	public AcousticModel loadAcousticModelRemoteFile(String remoteFilePath)
			throws CalveZaException {
		if (remoteFilePath == null || remoteFilePath.length() == 0) {
			throw new CalveZaException(
					"CalveZa::Client",
					Err.ENO_INTERNAL_ERROR,
					"内部エラーが発生しました。loadAcousticModelRemoteFile() " + remoteFilePath);
		}
		Node argumentList = new Node("ArgumentList");
		argumentList.addChild(new Node("String", remoteFilePath));
		// Only the path goes out, as a String, under the _1 method instead of _2, and no binary
		// part follows it.
		Node responseNode = requestSender.send(
				"Recognizer::LoadAcousticModel_1", null, null, argumentList);
		String targetId = getTargetId(responseNode);
		AcousticModel result = new AcousticModel(targetId, requestSender);
		return result;
	}

	/**
	 * 内部言語モデルのロード
	 * 
	 * <pre>
	 * 内部言語モデルをロードします。
	 * 例外	CalveZaException: 指定した内部言語モデルのバッファがnullまたは空の時に発生します。
	 * </pre>
	 * 
	 * @param buffer
	 *            内部言語モデルのデータ
	 * @return 内部言語モデルを管理するクラス
	 * @throws CalveZaException
	 */
	public LanguageModel loadLanguageModel(byte[] buffer)
			throws CalveZaException {
		// Same flow as the acoustic-model loader, but under the LoadLanguageModel method names.
		if (buffer == null || buffer.length == 0) {
			throw new CalveZaException(
					"CalveZa::Client",
					Err.ENO_INTERNAL_ERROR,
					"内部エラーが発生しました。loadLanguageModel()");
		}
		Node responseNode = sendBinaryRequest(
				"Recognizer::LoadLanguageModel_2", buffer);
		String targetId = getTargetId(responseNode);
		LanguageModel result = new LanguageModel(targetId, requestSender);
		return result;
	}

	/**
	 * ローカルファイルの内部言語モデルをロードします
	 * 
	 * @param localFilePath
	 *            ファイル名
	 * @return 内部言語モデルを管理する
	 * @throws CalveZaException
	 */
	public LanguageModel loadLanguageModelLocalFile(String localFilePath)
			throws CalveZaException {
		if (localFilePath == null || localFilePath.length() == 0) {
			throw new CalveZaException(
					"CalveZa::Client",
					Err.ENO_INTERNAL_ERROR,
					"内部エラーが発生しました。loadLanguageModelLocalFile() "
							+ localFilePath);
		}
		// The whole file is held in memory before sending. As with the other local-file loaders,
		// only the path string is checked for emptiness, not the file contents.
		byte[] buffer = readFileBytes(localFilePath);

		Node responseNode = sendBinaryRequest(
				"Recognizer::LoadLanguageModel_2", buffer);

		// 応答解析
		String targetId = getTargetId(responseNode);
		LanguageModel result = new LanguageModel(targetId, requestSender);
		return result;
	}

	/**
	 * 分散サーバ上のローカルな内部言語モデルをロードします
	 * 
	 * @param remoteFilePath
	 *            分散サーバ上のファイルパス
	 * @return 内部言語モデルを管理するクラス
	 * @throws CalveZaException
	 */
	public LanguageModel loadLanguageModelRemoteFile(String remoteFilePath)
			throws CalveZaException {
		if (remoteFilePath == null || remoteFilePath.length() == 0) {
			throw new CalveZaException(
					"CalveZa::Client",
					Err.ENO_INTERNAL_ERROR,
					"内部エラーが発生しました。loadLanguageModelRemoteFile() "
							+ remoteFilePath);
		}
		Node argumentList = new Node("ArgumentList");
		argumentList.addChild(new Node("String", remoteFilePath));
		// The server-side path is sent as a single String argument, with no binary data.
		Node responseNode = requestSender.send(
				"Recognizer::LoadLanguageModel_1", null, null, argumentList);

		// 応答解析
		String targetId = getTargetId(responseNode);
		LanguageModel result = new LanguageModel(targetId, requestSender);
		return result;
	}

	/**
	 * 内部文法のロード
	 * 
	 * <pre>
	 * 内部文法のデータをロードします。
	 * 例外	CalveZaException: 指定した内部文法のバッファがnullまたは空の時に発生します。
	 * </pre>
	 * 
	 * @param buffer
	 *            内部文法のデータ
	 * @return 内部文法を管理するクラス
	 * @throws CalveZaException
	 */
	public Grammar loadGrammar(byte[] buffer) throws CalveZaException {
		if (buffer == null || buffer.length == 0) {
			throw new CalveZaException(
					"CalveZa::Client",
					Err.ENO_INTERNAL_ERROR,
					"内部エラーが発生しました。loadGrammar()");
		}
		Node responseNode = sendBinaryRequest("Recognizer::LoadGrammar_2",
				buffer);
		String targetId = getTargetId(responseNode);
		// Unlike the model handles, Grammar also receives this recognizer and the notification
		// handler, along with the sender.
		Grammar result = new Grammar(targetId, this, requestSender,
				notificationHandler);
		return result;
	}

	/**
	 * ローカルファイルの内部文法をロードします
	 * 
	 * @param localFilePath
	 *            ファイル名
	 * @return 内部文法を管理する
	 * @throws CalveZaException
	 */
	public Grammar loadGrammarLocalFile(String localFilePath)
			throws CalveZaException {
		if (localFilePath == null || localFilePath.length() == 0) {
			throw new CalveZaException(
					"CalveZa::Client",
					Err.ENO_INTERNAL_ERROR,
					"内部エラーが発生しました。loadGrammarLocalFile() " + localFilePath);
		}
		// The file bytes are sent under the same LoadGrammar_2 method that loadGrammar uses for an
		// in-memory buffer.
		byte[] vocBuffer = readFileBytes(localFilePath);
		Node res = sendBinaryRequest("Recognizer::LoadGrammar_2", vocBuffer);
		String targetId = getTargetId(res);
		Grammar result = new Grammar(targetId, this, requestSender,
				notificationHandler);
		return result;
	}

	/**
	 * 分散サーバ上のローカルな内部文法をロードします
	 * 
	 * @param remoteFilePath
	 *            分散サーバ上のファイルパス
	 * @return 内部文法を管理する
	 * @throws CalveZaException
	 */
	public Grammar loadGrammarRemoteFile(String remoteFilePath)
			throws CalveZaException {
		if (remoteFilePath == null || remoteFilePath.length() == 0) {
			throw new CalveZaException(
					"CalveZa::Client",
					Err.ENO_INTERNAL_ERROR,
					"内部エラーが発生しました。loadGrammarRemoteFile() " + remoteFilePath);
		}
		Node argumentList = new Node("ArgumentList");
		argumentList.addChild(new Node("String", remoteFilePath));
		// The _1 variant carries only the remote path; the reply is parsed for the target Id in
		// the same way as the binary variants.
		Node res = requestSender.send("Recognizer::LoadGrammar_1", null, null,
				argumentList);
		String targetId = getTargetId(res);
		Grammar result = new Grammar(targetId, this, requestSender,
				notificationHandler);
		return result;
	}

	/**
	 * 音声時系列データを取得
	 * <pre>
	 * 現在のレコグナイザオブジェクトにより認識されている音声の時系列データを取得します。
	 * </pre>
	 * @return 音声時系列データの文字列
	 * @throws CalveZaException
	 */
	public String getWaveform() throws CalveZaException {

		Node argumentList = new Node("ArgumentList");
		// This request has no state check and an empty ArgumentList; the result is read from
		// Value/String in the reply.
		Node responseNode = requestSender.send("Recognizer::GetWaveform", null,
				null, argumentList);
		String result = null;
		try {
			// If the reply lacks Value or String, the method throws
			// ENO_SERVER_ERROR_RESPONSE_NODE, with the original exception attached as its cause.
			result = responseNode.get("Value").get("String").getValue();
		} catch (NodeNotFoundException nfe) {
			throw new CalveZaException("CalveZa::Client",
					Err.ENO_SERVER_ERROR_RESPONSE_NODE,
					"受信したレスポンスに期待されたノードが存在しません。" + nfe.getMessage(), nfe);
		}
		return result;
	}

	/**
	 * パラメータの設定
	 * 
	 * <pre>
	 * このメソッドはサーバとの通信を行います。
	 * "SRC:"で始まるパラメータ名は指定できません。
	 * </pre>
	 * 
	 * @param name
	 *            パラメータ名
	 * @param value
	 *            パラメータ値
	 * @throws CalveZaException
	 */
	public void setParameter(String name, String value)
			throws CalveZaException {
		// setParameter runs its own checks instead of calling checkParameterName, because it also
		// requires a non-empty value.
		if (name == null) {
			throw new CalveZaException(
					"CalveZa::Client",
					Err.ENO_INTERNAL_ERROR,
					"内部エラーが発生しました。parameter is null.");
		}
		// matches() needs the whole name to fit, but .* lets any name that starts with SRC: match.
		// The prefix is case-sensitive. Example: SRC:Foo is rejected, while SRL:SpeechFormat,
		// which recognize sends, is allowed.
		Matcher m = srcPattern.matcher(name);
		if (m.matches()) {
			throw new CalveZaException(
					"CalveZa::Client",
					Err.ENO_INTERNAL_ERROR,
					"内部エラーが発生しました。invalid parameter. " + name);
		}
		if (value == null || value.length() == 0) {
			throw new CalveZaException(
					"CalveZa::Client",
					Err.ENO_INTERNAL_ERROR,
					"内部エラーが発生しました。invalid value. " + value);
		}

		Node argumentList = new Node("ArgumentList");
		// The name and the value go as two String nodes, in that order, in a single ArgumentList.
		argumentList.addChild(new Node("String", name),
				new Node("String", value));
		requestSender.send("Recognizer::SetParameter", null, null, argumentList);
		return;
	}

	/**
	 * パラメータの取得
	 * 
	 * <pre>
	 * このメソッドはサーバとの通信を行います。
	 * </pre>
	 * 
	 * @param name
	 *            パラメータ名
	 * @return パラメータ値
	 * @throws CalveZaException
	 */
	public String getParameter(String name) throws CalveZaException {
		// Applies the same name rules as setParameter, without the value check.
		checkParameterName(name);

		Node argumentList = new Node("ArgumentList");
		argumentList.addChild(new Node("String", name));
		Node responseNode = requestSender.send("Recognizer::GetParameter",
				null, null, argumentList);

		String result = null;
		try {
			result = responseNode.get("Value").get("String").getValue();
		} catch (NodeNotFoundException nfe) {
			throw new CalveZaException("CalveZa::Client",
					Err.ENO_SERVER_ERROR_RESPONSE_NODE,
					"受信したレスポンスに期待されたノードが存在しません。" + nfe.getMessage(), nfe);
		}
		return result;
	}

	/**
	 * パラメータの取得
	 * 
	 * <pre>
	 * 応答に Entry がない場合は、空文字列をキーとして値を返します。
	 * </pre>
	 * 
	 * @param name
	 *            パラメータ名
	 * @return parameter and values
	 * @throws CalveZaException
	 */
	public Map<String, String> getParameterMap(String name)
			throws CalveZaException {
		checkParameterName(name);
		Log.d("Recognizer", "Send Request.");
		Node argumentList = new Node("ArgumentList");
		argumentList.addChild(new Node("String", name));
		Node responseNode = requestSender.send("Recognizer::GetParameter",
				null, null, argumentList);
		Log.d("Recognizer", "createResult");
		Map<String, String> result = new HashMap<String, String>();
		try {
			// Replies come in two shapes: one with Entry children, each holding a Key and a nested
			// Response/Value/String, or a single Value/String. Example: entries (k1,v1) and
			// (k2,v2) give {k1=v1, k2=v2}, and a plain reply of x gives {""=x}.
			if (hasEntry(responseNode)) {
				Log.d("Recognizer", "ResponseMap");
				List<Node> entries = responseNode.getList("Entry");
				Iterator<Node> it = entries.iterator();
				while (it.hasNext()) {
					Node node = it.next();
					String key = node.get("Key").getValue();
					Node response = node.get("Response");
					String value = response.get("Value").get("String")
							.getValue();
					// A Key that appears twice keeps its later value, because HashMap.put replaces
					// the earlier one.
					result.put(key, value);
				}
			} else {
				Log.d("Recognizer", "Response");
				String value = responseNode.get("Value").get("String")
						.getValue(); // getParameterと同じ結果
				result.put("", value);
			}
		} catch (NodeNotFoundException nfe) {
			Log.d("Recognizer", "NodeNotFound", nfe);
			throw new CalveZaException("CalveZa::Client",
					Err.ENO_SERVER_ERROR_RESPONSE_NODE,
					"受信したレスポンスに期待されたノードが存在しません。" + nfe.getMessage(), nfe);
		}
		return result;
	}

	/**
	 * Probes for an Entry by calling get and treats any exception, not only NodeNotFoundException,
	 * as absence. The node it fetches is discarded.
	 */
	private static boolean hasEntry(Node responseNode) {
		boolean result = false;
		try {
			responseNode.get("Entry");
			result = true;
		} catch (Exception e) {
			result = false;
		}
		return result;
	}

	/*
	 * パラメータ名のチェック
	 */
	private static void checkParameterName(String name)
			throws CalveZaException {
		// Shared by getParameter and getParameterMap: a null name, or any name starting with SRC:,
		// fails before any request is sent.
		if (name == null) {
			throw new CalveZaException(
					"CalveZa::Client",
					Err.ENO_INTERNAL_ERROR,
					"内部エラーが発生しました。name is null.");
		}
		Matcher m = srcPattern.matcher(name);
		if (m.matches()) {
			throw new CalveZaException(
					"CalveZa::Client",
					Err.ENO_INTERNAL_ERROR,
					"内部エラーが発生しました。invalid parameter " + name);
		}
		return;
	}

	/**
	 * 音声認識の開始 <br>
	 * 録音された音声データに対して音声認識処理を行います。
	 * 
	 * @throws CalveZaException
	 */
	public void recognize() throws CalveZaException {
		// The no-argument form sends the Recognize request immediately.
		recognize(true);
	}

	/**
	 * With asyncMode false, no Recognize request is sent here, but the state still moves to
	 * PROCESSING. send_recognize is public and sends that request separately.
	 */
	public void recognize(boolean asyncMode) throws CalveZaException {
		if (RecognizerState.INIT != state) {
			throw new IllegalStateException("既に音声認識または音声録音を開始しています。");
		}
		// Each setParameter call is a separate request to the server. Any failure leaves the state
		// at INIT, because the state change comes last.
		if (speechEncodeMode != SpeechEncodeMode.NONE_SPECIFY) {
			setParameter("SRL:SpeechFormat", speechEncodeMode.toString());
		}
		if (vadEnabled) {
			// vadEnabled is already true inside this block, so VoiceDetectionON is always sent as
			// true.
			setParameter("SRL:VoiceDetectionON", (vadEnabled ? "true" : "false"));
			setParameter("SRL:NoiseReductionON",
					(noiseReductionEnabled ? "true" : "false"));
			setParameter("SRL:ContinuousSpeech",
					(continuousSpeech ? "true" : "false"));
			// Example: a vadEnvMode of 3 is sent as the string 3.
			setParameter("SRL:VrvadEnvMode", Integer.toString(vadEnvMode));
		}
		// Cleared before each new session, so an error left by the previous completion is not
		// thrown to this session's waiters.
		errorMessage = null;
		if (asyncMode) {
			send_recognize();
		}
		// Set only after every request above has succeeded, so a failed send lets the caller retry
		// from INIT.
		state = RecognizerState.PROCESSING;
	}

	/**
	 * サーバに音声認識の開始の要求を送ります。
	 * 
	 * @throws CalveZaException
	 */
	public void send_recognize() throws CalveZaException {

		// Performs no state check and makes no state change.
		Node argumentList = new Node("ArgumentList");
		requestSender.send("Recognizer::Recognize", null, null, argumentList);
	}

	/**
	 * 音声録音の開始
	 * 音声データに対してサーバ処理（音声認識処理）は行いません。
	 * complete()を実行してください。
	 * @throws CalveZaException
	 */
	public void record() throws CalveZaException {
		record(true);
	}

	public void record(boolean asyncMode) throws CalveZaException {
		if (RecognizerState.INIT != state) {
			throw new IllegalStateException("既に音声認識または音声録音を開始しています。");
		}
		// Only the speech format is set here; the VAD parameters that recognize sends are not sent
		// for a recording.
		if (speechEncodeMode != SpeechEncodeMode.NONE_SPECIFY) {
			setParameter("SRL:SpeechFormat", speechEncodeMode.toString());
		}
		// The flag stays true after the session ends. Turning it off again needs
		// setSpeechSaveFlag(false) while in INIT.
		this.speechSaveFlag = true;
		errorMessage = null;
		if (asyncMode) {
			send_record();
		}
		state = RecognizerState.PROCESSING;
	}

	/**
	 * サーバに音声録音の開始の要求を送ります。
	 * 
	 * @throws CalveZaException
	 */
	public void send_record() throws CalveZaException {
		Node argumentList = new Node("ArgumentList");
		requestSender.send("Recognizer::Record", null, null, argumentList);
	}

	/**
	 * 音声データを音声認識サーバに送信
	 * このメソッドを連続的に呼び出すことにより、音声信号を連続的にサーバへと送信できます。
	 * @param input
	 *            音声信号バッファ（16ビットPCMデータ）
	 * @throws CalveZaException
	 */
	public void pushSpeech(short[] input) throws CalveZaException {
		// Only COMPLETED is refused, so speech is accepted in INIT, PROCESSING and COMPLETING.
		if (RecognizerState.COMPLETED == state) {
			throw new IllegalStateException("音声認識または音声録音が開始されていません。");
		}
		// Convert shorts to bytes
		byte[] buffer = ByteUtil.toLittleEndian(input);
		// The shorts are converted by ByteUtil.toLittleEndian and then sent in the same way as the
		// byte overload.
		sendSpeechData(buffer);
	}

	/**
	 * 音声データを音声認識サーバに送信
	 * このメソッドを連続的に呼び出すことにより、音声信号を連続的にサーバへと送信できます。
	 * @param input
	 *            音声データのバイト列
	 * @throws CalveZaException
	 */
	public void pushSpeech(byte[] input) throws CalveZaException {
		if (RecognizerState.COMPLETED == state) {
			throw new IllegalStateException("音声認識または音声録音が開始されていません。");
		}
		// The bytes are sent exactly as given, with no check against the encode mode.
		sendSpeechData(input);
	}

	/**
	 * 音声認識の完了<br>
	 * {@link #recognize(boolean)} の非同期呼び出しを使用した場合に音声認識を完了します。<br>
	 * 完了イベントが通知されるまでブロックされます。
	 * 
	 * @throws CalveZaException
	 */
	public void complete() throws CalveZaException {
		// A timeout of 0.0 makes the wait unlimited.
		complete(0.0);
	}

	/**
	 * 音声認識の完了<br>
	 * {@link #recognize(boolean)} の非同期呼び出しを使用した場合に音声認識を完了します。<br>
	 * 完了イベントが通知されるまでブロックされます。
	 * 
	 * @param timeoutSeconds
	 *            タイムアウト値（秒、0で無限）
	 * @throws CalveZaException
	 */
	public void complete(double timeoutSeconds) throws CalveZaException {
		// Only PROCESSING or COMPLETING passes this check. Calling again while already COMPLETING
		// sends another AsyncComplete.
		if (RecognizerState.INIT == state || RecognizerState.COMPLETED == state) {
			throw new IllegalStateException("音声認識または音声録音が開始されていません。");
		}
		// The lock is held across the send and the wait. await inside the wait releases it, so
		// executeCompleteEvent, which takes the same lock, can run.
		lock.lock();
		try {
			Node argumentList = new Node("ArgumentList");
			// Set before the request, so the completion event, which acts only in COMPLETING,
			// finds this state once it gets the lock.
			state = RecognizerState.COMPLETING;
			requestSender.send("Recognizer::AsyncComplete", null, null,
					argumentList);
			waitCompletedEvent(timeoutSeconds);
		} finally {
			lock.unlock();
		}
		return;
	}

	/**
	 * 音声認識の完了<br>
	 * {@link #recognize(boolean)} の非同期呼び出しを使用した場合に音声認識を完了します。<br>
	 * 完了イベントの通知を待たずに戻ります。
	 * @throws CalveZaException
	 */
	public void completeAsync() throws CalveZaException {
		// Same as complete, but returns right after the send. The state stays COMPLETING until a
		// completion or abort event resets it.
		if (RecognizerState.INIT == state || RecognizerState.COMPLETED == state) {
			throw new IllegalStateException("音声認識または音声録音が開始されていません。");
		}
		lock.lock();
		try {
			Node argumentList = new Node("ArgumentList");
			state = RecognizerState.COMPLETING;
			requestSender.send("Recognizer::AsyncComplete", null, null,
					argumentList);
		} finally {
			lock.unlock();
		}
		return;
	}

	/**
	 * 音声認識の中断<br>
	 * 音声認識の中断を行います。
	 * @throws CalveZaException
	 */
	public void abort() throws CalveZaException {
		if (RecognizerState.INIT == state || RecognizerState.COMPLETED == state) {
			throw new IllegalStateException("音声認識または音声録音が開始されていません。");
		}
		lock.lock();
		try {
			Node argumentList = new Node("ArgumentList");
			// The Abort request goes out first. If it throws, executeAbortEvent does not run and
			// the state is unchanged.
			requestSender
					.send("Recognizer::Abort", null, null, argumentList);
			// This runs inside the lock, so a thread waiting in complete is woken and then sees
			// the abort message.
			executeAbortEvent();
		} finally {
			lock.unlock();
		}
		return;
	}

	/**
	 * 処理リソースを再利用可能状態に戻す<br>
	 * サーバに Resume の要求を送ります。
	 * @throws CalveZaException
	 */
	public void resume() throws CalveZaException {
		// Performs no state check and makes no state change.
		Node argumentList = new Node("ArgumentList");
		requestSender.send("Recognizer::Resume", null, null, argumentList);
		return;
	}

	/**
	 * 完了イベントの実行
	 * @param lastException
	 *            最後の例外
	 */
	public void executeCompleteEvent(Exception lastException) {
		// Acts only in COMPLETING; in any other state the call does nothing.
		lock.lock();
		try {
			if (RecognizerState.COMPLETING == state) {
				if (lastException != null) {
					// Each waiter reads this message after it wakes and throws it as an internal
					// error.
					errorMessage = "音声認識の完了中に例外が発生しました。メッセージ="
							+ lastException.getMessage();
				}
				// 完了状態に遷移
				state = RecognizerState.COMPLETED;
				// すべての待ち合わせスレッドに通知
				completionCondition.signalAll();
				// すべての待ち合わせスレッドの処理完了を待つ
				while (waiterCount != 0) {
					// await releases the lock, letting each waiter run its finally block, which
					// decrements waiterCount and signals. Interrupts are ignored, so the loop runs
					// until the count reaches 0, and no new session can start from INIT while a
					// waiter is still inside waitCompletedEvent.
					try {
						completionCondition.await();
					} catch (InterruptedException ex) {
					}
				}
				// 初期状態に遷移
				state = RecognizerState.INIT;
			}
		} finally {
			lock.unlock();
		}
	}

	/**
	 * 中断イベントの実行
	 */
	public void executeAbortEvent() {
		// signalAll and await need the lock held, as abort does when it calls this. From
		// PROCESSING the state simply returns to INIT, with no waiters to wake.
		if (RecognizerState.PROCESSING == state) {
			state = RecognizerState.INIT;
		} else if (RecognizerState.COMPLETING == state) {
			// Waiters in complete wake up, find this message set, and throw it.
			errorMessage = "音声認識の完了中に中断されました。";
			// 完了状態に遷移
			state = RecognizerState.COMPLETED;
			// すべての待ち合わせスレッドに通知
			completionCondition.signalAll();
			// すべての待ち合わせスレッドの処理完了を待つ
			while (waiterCount != 0) {
				try {
					completionCondition.await();
				} catch (InterruptedException ex) {
				}
			}
			// 初期状態に遷移
			state = RecognizerState.INIT;
		}
	}

	/**
	 * Needs the lock held, as complete holds it, because the condition calls require it.
	 */
	public void waitCompletedEvent(double timeoutSeconds)
			throws CalveZaException {
		try {
			// Counting this waiter makes executeCompleteEvent and executeAbortEvent hold the state
			// at COMPLETED until this waiter leaves.
			waiterCount++;
			// no timeout
			if (0.0 == timeoutSeconds) {
				// A zero timeout waits without limit and ignores interrupts. The state is checked
				// again after every wakeup.
				while (RecognizerState.COMPLETING == state) {
					completionCondition.awaitUninterruptibly();
				}
				// wait for timeout
			} else {
				// Example: a timeoutSeconds of 2.5 gives a budget of 2500 ms.
				long remainingTimeToWaitMillisecond = (long) (timeoutSeconds * 1000.0);
				long beforeWaitTime = System.currentTimeMillis();
				while (RecognizerState.COMPLETING == state) {
					try {
						// wait and check timeout
						if (!completionCondition.await(
								remainingTimeToWaitMillisecond,
								TimeUnit.MILLISECONDS)) {
							// A timeout throws while the state is still COMPLETING. The finally
							// block still decrements waiterCount, and the session stays in
							// COMPLETING until a completion or abort event arrives.
							throw new CalveZaException(
									"CalveZa::Client",
									Err.ENO_QUASI_NORMAL_COMPLETE_TIMEOUT,
									"音声認識処理がタイムアウトしました。完了待ち合わせでタイムアウトが発生しました。");
						}
					} catch (InterruptedException ex) {
						// subtract the time waited since the last wait began
						long now = System.currentTimeMillis();
						remainingTimeToWaitMillisecond -= (now - beforeWaitTime);
						beforeWaitTime = now;
					}
				}
			}
			// Reached whenever the state leaves COMPLETING. An errorMessage set by either event is
			// turned into an internal error for every waiter.
			if (errorMessage != null) {
				throw new CalveZaException("CalveZa::Client",
						Err.ENO_INTERNAL_ERROR,
						"内部エラーが発生しました。" + errorMessage);
			}
		} finally {
			// This signal wakes executeCompleteEvent or executeAbortEvent if either is waiting for
			// waiterCount to drop to 0.
			waiterCount--;
			completionCondition.signalAll();
		}
	}

	/**
	 * Binary requests describe their payload in the ArgumentList, with BinaryDataOffset 1 and a
	 * Size equal to the byte count; a 4096-byte model gives Size 4096. The bytes themselves go as
	 * the extra argument to send.
	 */
	private Node sendBinaryRequest(String methodName, byte[] binaryData)
			throws CalveZaException {
		Node argumentList = new Node("ArgumentList");
		argumentList.addChild(new Node("BinaryDataOffset", 1), new Node("Size",
				binaryData.length));
		return requestSender.send(methodName, null, null, argumentList,
				binaryData);
	}

	/**
	 * Handles for loaded models and grammars come from Value/Target/Id. A missing level at any
	 * point becomes a response-node error.
	 */
	private static String getTargetId(Node node) throws CalveZaException {
		String result = null;
		try {
			result = node.get("Value").get("Target").get("Id").getValue();
		} catch (NodeNotFoundException nfe) {
			throw new CalveZaException("CalveZa::Client",
					Err.ENO_SERVER_ERROR_RESPONSE_NODE,
					"受信したレスポンスに期待されたノードが存在しません。" + nfe.getMessage(), nfe);
		}
		return result;
	}

	/**
	 * Reads the whole file into memory one byte at a time. read returns -1 at the end of the file,
	 * which stops the loop, and a zero-length file yields an empty array.
	 */
	private static byte[] readFileBytes(String localFilePath)
			throws CalveZaException {
		FileInputStream fis = null;
		try {
			File file = new File(localFilePath);
			fis = new FileInputStream(file);
			ByteArrayOutputStream bos = new ByteArrayOutputStream();
			byte[] b = new byte[1];
			while (fis.read(b) > 0) {
				bos.write(b);
			}
			return bos.toByteArray();
		} catch (FileNotFoundException fnfe) {
			// A missing file is reported together with its path; other read errors carry only the
			// IOException message.
			throw new CalveZaException(
					"CalveZa::Client",
					Err.ENO_INTERNAL_ERROR,
					"内部エラーが発生しました。指定されたファイルは存在しません。filename="
							+ localFilePath);
		} catch (IOException ioe) {
			throw new CalveZaException(
					"CalveZa::Client",
					Err.ENO_INTERNAL_ERROR,
					"内部エラーが発生しました。" + ioe.getMessage());
		} finally {
			// Errors on close are ignored, so they cannot replace the result or the exception
			// already on its way out.
			try {
				if (fis != null) {
					fis.close();
				}
			} catch (IOException ignored) {
			}
		}
	}

	/**
	 * Uses the same BinaryDataOffset/Size layout as sendBinaryRequest, but calls Nosend instead of
	 * send, and no reply node is read here.
	 */
	private void sendSpeechData(byte[] buffer) throws CalveZaException {

		Node argumentList = new Node("ArgumentList");
		argumentList.addChild(new Node("BinaryDataOffset", 1), new Node("Size",
				buffer.length));
		requestSender.Nosend("Recognizer::PushSpeech", null, null, argumentList,
				buffer);
	}
}
