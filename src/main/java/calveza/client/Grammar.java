/*
 * Represents a remote grammar object. Each operation is sent as a request with its own Kind and an
 * ArgumentList built from its parameters, addressed by kind "Grammar" and the target id. Event
 * listeners are registered in the shared NotificationHandler under the same target id, which links
 * notifications for this grammar to them.
 */
package calveza.client;

import calveza.client.xml.Node;

public class Grammar extends Model {
    private NotificationHandler notificationHandler;

    public Grammar(final String targetId, final Recognizer recognizer, final RequestSender requestSender,
        final NotificationHandler notificationHandler) {
        super("Grammar", targetId, requestSender);
        this.notificationHandler = notificationHandler;
    }

    /**
     * Listeners are keyed by this grammar's target id; any exception comes from the
     * NotificationHandler.
     */
    public void addGrammarEventListener(final GrammarEventListener grammarEventListener) throws CalveZaException {
        notificationHandler.addGrammarEventListener(getTargetId(), grammarEventListener);
    }

    public void removeGrammarEventListener(final GrammarEventListener grammarEventListener) throws CalveZaException {
        notificationHandler.removeGrammarEventListener(getTargetId(), grammarEventListener);
    }

    public void setModels(final AcousticModel acousticModel, final LanguageModel languageModel)
        throws CalveZaException {
        // Only the acoustic model is required; a null language model is still sent as a Target
        // further down.
        if (acousticModel == null) {
            throw new CalveZaException(Err.CALVEZA_CLIENT_ERR_TYPE,
                Err.ENO_INTERNAL_ERROR,
                Err.MSG_INTERNAL_ERROR
                    + "acousticModelにnullが指定されています。");
        }

        Node acousticModelTargetNode = new Node(Const.TAG_TARGET);
        acousticModelTargetNode.addChild(new Node(Const.TAG_KIND, acousticModel.getTargetKind()));
        acousticModelTargetNode.addChild(new Node(Const.TAG_ID, acousticModel.getTargetId()));

        String languageModelKind;
        String languageModelId;
        if (languageModel != null) {
            languageModelKind = languageModel.getTargetKind();
            languageModelId = languageModel.getTargetId();
        } else {
            // With no language model, a Target of kind "LanguageModel" and id "0" is sent, so the
            // ArgumentList always holds two Target nodes with the acoustic model first.
            languageModelKind = "LanguageModel";
            languageModelId = "0";
        }
        Node languageModelTargetNode = new Node(Const.TAG_TARGET);
        languageModelTargetNode.addChild(new Node(Const.TAG_KIND, languageModelKind));
        languageModelTargetNode.addChild(new Node(Const.TAG_ID, languageModelId));

        Node node = new Node(Const.TAG_ARGUMENT_LIST);
        node.addChild(acousticModelTargetNode);
        node.addChild(languageModelTargetNode);
        getSender().send(Const.KIND_GRAMMAR_SET_MODELS, getTargetKind(), getTargetId(), node);
    }

    public void activate() throws CalveZaException {
        // activate and deactivate both send an empty ArgumentList; only the request Kind differs.
        Node node = new Node(Const.TAG_ARGUMENT_LIST);
        getSender().send(Const.KIND_GRAMMAR_ACTIVATE, getTargetKind(), getTargetId(), node);
    }

    public void deactivate() throws CalveZaException {
        Node node = new Node(Const.TAG_ARGUMENT_LIST);
        getSender().send(Const.KIND_GRAMMAR_DEACTIVATE, getTargetKind(), getTargetId(), node);
    }

    public void setAcousticParameter(final int id, final String parameter) throws CalveZaException {
        // The arguments go in order: the id as an Integer node, then the value as a String node.
        Node paramIdNode = new Node(Const.TAG_INTEGER, id);
        Node paramValueNode = new Node(Const.TAG_STRING, parameter);

        Node node = new Node(Const.TAG_ARGUMENT_LIST);
        node.addChild(paramIdNode);
        node.addChild(paramValueNode);
        getSender().send(Const.KIND_GRAMMAR_SET_ACOUSTIC_PARAM, getTargetKind(), getTargetId(), node);
    }

    @Override
    public void destroy() throws CalveZaException {
        // Sends Grammar::Release for this target through Model.destroy.
        super.destroy(Const.KIND_GRAMMAR_RELEASE);
    }
}
