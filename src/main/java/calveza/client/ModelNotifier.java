package calveza.client;

/**
 * モデルを通知する。
 * 
 */
final class ModelNotifier implements Runnable {
	/**
	 * Runnable passing a model name and group to the handler on the executing thread.
	 */
	private NotificationHandler handler;
	private final String name;
	private final ModelGroup group;

	/**
	 * コンストラクタ。
	 * 
	 * @param handler 通知を行うNotificationHandler
	 * @param name モデル名
	 * @param group モデルグループ
	 */
	ModelNotifier(NotificationHandler handler, String name, ModelGroup group) {
		this.handler = handler;
		this.name = name;
		this.group = group;
	}

	/**
	 * モデルを通知する。
	 */
	@Override
	public final void run() {
		handler.fireMultiPathEndPoint(name, group);
	}
}
