package calveza.client;

/**
 *
 * This is an interface to receive events from the speech recognition process.
 * Set the implemented interface as a listener by calling addRecognizerEventListener().
 */
public interface RecognizerEventListener {

    /**
     * Called when the start point of a sentence is notified.
     * @param point  Position of the start point
     */
    void  handleStartPoint(double point);

    /**
     * Called when the end point of a sentence is notified.
     *
     * @param point  Position of the end point
     * @param nbest Recognition result information (provides one or more sentence candidates)
     */
    void  handleEndPoint(double point, Nbest nbest);


    /**
     * Called when an error occurs in the recognition process.
     *
     */
    void  handleError(CalveZaException e);

    /**
     * Called when the end of a sentence is notified.
     *
     */
    void  handleSentenceEnd();

    /**
     * The end notification of the recognition process.
     */
    void handleCompleted();

    /**
     *
     * Called when the multi path speech recognition is ended.
     *
     * @param modelGroup model group
     */
    void handleEndPoint(ModelGroup modelGroup);


}
