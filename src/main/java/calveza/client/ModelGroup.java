/*
 * Collects recognition results from a map of response nodes keyed by name: for each entry, the
 * ArgumentList child is searched for an Nbest node, which becomes an Nbest built with the map key
 * and the rule map. Entries that yield no Nbest add nothing, so the list can be shorter than the
 * map or empty. The list follows the map's iteration order, and toXML wraps each result's XML in a
 * ModelGroup element.
 */
package calveza.client;

import android.util.Log;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import calveza.client.xml.Node;
import calveza.client.xml.NodeList;
import calveza.client.xml.NodeNotFoundException;

public class ModelGroup {
    /**
     * Only the constructor fills this list; getNbestList returns the list itself, so changes a
     * caller makes show up in toString and toXML.
     */
    private List<Nbest> nbestList = new ArrayList<Nbest>();

    public ModelGroup(final Map<String, Node> nodeMap, final Map<String, List<String>> ruleMap)
        throws CalveZaException {
        // A group with a missing node is skipped without an error; the other groups are kept.
        for (String key : nodeMap.keySet()) {
            try {
                Node modelGroup = nodeMap.get(key);
                NodeList list = modelGroup.getChildren(Const.TAG_ARGUMENT_LIST);
                Node nbest = list.get(Const.TAG_NBEST);
                if (nbest == null) {
                    continue;
                }
                Log.d("ModelGroup", nbest.toString());
                Nbest result = new Nbest(nbest, key, ruleMap);
                nbestList.add(result);
            } catch (NodeNotFoundException e1) {
                // Nbestノード無しのレスポンスは無視する
            }
        }
    }

    public List<Nbest> getNbestList() {
        return nbestList;
    }

    @Override
    public final String toString() {
        StringBuilder builder = new StringBuilder();
        builder.append("[");
        builder.append("NbestList=").append(nbestList);
        builder.append("]");
        return builder.toString();
    }

    public String toXML() {
        StringBuilder builder = new StringBuilder();
        builder.append("<ModelGroup>");
        for (Nbest nbest : nbestList) {
            builder.append(nbest.toXML());
        }
        builder.append("</ModelGroup>");
        return builder.toString();
    }

}
