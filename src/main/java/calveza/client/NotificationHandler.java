/*
 * Receives notification requests from the recognition server, parses the XML in each body part,
 * and turns each recognized event into a Runnable on a bounded queue before acknowledging the
 * request with a Success response. A single worker thread, started by the constructor, takes
 * queued events and runs them one at a time in arrival order, so listener callbacks do not run on
 * the receiving thread. The package-private fire methods and notifyListenersError deliver parsed
 * values to RecognizerEventListener and GrammarEventListener instances, with grammar listeners
 * looked up by the target id carried in a notification. Each listener collection is locked on
 * itself during registration and delivery. onClosed stops the worker once the pending events have
 * drained.
 */
package calveza.client;

import android.util.Log;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ArrayBlockingQueue;

import calveza.client.http.BodyPartInformation;
import calveza.client.http.HttpException;
import calveza.client.http.RequestInformation;
import calveza.client.http.RequestListener;
import calveza.client.http.Respondent;
import calveza.client.utility.ByteUtil;
import calveza.client.xml.Node;
import calveza.client.xml.NodeList;
import calveza.client.xml.NodeNotFoundException;
import calveza.client.xml.Parser;

/**
 *
 * Receives notifications and dispatches them to the registered listeners.
 * Internal Use Only.
 */
public class NotificationHandler implements Runnable, RequestListener {

    private final static String TAG = NotificationHandler.class.getSimpleName();

    Recognizer recognizer;

    /**
     * Passed on to Nbest in fireEndPoint and to ModelGroup for multi-path end points;
     * fireTempPoint builds its Nbest without it.
     */
    Map<String, List<String>> ruleMap = null;

    /**
     * Registration happens on caller threads while delivery iterates on the worker thread, so
     * every access to this list or to grammarListeners synchronizes on that collection.
     */
    List<RecognizerEventListener> recognizerListeners;
    /**
     * Keyed by target id; one id can hold several listeners, and the same listener can appear more
     * than once.
     */
    Map<String, List<GrammarEventListener>> grammarListeners;

    /**
     * Capacity 10000; ArrayBlockingQueue.add throws IllegalStateException instead of blocking when
     * that many events are already pending.
     */
    private ArrayBlockingQueue<Runnable> eventQueue;
    private boolean running;
    private Thread thread;

    public NotificationHandler(Recognizer recognizer, Map<String, List<String>> ruleMap) {
        Log.d(TAG, "NotificationHandler()");
        recognizerListeners = new ArrayList<RecognizerEventListener>();
        grammarListeners    = new HashMap<String, List<GrammarEventListener>>();
        eventQueue = new ArrayBlockingQueue<Runnable>(10000);

        this.recognizer = recognizer;
        this.ruleMap = ruleMap;

        running = true;
        // The worker starts inside the constructor, so it is already blocked in take before any
        // listener is registered.
        thread = new Thread(this);
        thread.start();
    }


    @Override
    public void onReceived(Respondent respondent, RequestInformation reqInfo) {

        try {

            Node responseNode;
            try {
                List<BodyPartInformation> bpis = reqInfo.getBodyPartInfomationList();

                // If no body part, terminate the process without sending a response
                if (bpis.size() == 0) {
                    throw new Exception("通知の電文にボディが含まれていません。");
                }

                // Every body part is parsed, but events are dispatched only while running is true.
                // After onClosed, parts are still parsed and acknowledged, but their events are
                // dropped.
                for (BodyPartInformation bpi : bpis) {
                    String xml = ByteUtil.getString(bpi.getBody());
                    NodeList nodes = Parser.parse(xml);
                    Node notification = nodes.get("Notification");
                    Node notificationMap = nodes.get("NotificationMap");

                    if ( running ) {

                        // A part with no Notification node is treated as a NotificationMap, which
                        // carries several notifications at once.
                        if (notification != null) {
                            dispatchNotification(notification);

                        } else {
                            dispatchNotificationMap(notificationMap);
                        }
                    }
                }

            } catch (Exception e) {
               // This catch also receives CalveZaException from dispatchNotificationMap and
               // NumberFormatException from notifyError, and wraps each as an invalid response.
               // Control then skips the reply below and reports through NotifyError.
               throw new CalveZaException("CalveZa::Client", Err.ENO_SERVER_ERROR_INVALID_RESPONSE,
                       "受信したレスポンスが不正です。" + e.getMessage(), e);
            }

            // The reply is the Response node with Success set to 1, preceded by a part header
            // whose Content-Length is the body byte count and a blank line, all sent as one byte
            // array.
            responseNode = new Node("Response");
            responseNode.addChild(new Node("Success", "1"));
            byte[] body = ByteUtil.getBytes(responseNode.toString());

            StringBuilder sb = new StringBuilder();
            sb.append("Content-Disposition: from-data; name=\"return\"; id=1\r\n");
            sb.append("Content-Length: ").append(body.length).append("\r\n");
            sb.append("\r\n");

            byte[] header = ByteUtil.getBytes(sb);

            try {
                respondent.send(ByteUtil.bindBytes(header, body));
            } catch (HttpException e) {
                throw e;
            }

        } catch (CalveZaException e) {
            // With isLaunchError false, the error is queued rather than delivered on this
            // receiving thread.
            NotifyError(e);
        }
    }

    @Override
    public void onError(Const.KIND kind, Throwable cause) {
    }

    @Override
    public void onClosed() {
        Log.d(TAG, "onClosed()");

        running = false;
        // The interrupt wakes the worker if it is blocked in take on an empty queue, so it can see
        // running is false and leave its loop.
        thread.interrupt();
    }


    public void addRecognizerEventListener(RecognizerEventListener l) {

        synchronized (recognizerListeners) {
            // Null is ignored. Duplicates are kept, so a listener added twice receives each event
            // twice; each call to removeRecognizerEventListener removes one occurrence.
            if (l != null) {
                recognizerListeners.add(l);
            }
        }
    }

    public void removeRecognizerEventListener(RecognizerEventListener l) {
        synchronized (recognizerListeners) {
            recognizerListeners.remove(l);
        }
    }

    public void addGrammarEventListener(String key, GrammarEventListener l) {
        synchronized (grammarListeners) {
            if (l != null) {
                List<GrammarEventListener> listeners = grammarListeners.get(key);
                // The first listener for a key creates the list. put is repeated for existing
                // keys, which is harmless because it stores the same list.
                if (listeners == null) {
                    listeners = new ArrayList<GrammarEventListener>();
                }
                listeners.add(l);

                grammarListeners.put(key, listeners);
            }
        }

    }
    public void removeGrammarEventListener(String key, GrammarEventListener l) {
        synchronized (grammarListeners) {
            if (grammarListeners.containsKey(key)) {
                List<GrammarEventListener> listeners = grammarListeners.get(key);
                // Removes one occurrence. An emptied list is removed so the key no longer appears
                // in grammarListeners.
                listeners.remove(l);
                if (listeners.size() == 0) {
                    grammarListeners.remove(key);
                }
            }
        }
    }

    @Override
    public void run() {
        // The loop ends only when running is false and the queue is empty, so events queued before
        // onClosed still run. An interrupt during take is swallowed, and the condition is checked
        // again. A listener that throws ends only its own event.
        for (; eventQueue.size() != 0 || running;) {
            Runnable event;
            try {
                event = eventQueue.take();
                event.run();
            }
            catch (InterruptedException e) {
            }
            catch (RuntimeException e) {
                Log.e(TAG, "listener failed", e);
            }
        }
    }

    public void NotifyError(CalveZaException e) {
        NotifyError(e, false);
    }

    /**
     * A launch error is delivered at once on the caller's thread. Any other error is queued so it
     * reaches listeners in order after earlier events.
     */
    public void NotifyError(CalveZaException e, boolean isLaunchError) {
        if (isLaunchError) {
            notifyListenersError(e);
        } else {
            Runnable event = new ErrorNotifier(this,e);
            eventQueue.add(event);
        }
    }

    void notifyListenersError(CalveZaException e) {
        // The recognizer is told of completion with the error before any listener sees it.
        recognizer.executeCompleteEvent(e);

        synchronized (recognizerListeners) {
            for (RecognizerEventListener l : recognizerListeners) {
                l.handleError(e);
            }
        }
    }


    /**
     *
     * Parsing the notification node and call the corresponding notification method for each event.
     *
     * @param notification
     */
    private void dispatchNotification(Node notification) {
        try {
            // A Kind that matches none of the branches below is ignored without error.
            String name = notification.get("Kind").getValue();
            String targetId;

            // Grammar Listener

            if (name.equals("GrammarListener::StartPoint")) {
                targetId = getTargetId(notification);
                notifyStartPoint(targetId, notification.get("ArgumentList"));

            } else if (name.equals("GrammarListener::EndPoint")) {
                targetId = getTargetId(notification);
                notifyEndPoint(targetId, notification.get("ArgumentList"));


            } else if (name.equals("GrammarListener::TempPoint")) {
                targetId = getTargetId(notification);
                notifyTempPoint(targetId, notification.get("ArgumentList"));


                // Recognizer Listener

            } else if (name.equals("RecognizerListener::SentenceEnd")) {
                notifySentenceEnd();

            } else if (name.equals("RecognizerListener::Completed")) {
                notifyCompleted();

            } else if (name.equals("RecognizerListener::Error")) {
                notifyError(notification.get("ArgumentList"));
            }

        } catch (NodeNotFoundException e) {
            // A missing Kind, Target, Id or ArgumentList is queued as a response-node error, and
            // the request is still acknowledged.
            NotifyError(new CalveZaException("CalveZa::Client", Err.ENO_SERVER_ERROR_RESPONSE_NODE,
                    "受信したレスポンスに期待されたノードが存在しません。" + e.getMessage(), e));
        }
    }

    private void dispatchNotificationMap(Node notificationMap) throws CalveZaException {
        try {
            NodeList notifications = notificationMap.getChildren("NotificationMap");
            String eventName = "";
            String targetId = "";

            Map<String, Node> nodeMap = new HashMap<String, Node>();

            // Takes at most one action per map. The first StartPoint, TempPoint, SentenceEnd,
            // Completed or Error entry is queued and ends the loop, while EndPoint entries are
            // collected by Key. Example: entries EndPoint key A, then EndPoint key B, give nodeMap
            // {A, B} and one ModelGroup event. Entries EndPoint A, then Completed, queue only
            // Completed.
            for (Node node : notifications.getNodeList() ) {
                Node notification = node.get("Notification");
                eventName = notification.get("Kind").getValue();
                // Grammar Listener

                if (eventName.equals("GrammarListener::StartPoint")) {
                    targetId = getTargetId(notification);
                    notifyStartPoint(targetId, notification.get("ArgumentList"));
                    break;

                } else if (eventName.equals("GrammarListener::TempPoint")) {
                    targetId = getTargetId(notification);
                    notifyTempPoint(targetId, notification.get("ArgumentList"));
                    break;

                    // Recognizer Listener

                } else if (eventName.equals("RecognizerListener::SentenceEnd")) {
                    notifySentenceEnd();
                    break;

                } else if (eventName.equals("RecognizerListener::Completed")) {
                    notifyCompleted();
                    break;

                } else if (eventName.equals("RecognizerListener::Error")) {
                    notifyError(notification.get("ArgumentList"));
                    break;

                } else if (eventName.equals("GrammarListener::EndPoint")) {
                    targetId = getTargetId(notification);
                    String key = node.get("Key").getValue();
                    // A repeated Key replaces the earlier entry, and targetId keeps the id of the
                    // last EndPoint entry.
                    nodeMap.put(key, notification.get("ArgumentList"));
                }
            }

            // Tests the Kind of the last entry examined, so a map ending in an unrecognized Kind
            // queues no multi-path event.
            if (eventName.equals("GrammarListener::EndPoint")) {
                Log.d(TAG, nodeMap.toString());
                notifyMultiPathEndPoint(targetId, new ModelGroup(nodeMap,ruleMap));
            }

        } catch (NodeNotFoundException e) {
            NotifyError(new CalveZaException("CalveZa::Client", Err.ENO_SERVER_ERROR_RESPONSE_NODE,
                    "受信したレスポンスに期待されたノードが存在しません。" + e.getMessage(), e));
        }

    }


    /**
     * Each notify method only wraps its arguments in an event and queues it. The event runs later
     * on the worker thread, in the order queued.
     */
    public void notifyStartPoint(String id, Node argumentList) {
        Log.d(TAG, "notifyStartPoint()");
        Runnable event = new ResultNotifier(this,id,argumentList);
        eventQueue.add(event);

    }

    public void notifyEndPoint(String id, Node argumentList) {
        Log.d(TAG, "notifyEndPoint()");
        Runnable event = new EventNotifier(this,id,argumentList);
        eventQueue.add(event);
    }

    public void notifyMultiPathEndPoint(String id, ModelGroup modelGroup) {
        Runnable event = new ModelNotifier(this,id,modelGroup);
        eventQueue.add(event);
    }

    public void notifyTempPoint(String id, Node argumentList) {
        Runnable event = new NodeNotifier(this,id,argumentList);
        eventQueue.add(event);
    }

    public void notifySentenceEnd() {
        Runnable event = new ProcessingNotifier(this);
        eventQueue.add(event);
    }

    public void notifyCompleted() {
        Runnable event = new CompletedNotifier(this);
        eventQueue.add(event);
    }

    public void notifyError(Node argumentList) throws NodeNotFoundException {
        Node node = argumentList.get("Exception");

        String type = node.get("Type").getValue();
        // A non-numeric Errno throws NumberFormatException, which passes dispatchNotification's
        // NodeNotFoundException catch and is wrapped in onReceived as an invalid response.
        int errno = Integer.parseInt(node.get("Errno").getValue());
        String errmsg = node.get("Errmsg").getValue();

        CalveZaException e = new CalveZaException(type, errno, errmsg);
        Runnable event = new ErrorReporter(this,e);
        eventQueue.add(event);
    }

    private static String getTargetId(Node node) throws NodeNotFoundException {
        Node target = node.get("Target");
        return target.get("Id").getValue();
    }

    // Passes a malformed-notification error to every recognizer listener.
    private void fireResponseError(Exception cause) {
        CalveZaException e = new CalveZaException("CalveZa::Client", Err.ENO_SERVER_ERROR_INVALID_RESPONSE,
                "受信したレスポンスが不正です。" + cause.getMessage(), cause);
        synchronized (recognizerListeners) {
            for (RecognizerEventListener l : recognizerListeners) {
                l.handleError(e);
            }
        }
    }

    void fireStartPoint(String id, Node argumentList) {
        try {
            List<Node> children = argumentList.getChildren();
            // A start point must carry exactly one child, whose value is parsed as the point.
            if (children.size() != 1) {
                throw new Exception("通知の形式が不正なため、文の開始位置の通知に失敗しました。");
            }
            // Holds the grammar lock and then the recognizer lock. Recognizer listeners are called
            // first, then the grammar listeners for id. A listener that throws stops the rest and
            // is reported as a response error.
            synchronized (grammarListeners) {
                List<GrammarEventListener> listeners = grammarListeners.get(id);
                double point = Double.parseDouble(children.get(0).getValue());
                synchronized (recognizerListeners) {
                    for (RecognizerEventListener l : recognizerListeners) {
                        l.handleStartPoint(point);
                    }
                }
                if (listeners != null) {
                    for (GrammarEventListener l : listeners) {
                        l.handleStartPoint(point);
                    }
                }
            }
        } catch (Exception e) {
            fireResponseError(e);
        }
    }

    /**
     * Expects exactly two children, a Double point and an Nbest. The Nbest is built with
     * ruleMap, unlike in fireTempPoint.
     */
    void fireEndPoint(String id, Node argumentList) {
        try {
            // Only the child count is checked here. A missing Double or Nbest child throws
            // NodeNotFoundException from get, which is also reported through fireResponseError.
            if (argumentList.getChildren().size() != 2) {
                throw new Exception("通知の形式が不正なため、文の終了位置の通知に失敗しました。");
            }
            Node pointNode = argumentList.get("Double");
            Node nbestNode = argumentList.get("Nbest");
            synchronized (recognizerListeners) {
                // The id is not used; only recognizer listeners receive end points.
                double point = Double.parseDouble(pointNode.getValue());
                Nbest nbest = new Nbest(nbestNode, ruleMap);
                for (RecognizerEventListener l : recognizerListeners) {
                    l.handleEndPoint(point, nbest);
                }
            }
        } catch (Exception e) {
            fireResponseError(e);
        }
    }

    void fireMultiPathEndPoint(String id, ModelGroup modelGroup) {
        try {
            synchronized (recognizerListeners) {
                for (RecognizerEventListener l : recognizerListeners) {
                    // The id is not used, and nothing in this block parses server data, so only a
                    // listener exception reaches the catch.
                    l.handleEndPoint(modelGroup);
                }
            }
        } catch (Exception e) {
            fireResponseError(e);
        }
    }

    void fireTempPoint(String id, Node argumentList) {
        try {
            if (argumentList.getChildren().size() != 2) {
                throw new Exception("通知の形式が不正なため、文の暫定結果位置の通知に失敗しました。");
            }
            Node pointNode = argumentList.get("Double");
            Node nbestNode = argumentList.get("Nbest");
            synchronized (grammarListeners) {
                List<GrammarEventListener> listeners = grammarListeners.get(id);
                // With no grammar listener for id, the method returns before parsing the point or
                // the Nbest, so bad values there are not reported.
                if (listeners == null) {
                    return;
                }
                double point = Double.parseDouble(pointNode.getValue());
                Nbest nbest = new Nbest(nbestNode);
                for (GrammarEventListener l : listeners) {
                    l.handleTempPoint(point, nbest);
                }
            }
        } catch (Exception e) {
            fireResponseError(e);
        }
    }

    void fireSentenceEnd() {
        // There is no try here, so a RuntimeException from a listener ends delivery to the
        // remaining listeners and is logged by the run loop.
        synchronized (recognizerListeners) {
            for (RecognizerEventListener l : recognizerListeners) {
                l.handleSentenceEnd();
            }
        }
    }

    void fireCompleted() {
        // A null argument marks completion without error, matching notifyListenersError, which
        // passes the exception.
        recognizer.executeCompleteEvent(null);
        synchronized (recognizerListeners) {
            for (RecognizerEventListener l : recognizerListeners) {
                l.handleCompleted();
            }
        }
    }
}
