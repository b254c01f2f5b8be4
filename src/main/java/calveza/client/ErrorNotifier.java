/*
 * Runnable that passes one CalveZaException, fixed at construction, to the handler's
 * notifyListenersError on whichever thread runs it.
 */
package calveza.client;

/**
 * エラーを通知するためのクラス。
 * 
 */
final class ErrorNotifier implements Runnable {
    private NotificationHandler handler;
    private final CalveZaException error;

    /**
     * コンストラクタ。
     * 
     * @param handler
     *            エラーを通知するNotificationHandler
     * @param error
     *            エラー発生時に喚起すべきエラーコールバックに通知する例外
     */
    ErrorNotifier(final NotificationHandler handler, final CalveZaException error) {
        this.handler = handler;
        this.error = error;
    }

    /**
     * エラーを通知する。
     */
    @Override
    public final void run() {
        // Each run delivers the same error object, so running this task twice notifies twice.
        handler.notifyListenersError(error);
    }
}
