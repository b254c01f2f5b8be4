package calveza.client.http;

/**
 * 状態遷移 HTTPリクエストのBODY部のパース処理
 * 
 */
enum ParseState {
	/** 初期状態 */
	INIT,

	/** ヘッダーの構文解析中 */
	HEADER_PARSING,

	/** BODY部パート解析準備 */
	PREPARE_BODY_PARSE,

	/** BODY部データの解析中 */
	BODY_DATA_PARSING,

	/** パース完了状態 */
	COMPLETED;
}
