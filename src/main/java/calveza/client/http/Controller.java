/*
 * Sits between one transport, either a plain Connection or a WsConnection chosen by the
 * constructor, and the Requester and Respondent that share it. The lifecycle runs from INIT to
 * RUNNING through start, moves to TERMINATING when handleError takes an error, and ends in
 * TERMINATED through stop. Sends are accepted only while RUNNING. Received bytes pass through one
 * HtmlParser, and each completed message goes to the respondent if it is a request or to the
 * requester if it is a response. Counting outstanding requests drives the response timer, and
 * every failure goes through handleError, which notifies both sides and then stops.
 */
package calveza.client.http;

import android.util.Log;

import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

import calveza.client.Const;
import calveza.client.Err;
import calveza.client.tcp.Connection;
import calveza.client.tcp.WsConnection;

/**
 * HTTP通信におけるコネクション制御クラス。<br/>
 * 音声認識サーバとのソケット通信コネクションを処理する。
 * 
 */
public class Controller
	implements Connection.ConnectionEventListener, WsConnection.WsConnectionEventListener
{
	/**
	 * ログタグ
	 */
	private static final String logTag = Controller.class.getSimpleName();
	/** 命令送受信クラス */
	private final Connection connection;
	/** 命令送受信クラス(WebSocket用) */
	private final WsConnection wsConnection;
	/** Websocketを使用しているかどうか */
	private final boolean usesWebSocket;
	/** リクエスト送信クラス */
	private final Requester requester;
	/** レスポンス送信クラス */
	private final Respondent respondent;
	/** HTMLパーサクラス */
	private final HtmlParser htmlParser;
	/** 起動状態 */
	private LifecycleState state;
	/** 起動状態同期ロック用ロック */
	private Lock lock;
	/** エラーハンドリング中フラグ */
	private boolean errorHandling = false;
	/** recv待ち間数 */
	private int pendingCount = 0;
	/** recvタイマー */
	private long receiveTimeout = Long.MAX_VALUE;
	/** sendタイマー */
	private long sendTimeout = Long.MAX_VALUE;
	/** レスポンス待ちタイマー */
	private long responseTimeout = Long.MAX_VALUE;

	/**
	 * コンストラクタです。<br/>
	 * 
	 * @param connection コネクションクラス
	 * @param hostId サーバ識別子
	 * @param rTimer recvタイマー(ms)
	 * @param sTimer sendタイマー(ms)
	 * @param udTimer レスポンス待ちタイマー(ms)
	 */
	public Controller(Connection connection, String hostId, long rTimer, long sTimer, long udTimer)
	{
		this.connection = connection;
		// A value of zero or below becomes the Long.MAX_VALUE sentinel, so rTimer 0 gives
		// MAX_VALUE. For the response timer the sentinel means handleSend never starts the user
		// timer.
		this.receiveTimeout = (rTimer > 0 ) ? rTimer : Long.MAX_VALUE;
		this.sendTimeout = (sTimer > 0) ? sTimer : Long.MAX_VALUE;
		this.responseTimeout = (udTimer > 0) ? udTimer : Long.MAX_VALUE;
		// Both helpers are given this controller and the same hostId, and errors and close events
		// reach them only through notifyError and handleClose.
		this.requester = new Requester(this, hostId);
		this.respondent = new Respondent(this, hostId);
		this.htmlParser = new HtmlParser();
		this.state = LifecycleState.INIT;
		// Only one of connection and wsConnection is set, and every transport call below branches
		// on usesWebSocket to reach the one that is set.
		this.wsConnection = null;
		this.usesWebSocket = false;
		this.lock = new ReentrantLock();
		// After this registration the connection's events arrive at the handle* callbacks below,
		// and the send timeout is passed down at once because only the connection applies it.
		this.connection.setConnectionEventListener(this);
		this.connection.setSendTimer(this.sendTimeout);
	}

	/**
	 * コンストラクタです。<br/>
	 * @param wcon コネクションクラス(WebSocket用)
	 * @param hostId サーバ識別子
	 * @param rTimer recvタイマー(ms)
	 * @param sTimer sendタイマー(ms)
	 * @param udTimer レスポンス待ちタイマー(ms)
	 */
	public Controller(WsConnection wcon, String hostId, long rTimer, long sTimer, long udTimer)
	{
		this.wsConnection = wcon;
		this.receiveTimeout = (rTimer > 0 ) ? rTimer : Long.MAX_VALUE;
		this.sendTimeout = (sTimer > 0) ? sTimer : Long.MAX_VALUE;
		this.responseTimeout = (udTimer > 0) ? udTimer : Long.MAX_VALUE;
		this.requester = new Requester(this, hostId);
		this.respondent = new Respondent(this, hostId);
		this.htmlParser = new HtmlParser();
		this.state = LifecycleState.INIT;
		this.connection = null;
		this.usesWebSocket = true;
		this.lock = new ReentrantLock();
		// Same wiring as the plain-connection constructor, with this controller as the WebSocket
		// event listener.
		this.wsConnection.setWsConnectionEventListener(this);
		this.wsConnection.setSendTimer(this.sendTimeout);
	}
	
	/**
	 * 送受信処理を開始します。<br/>
	 * 
	 * @throws HttpException システムエラー
	 */
	public synchronized void start()
		throws HttpException
	{
		Log.d(logTag, "start:");
		// start works only once: after RUNNING, TERMINATING or TERMINATED, a second call throws,
		// so a stopped controller cannot be restarted.
		if (!this.state.equals(LifecycleState.INIT)) {
			throw new HttpException(
				"CalveZa::Client",
				Err.ENO_NETWORK_ERROR_PACKET_SEND,
				"パケットの送信に失敗しました。送受信開始を行える状態ではありません。");
		}
	
		if(!usesWebSocket){
			this.connection.run();
		}else{
			this.wsConnection.run();
		}
		// The state becomes RUNNING only after run() returns, so sendRequest and sendResponse are
		// rejected until then.
		this.state = LifecycleState.RUNNING;
	}
	
	/**
	 * 送受信処理を停止します。<br/>
	 */
	public void stop()
	{
		Log.d(logTag, "stop:");
		boolean needNotify = false;
		boolean isRunning = false;
		
		synchronized (this) {
			if (!LifecycleState.TERMINATED.equals(this.state)) {
				needNotify = true;
				// Only a stop from RUNNING reports an active close. After handleError has set
				// TERMINATING, isRunning is false here, so listeners are not notified a second
				// time.
				isRunning = LifecycleState.RUNNING.equals(this.state);
			}
			// The state is set to TERMINATED even when it already was, so repeated calls close the
			// transport again but never notify again.
			this.state = LifecycleState.TERMINATED;
		}
		
		if(!usesWebSocket){
			this.connection.close();
		}else{
			this.wsConnection.close();
		}
		
		if (needNotify && isRunning) {
			this.notifyError(Const.KIND.ERROR_KIND_OTHER, new HttpException(
				"CalveZa::Client",
				Err.ENO_NETWORK_ERROR_CONNECTION_CLOSED,
				"コネクションが切断されました。アクティブクローズ"));
		}
	}
	
	/**
	 * リクエスト電文の送信を行います。<br/>
	 * 
	 * @param packet HTTPパケット
	 * @param length バッファサイズ
	 * @throws HttpException システムエラー
	 */
	public void sendRequest(byte[] packet, int length)
		throws HttpException
	{
		Log.d(logTag, "sendRequest: " + length);
		synchronized (this) {
			// The state is read under the monitor, but the send itself runs outside it.
			if (!LifecycleState.RUNNING.equals(this.state)) {
				throw new HttpException(
					"CalveZa::Client",
					Err.ENO_NETWORK_ERROR_PACKET_SEND,
					"パケットの送信に失敗しました。リクエスト送信を行える状態ではありません。");
			}
		}
		
		if(!usesWebSocket){
			// The true flag marks a request send, and sendResponse passes false; the isRequest
			// argument of handleSend makes the same split.
			this.connection.send(packet, length, true);
		}else{
			this.wsConnection.send(packet, length, true);
		}
	}
	
	/**
	 * レスポンス電文の送信を行います。<br/>
	 * 
	 * @param packet HTTPパケット
	 * @param length バッファサイズ
	 * @throws HttpException システムエラー
	 */
	public void sendResponse(byte[] packet, int length)
		throws HttpException
	{
		Log.d(logTag, "sendResponse: " + length);
		synchronized (this) {
			if (!LifecycleState.RUNNING.equals(this.state)) {
				throw new HttpException(
					"CalveZa::Client",
					Err.ENO_NETWORK_ERROR_PACKET_SEND,
					"パケットの送信に失敗しました。レスポンス送信を行える状態ではありません。");
			}
		}
		
		if(!usesWebSocket){
			this.connection.send(packet, length, false);
		}else{
			this.wsConnection.send(packet, length, false);
		}
	}
	
	/**
	 * パケット送信完了コールバック<br/>
	 * {@inheritDoc}
	 */
	@Override
	public void handleSend(boolean isRequest, Throwable cause)
	{
		Log.d(logTag, "handleSend: " + isRequest);
		// A failed send is treated as a SEND error and is not counted as pending.
		if (cause != null) {
			this.handleError(Const.KIND.ERROR_KIND_SEND, cause);
			return;
		}
	
		/* リクエストのみレスポンス待ちのためのカウンタを上げる。 */
		if (isRequest) {
			synchronized (this) {
				// pendingCount holds the requests sent whose responses have not yet been parsed.
				// The response timer is restarted on each request, so two requests give a count of
				// 2 and a timer measured from the second one.
				this.pendingCount++;
				if (this.responseTimeout != Long.MAX_VALUE) {
					if(!usesWebSocket){
						this.connection.startUserTimer(this.responseTimeout);
					}else{
						this.wsConnection.startUserTimer(this.responseTimeout);
					}
				}
			}
		}else{
			// Response sends change neither the counter nor the response timer.
			return;
		}
	}
	
	/**
	 * パケット受信完了コールバック<br/>
	 * 
	 * {@inheritDoc}
	 */
	@Override
	public void handleReceive(byte[] packet, int length, Throwable cause)
	{
		Log.d(logTag, "handleReceive: " + length);
		if (cause != null) {
			this.handleError(Const.KIND.ERROR_KIND_RECEIVE, cause);
			return;
		}
	
		try {
			/*
			 * TCPでは複数リクエストやレスポンスがまとめて
			 * 送られてくる場合があるため、while文で解析を繰り返す。
			 */
			while (length > 0) {
				// The parser is given the current length and returns false for a partial message,
				// keeping its state so the next call resumes.
				boolean completeFlag = this.htmlParser.parse(packet, length);
				Log.d(logTag, "completeFlag => " + completeFlag);
				if (!completeFlag) {
					/*
					 * 受信タイマーを再セットし、電文受信を待つ。
					 */
					if(!usesWebSocket){
						// An incomplete message re-arms the receive timer. If no further data
						// arrives in time, handleReceiveTimerTimeout reports a RECEIVE error.
						this.connection.startReceiveTimer(this.receiveTimeout);
					}else{
						this.wsConnection.startReceiveTimer(this.receiveTimeout);
					}
					Log.d(logTag, "completeFlag => " + completeFlag);
					break;
				} else {
					if(!usesWebSocket){
						this.connection.stopReceiveTimer();
					}else{
						this.wsConnection.stopReceiveTimer();
					}
				}
	
				if (this.htmlParser.isRequest()) {
					try {
						// An exception from the listener is reported, but the loop still trims the
						// message and goes on to the next one.
						RequestInformation requestInformation = this.htmlParser.getRequestInfomation();
						this.respondent.notifyReceived(requestInformation);
					} catch (Exception e) {
						this.handleError(Const.KIND.ERROR_KIND_RECEIVE, e);
					}
				} else {
					/* レスポンスのみレスポンス待ちのためのカウンタを下げる。 */
					synchronized (this) {
						// Each parsed response lowers the count, and the timer is stopped only at
						// zero. With 2 pending, the first response leaves 1 and keeps the timer
						// running, and the second stops it.
						this.pendingCount--;
						if (this.pendingCount == 0) {
							if(!usesWebSocket){
								this.connection.stopUserTimer();
							}else{
								this.wsConnection.stopUserTimer();
							}
						}
					}
					try {
						ResponseInformation responseInformation = this.htmlParser.getResponseInfomation();
						this.requester.notifyReceived(responseInformation);
					} catch (Exception e) {
						this.handleError(Const.KIND.ERROR_KIND_RECEIVE, e);
					}
	
				}
	
				// messageLength is the byte count of the message just parsed, header plus body.
				// Subtracting it leaves the rest for another pass, so 150 bytes holding a 100-byte
				// and a 50-byte message leave 50.
				int needLength = this.htmlParser.getMessageLength();
				/* 受信バッファから解析して不要になったデータを削除する */
				if(!usesWebSocket){
					this.connection.trimReceiveBuffer(needLength);
				}else{
					this.wsConnection.trimReceiveBuffer(needLength);
				}
				length -= needLength;
			}
		} catch (HttpException e) {
			// Parser exceptions for malformed status lines, headers, lengths or multipart bodies
			// end up here as an OTHER error.
			Log.d(logTag, "HttpException: " + e.getMessage());
			this.handleError(Const.KIND.ERROR_KIND_OTHER, e);
		}
	}
	
	/**
	 * コネクションクローズ完了コールバック<br/>
	 * 
	 * {@inheritDoc}
	 */
	@Override
	public void handleClose()
	{
		Log.d(logTag, "handleClose:");
		// Close is reported to the respondent first and then to the requester, the same order that
		// notifyError uses.
		respondent.notifyClosed();
		requester.notifyClosed();
	}
	
	/**
	 * recvタイムアウトコールバック<br/>
	 * {@inheritDoc}
	 */
	@Override
	public void handleReceiveTimerTimeout()
	{
		Log.d(logTag, "handleReceiveTimerTimeout:");
		// A receive timeout is reported as a RECEIVE error, a send timeout as SEND and a
		// response-wait timeout as OTHER.
		this.handleError(Const.KIND.ERROR_KIND_RECEIVE, new HttpException(
			"CalveZa::Client",
			Err.ENO_NETWORK_ERROR_DATA_TRANSFER,
			"通信で異常が発生しました。受信タイムアウトが発生しました。"));
	}
	
	/**
	 * sendタイムアウトコールバック<br/>
	 * {@inheritDoc}
	 */
	@Override
	public void handleSendTimerTimeout()
	{
		Log.d(logTag, "handleSendTimerTimeout:");
		this.handleError(Const.KIND.ERROR_KIND_SEND, new HttpException(
			"CalveZa::Client",
			Err.ENO_NETWORK_ERROR_DATA_TRANSFER,
			"通信で異常が発生しました。送信タイムアウトが発生しました。"));
	}
	
	/**
	 * コネクション監視タイムアウトコールバック<br/>
	 * レスポンスを待っている状態でタイムアウトした場合に呼び出される。<br/>
	 * {@inheritDoc}
	 */
	@Override
	public void handleUserTimerTimeout()
	{
		Log.d(logTag, "handleUserTimerTimeout:");
		/* TIMEOUT */
		this.handleError(Const.KIND.ERROR_KIND_OTHER, new HttpException(
				"CalveZa::Client",
				Err.ENO_NETWORK_ERROR_DATA_TRANSFER,
				"通信で異常が発生しました。レスポンス応答待ちタイムアウトが発生しました。"));
	}
	
	/**
	 * 受信スレッドエラーコールバック<br/>
	 * 受信スレッドでのエラー発生時に呼び出される。<br/>
	 * {@inheritDoc}
	 */
	@Override
	public void handleError(Throwable cause)
	{
		Log.d(logTag, "handleError:");
		this.handleError(Const.KIND.ERROR_KIND_OTHER, cause);
	}
	
	/**
	 * エラー共通ハンドラ<br/>
	 * 
	 * 異常要因発生時にこの関数を呼び出して以下の処理を行う。<br/>
	 * <ol>
	 * <li>現在の状態を「終了状態」とする。</li>
	 * <li>動作状態が「終了状態」となったため依頼元に異常を通知する。</li>
	 * <li>コネクションが現在「受信待ち状態」であることが考えられるため、強制的にクローズする。</li>
	 * </ol>
	 * ※依頼元に異常を通知する際、本インスタンス内でロックを行うため、多重開放等を防止する。
	 * 
	 * @param kind エラーの種類
	 * @param cause 例外
	 */
	public void handleError(Const.KIND kind, Throwable cause)
	{
		Log.d(logTag, "handleError: " + kind);
		boolean noRecursive = false;
	
		// The lock guards errorHandling, so only one caller at a time can claim the error while
		// the state is RUNNING.
		this.lock.lock();
		try {
			if (!errorHandling) {
				synchronized (this) {
	
					// Only a RUNNING controller moves to TERMINATING. Errors in INIT, TERMINATING
					// or TERMINATED are logged and otherwise ignored, which lets stop's own close
					// cause no second report.
					if (LifecycleState.RUNNING.equals(this.state)) {
						this.state = LifecycleState.TERMINATING;
						noRecursive = true;
					}
				}
	
				if (noRecursive) {
					errorHandling = true;
				}
			}
		} finally {
			this.lock.unlock();
		}
	
		if (noRecursive) {
			try {
				// Listeners are notified before stop. Because the state is already TERMINATING,
				// stop closes the transport without adding its active-close notification.
				this.notifyError(kind, cause);
	
				this.stop();
			} finally {
				this.lock.lock();
				try {
					// errorHandling is cleared even if notifying or stopping throws. Later errors
					// are still dropped because the state is no longer RUNNING.
					errorHandling = false;
				} finally {
					this.lock.unlock();
				}
			}
		}
	}
	
	/**
	 * リクエストクラスを取得します。<br/>
	 * 
	 * @return リクエストクラス
	 */
	public Requester getRequester()
	{
		return this.requester;
	}
	
	/**
	 * レスポンスクラスを提供します。<br/>
	 * 
	 * @return レスポンスクラス
	 */
	public Respondent getRespondent()
	{
		return this.respondent;
	}
	
	/**
	 * recvタイマーをセットします。<br/>
	 * @param timerValue タイマー値(msec)
	 */
	public void setReceiveTimer(long timerValue)
	{
		// The new value takes effect at the next startReceiveTimer call, and zero or below selects
		// the MAX_VALUE sentinel.
		this.receiveTimeout = (timerValue > 0) ? timerValue : Long.MAX_VALUE;
	}
	
	/**
	 * sendタイマーをセットし、コネクションのsetSendTimer()をコール。
	 * @param timerValue タイマー値(msec)
	 */
	public void setSendTimer(long timerValue)
	{
		this.sendTimeout = (timerValue > 0) ? timerValue : Long.MAX_VALUE;
		if(!usesWebSocket){
			// Unlike the receive and response values, the send timeout is pushed to the transport
			// right away.
			this.connection.setSendTimer(this.sendTimeout);
		}else{
			this.wsConnection.setSendTimer(this.sendTimeout);
		}
	}
	
	/**
	 * レスポンス待ちタイマーをセットします。<br/>
	 * @param timerValue タイマー値(msec)
	 */
	public void setResponseTimer(long timerValue)
	{
		// The new value applies from the next request whose send completes, and zero or below
		// leaves the user timer unstarted.
		this.responseTimeout = (timerValue > 0) ? timerValue : Long.MAX_VALUE;
	}
	
	/**
	 * エラー通知
	 * @param kind エラーの種類
	 * @param cause 例外
	 */
	private void notifyError(Const.KIND kind, Throwable cause)
	{
		respondent.notifyError(kind, cause);
		requester.notifyError(kind, cause);
	}
}
