package calveza.client.http;

import calveza.client.Const;

/**
 * リクエスト受信リスナーインタフェースです。<br/>
 */
public interface RequestListener {
	/**
	 * リクエスト受信コールバック<br/>
	 * 
	 * @param respondent respondentインスタンス
	 * @param info リクエスト情報
	 */
	void onReceived(Respondent respondent, RequestInformation info);

	/**
	 * エラー発生コールバック<br/>
	 * 
	 * @param kind エラーの種類
	 * @param cause 例外
	 */
	void onError(Const.KIND kind, Throwable cause);
	
	/**
	 * コネクションクローズ通知<br/>
	 */
	void onClosed();
}
