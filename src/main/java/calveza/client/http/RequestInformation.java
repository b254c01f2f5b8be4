/*
 * Adds the request line's method name and URI to the message information kept by
 * TelegramInformation; both are stored as given.
 */
package calveza.client.http;

/**
 * 受信したリクエスト電文の情報
 *
 */
public class RequestInformation extends TelegramInformation {
	/** メソッド名 */
	private String methodName;

	/** リクエストURI */
	private String uri;

	public String getMethodName() {
		return this.methodName;
	}

	public void setMethodName(String methodName) {
		this.methodName = methodName;
	}

	public void setUri(String uri) {
		this.uri = uri;
	}
}
