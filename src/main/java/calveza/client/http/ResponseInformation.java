/*
 * Adds the status code and reason phrase of a response's status line to TelegramInformation; the
 * status code reads 0 until it is set.
 */
package calveza.client.http;

/**
 * 受信したレスポンス電文の情報
 *
 */
public class ResponseInformation extends TelegramInformation {
	/** ステータスコード */
	private int statusCode;

	/** 理由フレーズ */
	private String reasonPhrase;

	public int getStatusCode() {
		return this.statusCode;
	}

	public void setStatusCode(int statusCode) {
		this.statusCode = statusCode;
	}

	public void setReasonPhrase(String reasonPhrase) {
		this.reasonPhrase = reasonPhrase;
	}
}
