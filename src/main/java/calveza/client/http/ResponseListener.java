package calveza.client.http;

import calveza.client.Const;

/**
 * HTTPレスポンス情報受信を受け取るリスナ
 *
 */
public interface ResponseListener {

	/**
	 * レスポンス情報受信通知が発生した場合に呼び出される。
	 * 
	 * @param res HTTPレスポンス情報
	 */
	public void onReceived(ResponseInformation res);

	/**
	 * エラー発生を通知する
	 * 
	 * @param kind エラーの発生個所
	 * @param cause 原因する例外
	 */
	public void onError(Const.KIND kind, Throwable cause);

	/**
	 * サーバーとの切断を通知する
	 */
	public void onClosed();
}
