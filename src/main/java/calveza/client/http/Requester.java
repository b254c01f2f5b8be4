/*
 * Builds HTTP request messages into one reusable byte buffer and hands them to the Controller,
 * then routes responses, errors and disconnects back to a registered ResponseListener. Each public
 * send method first checks, under the instance lock, that the state is still NOMAL. It then fills
 * buffer and bufferLength through one of three private writers (multipart POST, raw audio POST, or
 * CONNECT to the stored host) and passes both to controller.sendRequest. notifyError and
 * notifyClosed move the state to ERROR, and no method here moves it back, so every later send
 * throws.
 */
package calveza.client.http;

import java.text.SimpleDateFormat;
import java.util.LinkedList;
import java.util.List;

import calveza.client.Const;
import calveza.client.Err;
import calveza.client.utility.ByteUtil;

/**
 * HTTPでリクエストを送信するクラス
 *
 */
public class Requester {
	/** HTTP処理層を制御するインタフェース */
	private final Controller controller;

	/** リクエストサービスのユーザーエージェントのバージョン */
	private String userAgent;

	/** リクエス遷移状態 */
	private RequesterState state;

	/** 受信リスナー */
	private ResponseListener listener;

	/** リクエスト電文バイト列 */
	private byte[] buffer = new byte[64000];

	/** リクエスト電文のバイト列の有効長 */
	private int bufferLength = 0;

	/** リクエスト要求先ホスト情報 */
	private String host;

	/** リクエスト要求先URI */
	private String uri;

	/**
	 * コンストラクタ
	 * 
	 * @param controller HTTP処理層を制御するインタフェース
	 * @param userAgent  リクエスト送信者のユーザーエージェント
	 */
	public Requester(Controller controller, String userAgent) {
		this.controller = controller;
		this.userAgent = userAgent;
		// Sends are accepted only while the state is NOMAL; the URI stays the root path until
		// setUri replaces it.
		this.state = RequesterState.NOMAL;
		this.uri = "/";
	}

	/**
	 * ホスト情報を設定する
	 * 
	 * @param host ホスト名:ポート番号 の形式の文字列
	 */
	public void setHostInformation(String host) {
		// Used verbatim as both the CONNECT target and the Host header value, so it must already
		// carry the port.
		this.host = host;
	}

	/**
	 * リクエストを送信する
	 * 
	 * @param contentList マルチパートのBODY部にセットするコンテンツ情報リスト
	 * @throws HttpException リクエスト送信不可
	 */
	public void send(List<List<byte[]>> contentList) throws HttpException {
		// Only the state check holds the lock; writing the buffer and sending happen outside it,
		// so concurrent sends on one instance share buffer and bufferLength.
		synchronized (this) {
			if (!RequesterState.NOMAL.equals(this.state)) {
				throw new HttpException(
					"CalveZa::Client",
					Err.ENO_NETWORK_ERROR_DATA_TRANSFER,
					"通信で異常が発生しました。リクエストを送信できる状態ではありません。(状態:" + this.state + ")"
				);
			}
		}
		// リクエスト電文をバッファに格納する
		this.writeMultipartRequest(contentList);

		// リクエストを送信する
		this.controller.sendRequest(this.buffer, this.bufferLength);
	}

	/**
	 * 音声データのリクエストを送信する
	 * 
	 * @param audioData 音声データ
	 * @throws HttpException リクエスト送信不可
	 */
	public void sendAudio(byte[] audioData) throws HttpException {
		synchronized (this) {
			if (!RequesterState.NOMAL.equals(this.state)) {
				throw new HttpException(
					"CalveZa::Client",
					Err.ENO_NETWORK_ERROR_DATA_TRANSFER,
					"通信で異常が発生しました。リクエストを送信できる状態ではありません。(状態:" + this.state + ")"
				);
			}
		}
		// リクエスト電文をバッファに格納する
		this.writeAudioRequest(audioData);

		// リクエストを送信する
		this.controller.sendRequest(this.buffer, this.bufferLength);
	}

	/**
	 * コネクトリクエストを送信する
	 * 
	 * @throws HttpException リクエスト送信不可
	 */
	public void sendConnect() throws HttpException {
		synchronized (this) {
			if (!RequesterState.NOMAL.equals(this.state)) {
				throw new HttpException(
					"CalveZa::Client",
					Err.ENO_NETWORK_ERROR_DATA_TRANSFER,
					"通信で異常が発生しました。リクエストを送信できる状態ではありません。(状態:" + this.state + ")"
				);
			}
		}
		// リクエスト電文をバッファに格納する
		this.writeConnectRequest();

		// リクエストを送信する
		this.controller.sendRequest(this.buffer, this.bufferLength);
	}

	/**
	 * レスポンスを受信したことを通知する
	 * 
	 * @param info HTTPレスポンス情報
	 * @throws HttpException レスポンスリスナが未登録
	 */
	public void notifyReceived(ResponseInformation info) throws HttpException {
		// リスナーにレスポンスを通知する
		if (this.listener != null) {
			// Dispatched on the caller's thread; with no listener registered the response is
			// reported as a transfer error instead of being dropped.
			this.listener.onReceived(info);
		} else {
			throw new HttpException(
				"CalveZa::Client",
				Err.ENO_NETWORK_ERROR_DATA_TRANSFER,
				"通信で異常が発生しました。レスポンスリスナが登録されていない状態でレスポンス電文を受信しました。"
			);
		}
	}

	/**
	 * 異常が発生したたことを通知する
	 * 
	 * @param kind 発生個所
	 * @param cause 原因例外
	 */
	public void notifyError(Const.KIND kind, Throwable cause) {
		synchronized (this) {
			// Once ERROR is set, every send method throws, since no method of this class restores
			// NOMAL.
			this.state = RequesterState.ERROR;
		}

		// リスナーにエラーを通知する
		if (this.listener != null) {
			// The listener is called outside the lock, and with no listener the error is only
			// recorded in the state.
			this.listener.onError(kind, cause);
		}
	}

	/**
	 * サービスとの接続解除を通知する
	 */
	public void notifyClosed() {
		synchronized (this) {
			this.state = RequesterState.ERROR;
		}

		// リスナーにクローズを通知する
		if (this.listener != null) {
			this.listener.onClosed();
		}
	}

	/**
	 * レスポンスリスナを設定する
	 * 
	 * @param listener レスポンスリスナ
	 */
	public void setListener(ResponseListener listener) {
		this.listener = listener;
	}

	/**
	 * リクエストURIを設定する
	 * 
	 * @param uri リクエストURI
	 */
	public void setUri(String uri) {
		this.uri = uri;
	}

	/**
	 * マルチパート形式のリクエスト電文をこのインスタンスの領域に生成する
	 *  
	 * @param contentList マルチパートのBODY部にセットするコンテンツ情報リスト
	 */
	private void writeMultipartRequest(List<List<byte[]>> contentList) {
		// boundary文字列を生成する
		long time = System.currentTimeMillis();
		// The boundary is three dashes plus a 17-character timestamp, so it is 20 characters long
		// and changes with the current millisecond.
		String timestamp = new SimpleDateFormat("yyyyMMddhhmmssSSS").format(time);
		String boundaryStr = "---" + timestamp;
		byte[] boundary = ByteUtil.getBytes(boundaryStr);
		byte[] crlf = ByteUtil.getBytes("\r\n");
		byte[] prefix = ByteUtil.getBytes("--");

		// 電文をマルチパート形式でバイト配列に変換できる形にする
		List<byte[]> content = new LinkedList<byte[]>();
		// Each part is framed as "--", boundary, CRLF, the part's byte arrays in order, then CRLF;
		// with one byte per ASCII character, a part holding one 5-byte array adds 2+20+2+5+2 = 31
		// bytes.
		for (List<byte[]> part : contentList) {
			content.add(prefix); 
			content.add(boundary);
			content.add(crlf);
			content.addAll(part);
			content.add(crlf);
		}
		// The closing delimiter is "--", boundary, "--" with no trailing CRLF, adding 24 bytes, so
		// the single 5-byte part above gives a body of 55 bytes.
		content.add(prefix);
		content.add(boundary);
		content.add(prefix);

		// リクエストBODY部のサイズ計算
		int bodySize = 0;
		// Content-Length is summed before the header is inserted, so it counts only the multipart
		// body.
		for (byte[] b : content) {
			bodySize = bodySize + b.length;
		}

		// リクエストHEADERの電文バイト配列を生成して、先頭に連結する
		StringBuilder sb = new StringBuilder();
		// Header lines end in CRLF and an empty CRLF line separates them from the body; inserting
		// at index 0 puts the header first.
		sb.append("POST ").append(this.uri).append(" HTTP/1.0\r\n");
		sb.append("Content-Type: multipart/form-data; boundary=").append(boundaryStr).append("\r\n");
		sb.append("User-Agent: ").append(this.userAgent).append("\r\n");
		sb.append("Content-Length: ").append(bodySize).append("\r\n");
		sb.append("\r\n");
		content.add(0, ByteUtil.getBytes(sb));

		// リクエスト電文全体のサイズ計算
		int contentLength = 0;
		// This total includes the header and is the number of bytes actually sent; null entries
		// are skipped here and again when copying.
		for (byte[] c : content) {
			if (c != null) {
				contentLength = contentLength + c.length;
			}
		}

		// リクエストバッファの作成
		if (this.buffer.length < contentLength) {
			// The buffer only grows, so after a large message the larger array is kept for later
			// requests, and bytes past bufferLength are left over and never sent.
			this.buffer = new byte[contentLength];
		}

		// リクエストバッファへの書き込み
		int pos = 0;
		for (byte[] c : content) {
			if (c != null) {
				System.arraycopy(c, 0, this.buffer, pos, c.length);
				pos = pos + c.length;
			}
		}

		// bufferLength, not buffer.length, tells sendRequest how many bytes are valid.
		this.bufferLength = contentLength;
	}

	/**
	 * 音声データのリクエスト電文をこのインスタンスの領域に生成する
	 *  
	 * @param audioData 音声データ
	 */
	private void writeAudioRequest(byte[] audioData) {
		// 電文の構成要素を格納するリスト
		List<byte[]> content = new LinkedList<byte[]>();

		// リクエストHEADERの電文バイト配列を生成して、BODY部の前に追加する
		StringBuilder sb = new StringBuilder();
		// The audio bytes are the whole body, sent raw, so Content-Length is just their length.
		sb.append("POST ").append(this.uri).append(" HTTP/1.0\r\n");
		sb.append("Content-Type: audiodata\r\n");
		sb.append("User-Agent: ").append(this.userAgent).append("\r\n");
		sb.append("Content-Length: ").append(audioData.length).append("\r\n");
		sb.append("\r\n");
		content.add(ByteUtil.getBytes(sb));
		content.add(audioData);

		// リクエスト電文全体のサイズ計算
		int contentLength = 0;
		for (byte[] c : content) {
			if (c != null) {
				contentLength = contentLength + c.length;
			}
		}

		// リクエストバッファの作成
		if (this.buffer.length < contentLength) {
			this.buffer = new byte[contentLength];
		}

		// リクエストバッファへの書き込み
		int pos = 0;
		for (byte[] c : content) {
			if (c != null) {
				System.arraycopy(c, 0, this.buffer, pos, c.length);
				pos = pos + c.length;
			}
		}

		this.bufferLength = contentLength;
	}

	/**
	 * CONNECT電文をこのインスタンスの領域に生成する
	 */
	private void writeConnectRequest() {
		// 電文の構成要素を格納するリスト
		List<byte[]> content = new LinkedList<byte[]>();

		// リクエストHEADERの電文バイト配列を生成する
		StringBuilder sb = new StringBuilder();
		// CONNECT uses HTTP/1.1 with a Host header and no body; setHostInformation must be called
		// first, otherwise StringBuilder writes the text "null".
		sb.append("CONNECT ").append(this.host).append(" HTTP/1.1\r\n");
		sb.append("Host: ").append(this.host).append("\r\n");
		sb.append("\r\n");
		content.add(ByteUtil.getBytes(sb));

		// リクエスト電文全体のサイズ計算
		int contentLength = 0;
		for (byte[] c : content) {
			if (c != null) {
				contentLength = contentLength + c.length;
			}
		}

		// リクエストバッファの作成
		if (this.buffer.length < contentLength) {
			this.buffer = new byte[contentLength];
		}

		// リクエストバッファへの書き込み
		int pos = 0;
		for (byte[] c : content) {
			if (c != null) {
				System.arraycopy(c, 0, this.buffer, pos, c.length);
				pos = pos + c.length;
			}
		}

		// Only the header bytes are valid in the reused buffer for a CONNECT.
		this.bufferLength = contentLength;
	}

}
