/*
 * A language model referenced by kind and id; destroy sends LanguageModel::Release.
 */
package calveza.client;

public class LanguageModel extends Model {
	public LanguageModel(final String targetId, final RequestSender sender) {
		super("LanguageModel", targetId, sender);
	}

	@Override
	public void destroy() throws CalveZaException {
		super.destroy(Const.KIND_LANG_RELEASE);
	}
}
