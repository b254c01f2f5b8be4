package calveza.client;

/**
 * 認識処理開始を通知する。
 * 
 */
final class ProcessingNotifier implements Runnable {
	/**
	 * Runnable that calls fireSentenceEnd on the executing thread.
	 */
	private NotificationHandler handler;

	/**
	 * コンストラクタ。
	 *
	 * @param handler 通知を行うNotificationHandler
	 */
	ProcessingNotifier(NotificationHandler handler) {
		this.handler = handler;
	}

	/**
	 * 認識処理開始を通知する。
	 */
	@Override
	public final void run() {
		handler.fireSentenceEnd();
	}
}
