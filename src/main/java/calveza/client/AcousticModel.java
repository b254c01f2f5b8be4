/*
 * Represents a server-side acoustic model by kind "AcousticModel" and a target id; destroy sends
 * AcousticModel::Release.
 */
package calveza.client;

public class AcousticModel extends Model {
    public AcousticModel(final String targetId, final RequestSender sender) {
        super("AcousticModel", targetId, sender);
    }

    @Override
    public void destroy() throws CalveZaException {
        super.destroy(Const.KIND_ACOUSTIC_RELEASE);
    }
}
