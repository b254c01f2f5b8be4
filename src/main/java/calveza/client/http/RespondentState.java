package calveza.client.http;

/**
 * 状態遷移 リクエスト応答チャネルインスタンス用
 * 
 */
enum RespondentState {
	/** リクエスト待ち状態 */
	WAIT_REQUEST,

	/** レスポンス応答待ち*/
	WAIT_RESPONSE,

	/** 異常発生または接続断の後の状態 */
	ERROR;
}
