package calveza.client.http;

/**
 * 状態遷移 リクエスト要求チャネルインスタンス用
 * 
 */
enum RequesterState {
	/** 初期状態 */
	NOMAL,

	/** 異常発生または接続断の後の状態 */
	ERROR;
}
