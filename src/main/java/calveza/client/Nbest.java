package calveza.client;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import calveza.client.xml.Node;
import calveza.client.xml.NodeNotFoundException;

/**
 * Nbest objects contain the recognition result sentence-list obtained from a speech recognition session.
 *
 */
public class Nbest {

    private String modelGroupName;
    private List<Sentence> sentenceList ;

    /**
     * Keeps only children tagged "Sentence", in document order, and skips all other children. If
     * the node's children cannot be read, the list stays empty instead of the constructor failing.
     */
    public Nbest(Node nbestNode) throws CalveZaException {
        sentenceList = new ArrayList<Sentence>();
        try {
            for (Node sentenceNode : nbestNode.getChildren()) {
                if ("Sentence".equals(sentenceNode.getTag())) {
                    sentenceList.add(new Sentence(sentenceNode));
                }
            }
        } catch (NodeNotFoundException e) {
            // ignored
        }
    }

    /**
     * Same as the one-argument form, except that each Sentence also receives ruleMap.
     */
    public Nbest(Node nbestNode, Map<String, List<String>> ruleMap) throws CalveZaException {
        sentenceList = new ArrayList<Sentence>();
        try {
            for (Node sentenceNode : nbestNode.getChildren()) {
                if ("Sentence".equals(sentenceNode.getTag())) {
                    sentenceList.add(new Sentence(sentenceNode, ruleMap));
                }
            }
        } catch (NodeNotFoundException e) {
            // ignored
        }
    }
	
	/**
	 * Only this constructor sets modelGroupName. The other two leave it null.
	 */
	public Nbest(Node nbestNode, String modelGroupName, Map<String, List<String>> ruleMap) throws CalveZaException {
        this.modelGroupName = modelGroupName;
        sentenceList = new ArrayList<Sentence>();
        try {
            for (Node sentenceNode : nbestNode.getChildren()) {
                if ("Sentence".equals(sentenceNode.getTag())) {
                    sentenceList.add(new Sentence(sentenceNode, ruleMap));
                }
            }
        } catch (NodeNotFoundException e) {
            // ignored
        }
    }


    /**
     * Gets the Sentence object.
     * @return The list of Sentence objects.
     */
    public List<Sentence> getSentenceList() {
        // Returns the internal list, so any change the caller makes also shows up in toString and
        // toXML.
        return sentenceList;
    }


    /**
     * Gets the model group name of path recognition.
     * @return  If no model group name was given, returns null.
     */
    public String getModelGroupName() {
        return modelGroupName;
    }

    @Override
    public final String toString() {

        StringBuilder sb = new StringBuilder();
        sb.append("[");

        sb.append("SentenceList=").append(sentenceList);

        sb.append("]");
        return sb.toString();
    }

    public String toXML() {

        StringBuilder sb = new StringBuilder();
        sb.append("<Nbest>");
        // The element is written only when a name was given, so Nbest objects built by the other
        // constructors have no ModelGroupName element.
        if (modelGroupName != null) {
            sb.append("<ModelGroupName>").append(modelGroupName).append("</ModelGroupName>");
        }
        for (Sentence sentence : sentenceList) {
            sb.append(sentence.toXML());
        }
        sb.append("</Nbest>");
        return sb.toString();

    }

}
