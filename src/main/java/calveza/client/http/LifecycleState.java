package calveza.client.http;

/**
 * 状態遷移 HTTP処理チャネルインスタンス用
 * 
 */
enum LifecycleState {
	/** 初期状態 */
	INIT,

	/** 初期化済み */
	RUNNING,

	/** 終了処理中 */
	TERMINATING,

	/** 終了済み */
	TERMINATED;
}
