package calveza.client;

/**
 * 処理完了を通知するためのクラス。
 * 
 */
final class CompletedNotifier implements Runnable {
	/**
	 * Runnable that calls fireCompleted on the thread that runs it.
	 */
	private NotificationHandler handler;

	/**
	 * コンストラクター。
	 * 
	 * @param handler 処理完了を通知するNotificationHandler
	 */
	CompletedNotifier(NotificationHandler handler) {
		this.handler = handler;
	}

	/**
	 * 処理完了を通知する。
	 */
	@Override
	public final void run() {
		handler.fireCompleted();
	}
}
