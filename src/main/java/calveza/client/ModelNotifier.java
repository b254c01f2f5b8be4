package calveza.client;

/**
 * モデルを通知する。
 * 
 */
final class ModelNotifier implements Runnable {
	/**
	 * Runnable passing a grammar id and model group to the handler on the executing thread.
	 */
	private NotificationHandler handler;
	private final String id;
	private final ModelGroup group;

	/**
	 * コンストラクタ。
	 * 
	 * @param handler 通知を行うNotificationHandler
	 * @param id 文法のID
	 * @param group モデルグループ
	 */
	ModelNotifier(NotificationHandler handler, String id, ModelGroup group) {
		this.handler = handler;
		this.id = id;
		this.group = group;
	}

	/**
	 * モデルを通知する。
	 */
	@Override
	public final void run() {
		handler.fireMultiPathEndPoint(id, group);
	}
}
