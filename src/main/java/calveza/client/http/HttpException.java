package calveza.client.http;

import calveza.client.CalveZaException;

/**
 * HTTP通信における固有の例外情報を提供します。<br/>
 * [準拠]：CalveZaException<br/>
 * 
 */
@SuppressWarnings("serial")
public class HttpException
	extends CalveZaException
{
	/**
	 * コンストラクタです。<br/>
	 * @param type エラータイプ文字列
	 * @param code エラーコード値
	 * @param message エラーメッセージ
	 */
	public HttpException(String type, int code, String message) {
		// Type, code and message are passed on unchanged to CalveZaException.
		super(type, code, message);
	}

	/**
	 * コンストラクタです。<br/>
	 * @param type エラータイプ文字列
	 * @param code エラーコード値
	 * @param message エラーメッセージ
	 * @param cause Throwableインスタンス
	 */
	public HttpException(String type, int code, String message, Throwable cause) {
		// Keeps the underlying exception as the cause.
		super(type, code, message, cause);
	}
}
