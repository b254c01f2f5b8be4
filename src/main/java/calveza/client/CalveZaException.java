package calveza.client;

/**
 * 音声認識サーバ連携プロセスで発生した異常を通知する例外
 * 
 */
public class CalveZaException extends Exception {
	/**
	 * type is "CalveZa::Client" for locally raised errors, or the server's Type for
	 * server-reported ones.
	 */
	private String type;
	private int errno;
	
	public CalveZaException(String type, int errno, String errMsg) {
		super(errMsg);
		this.type = type;
		this.errno = errno;
	}
	
	public CalveZaException(String type, int errno, String errMsg, Throwable t) {
		super(errMsg, t);
		this.type = type;
		this.errno = errno;
	}

	/**
	 * エラーのタイプを取得
	 * @return エラータイプ
	 */
	public String getType() {
		return type;
	}

	/**
	 * エラー番号を取得
	 * @return エラー番号
	 */
	public int getErrno() {
		return errno;
	}
}
