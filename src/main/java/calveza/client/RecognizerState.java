package calveza.client;

/**
 * 音声認識処理の状態
 * 
 */
enum RecognizerState {
	/**
	 * 初期状態
	 */
	INIT,

	/**
	 * 処理中
	 */
	PROCESSING,

	/**
	 * 完了処理中
	 */
	COMPLETING,

	/**
	 * 処理完了
	 */
	COMPLETED;
}
