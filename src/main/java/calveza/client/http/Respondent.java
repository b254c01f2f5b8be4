/*
 * Answers requests received on a connection one at a time, through a state machine shared with the
 * RequestListener. notifyReceived moves WAIT_REQUEST to WAIT_RESPONSE and hands GET or POST
 * requests to the listener, which answers by calling one of the send overloads. Each send moves
 * the state back to WAIT_REQUEST, builds a complete HTTP/1.0 response with buildResponse and
 * passes it to controller.sendResponse. Other methods get an immediate 400 response. notifyClosed
 * and notifyError set ERROR, after which both receiving and sending throw.
 */
package calveza.client.http;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.List;

import calveza.client.Const;
import calveza.client.Err;
import calveza.client.utility.ByteUtil;

/**
 * リクエストに対するレスポンスを行う機能
 *
 */
public class Respondent {

	/** HTTP制御 */
	private final Controller controller;

	/** サービス起動時のユーザーエージェントのバージョン */
	private final String userAgent;

	/** レスポンス遷移状態 */
	private RespondentState state;

	/** リクエスト受信リスナー */
	private RequestListener listener;

	/**
	 * コンストラクタ
	 * 
	 * @param controller HTTP通信制御
	 * @param userAgent サービス起動時のユーザーエージェントのバージョン 
	 */
	public Respondent(Controller controller, String userAgent) {
		this.controller = controller;
		this.userAgent = userAgent;

		// Starting in WAIT_REQUEST lets the first received request through.
		this.state = RespondentState.WAIT_REQUEST;
	}

	/**
	 * リクエストを受信情報を通知する。
	 * 
	 * @param req リクエスト受信情報
	 * @throws Exception リクエスト開始に失敗した 
	 */
	public void notifyReceived(RequestInformation req) throws Exception {

		// レスポンス待ちへ遷移
		synchronized(this) {
			// A second request before the previous response was sent, or any request after ERROR,
			// is rejected here.
			if (
				this.state != RespondentState.WAIT_REQUEST
			) {
				throw new HttpException(
					"CalveZa::Client",
					Err.ENO_NETWORK_ERROR_DATA_TRANSFER,
					"通信で異常が発生しました。レスポンス電文の応答前にリクエストを受信しました。(状態:" + this.state + ")"
				);
			}
			// The state is switched before the listener runs, so the listener can call send
			// directly from onReceived.
			this.state = RespondentState.WAIT_RESPONSE;
		}

		// 許可リクエストの場合は、リクエストを通知する
		if (this.isAllowableRequest(req)) {
			if (this.listener != null) {
				this.listener.onReceived(this, req);
			} else {
				throw new HttpException(
					"CalveZa::Client",
					Err.ENO_NETWORK_ERROR_DATA_TRANSFER,
					"通信で異常が発生しました。リクエストリスナが登録されていない状態でリクエスト電文を受信しました。"
				);
			}

		// 不許可のリクエストは即座にエラーレスポンスを返却する。
		} else {
			// The 400 reply goes through send, which needs the WAIT_RESPONSE state just set and
			// returns it to WAIT_REQUEST; the body is empty, so Content-Length is 0.
			this.send("HTTP/1.0 400 Bad Request", new byte[0]);
		}

	}

	/**
	 * 接続断を受信したことを通知する。
	 * 
	 */
	public void notifyClosed() {
		synchronized (this) {
			// After ERROR, both notifyReceived and every send overload throw, because nothing here
			// leaves that state.
			this.state = RespondentState.ERROR;
		}

		if (this.listener != null) {
			this.listener.onClosed();
		}
	}

	/**
	 * エラー発生を通知する
	 * 
	 * @param kind エラーの発生個所
	 * @param cause 原因する例外
	 */
	public void notifyError(Const.KIND kind, Throwable cause) {
		synchronized (this) {
			this.state = RespondentState.ERROR;
		}

		if (this.listener != null) {
			this.listener.onError(kind, cause);
		}
	}

	/**
	 * リスナを登録する
	 * 
	 * @param listener リクエスト受信リスナ
	 */
	public void setListener(RequestListener listener) {
		this.listener = listener;
	}

	/**
	 * レスポンスを送信する
	 * 
	 * @param body レスポンス電文
	 * @throws HttpException リクエスト送信不可
	 */
	public void send(byte[] body) throws HttpException {
		this.send("HTTP/1.0 200 OK", body);
	}

	/**
	 * レスポンスを送信する
	 * 
	 * @param statusLine ステータスライン文字列
	 * @param body レスポンス電文
	 * @throws HttpException リクエスト送信不可
	 */
	public void send(String statusLine, byte[] body) throws HttpException {
		// リクエスト待ちへ遷移
		synchronized(this) {
			// One response is allowed per received request; a second send, or a send in ERROR,
			// throws.
			if (
				!RespondentState.WAIT_RESPONSE.equals(this.state) 
			) {
				throw new HttpException(
					"CalveZa::Client",
					Err.ENO_NETWORK_ERROR_DATA_TRANSFER,
					"通信で異常が発生しました。レスポンスを送信できる状態ではありません。(状態:" + this.state + ")"
				);
			}
			// The state returns to WAIT_REQUEST before the response is built and sent, so a
			// failing sendResponse still leaves the channel waiting for the next request.
			this.state = RespondentState.WAIT_REQUEST;
		}

		// レスポンス電文の生成と送信
		try {
			// Wrapping the body in a one-element list makes buildResponse always take the plain
			// single-body form for this overload.
			List<byte[]> bodyList = new ArrayList<byte[]>();
			bodyList.add(body);

			byte[] res = this.buildResponse(statusLine, bodyList);

			// レスポンスを送信する
			this.controller.sendResponse(res, res.length);
		} catch (HttpException e) {
			throw e;
		}
	}

	/**
	 * レスポンスを送信する
	 * 
	 * @param bodyBytes レスポンス電文のBODY部のバイト配列
	 * @throws HttpException リクエスト送信不可
	 */
	public void send(List<byte[]> bodyBytes) throws HttpException {

		// リクエスト待ちへ遷移
		synchronized(this) {
			if (
				!RespondentState.WAIT_RESPONSE.equals(this.state) 
			) {
				throw new HttpException(
					"CalveZa::Client",
					Err.ENO_NETWORK_ERROR_DATA_TRANSFER,
					"通信で異常が発生しました。レスポンスを送信できる状態ではありません。(状態:" + this.state + ")"
				);
			}
			this.state = RespondentState.WAIT_REQUEST;
		}

		// レスポンス電文の生成と送信
		try {
			// A list with two or more entries produces a multipart response; a single entry is
			// sent unchanged.
			byte[] res = this.buildResponse("HTTP/1.0 200 OK", bodyBytes);

			// レスポンスを送信する
			this.controller.sendResponse(res, res.length);
		} catch (HttpException e) {
			throw e;
		}
	}

	/**
	 * リクエストが許可されているか否かを判定する
	 * 
	 * @param req リクエスト受信情報
	 * @return リクエスト種別が許可されている場合 true を返す
	 */
	public boolean isAllowableRequest(RequestInformation req) {
		// The method name must match exactly and case-sensitively; anything else, such as PUT or
		// lowercase get, counts as not allowed.
		if (
			"POST".equals(req.getMethodName()) 
			|| "GET".equals(req.getMethodName())
		) {
			return true;
		} else {
			return false;
		}
	}

	/**
	 * レスポンス電文を生成する
	 * 
	 * @param statusLine ステータスラインの文字列
	 * @param body レスポンス電文のBODY部のバイト配列
	 * @return レスポンス電文バイト配列
	 */
	private byte[] buildResponse(String statusLine, List<byte[]> body) {
		boolean isMultipart = false;
		// Multipart is chosen only for more than one entry; with exactly one, that entry itself
		// becomes the body, and an empty list makes body.get(0) throw.
		if (body.size() > 1) {
			isMultipart = true;
		}
		String boundaryStr = null;

		byte[] crlf     = ByteUtil.getBytes("\r\n");

		// 電文BODY部
		byte[] bodyBytes = new byte[0];
		if (isMultipart) {
			// boundary文字列を生成する
			long time = System.currentTimeMillis();
			// Same boundary format as on the request side: three dashes and a 17-character
			// timestamp.
			String timestamp = new SimpleDateFormat("yyyyMMddhhmmssSSS").format(time);
			boundaryStr = "---" + timestamp;

			byte[] boundary = ByteUtil.getBytes(boundaryStr);
			byte[] prefix   = ByteUtil.getBytes("--");

			// マルチパート形式の電文を生成する
			for (byte[] b : body) {
				// Each entry adds "--", boundary, CRLF, its bytes and CRLF; with a 20-byte
				// boundary, entries of 3 and 4 bytes add 29 and 30 bytes, and the closing
				// delimiter adds 24 more, for a body of 83.
				bodyBytes = ByteUtil.bindBytes(
					bodyBytes,
					prefix, boundary, crlf,
					b, crlf
				);
			}
			bodyBytes = ByteUtil.bindBytes(
				bodyBytes,
				prefix, boundary, prefix
			);
		// 通常のバイナリ電文の生成
		} else {
			// リクエスト電文のバイト配列を設定する
			bodyBytes = body.get(0);
		}

		// 電文HEADER部を生成する
		StringBuilder sb = new StringBuilder();
		sb.append(statusLine).append("\r\n");
		sb.append("User-Agent: ").append(this.userAgent).append("\r\n");
		// The Content-Type follows the branch taken above: the multipart boundary for several
		// entries, otherwise text/plain whatever the bytes hold.
		sb.append("Content-Type: ");
		if (isMultipart) {
			sb.append("multipart/form-data; boundary=").append(boundaryStr);
		} else {
			sb.append("text/plain");
		}
		sb.append("\r\n");
		sb.append("Content-Length: ").append(bodyBytes.length).append("\r\n");
		sb.append("\r\n");
		// The header ends with an empty CRLF line, and its Content-Length counts only the body
		// bytes.
		byte[] headerBytes = ByteUtil.getBytes(sb);

		// HTTPレスポンス電文を生成する
		byte[] res = ByteUtil.bindBytes(
			headerBytes,
			bodyBytes
		);
		return res;
	}
}
