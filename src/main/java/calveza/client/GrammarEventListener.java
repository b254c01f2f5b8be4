package calveza.client;

/**
 * Positions arrive as doubles; handleTempPoint also carries an interim Nbest result.
 */
public interface GrammarEventListener {

    /*
     * 始端検出
     * @param[in] begin 始端の位置
     */
    public void handleStartPoint(double begin);

    /*
     * 途中結果
     * @param[in] fidx 位置
     * @param[in] nbest 認識結果
     */
    public void handleTempPoint(double fidx, Nbest nbest);

}
