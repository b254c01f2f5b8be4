package calveza.client;

/**
 * エラー通知するためのクラス。
 * 
 */
final class ErrorReporter implements Runnable {
	/**
	 * Runnable that passes the captured error to notifyListenersError on the executing thread.
	 */
	private NotificationHandler handler;
	private final CalveZaException error;

	/**
	 * コンストラクタ。
	 * 
	 * @param handler エラーを通知するNotificationHandler
	 * @param error エラー発生時に喚起すべきエラーコールバックに通知する例外
	 */
	ErrorReporter(final NotificationHandler handler, final CalveZaException error) {
		this.handler = handler;
		this.error = error;
	}

	/**
	 * エラーを通知する。
	 */
	@Override
	public final void run() {
		handler.notifyListenersError(error);
	}
}
