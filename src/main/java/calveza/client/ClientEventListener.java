/*
 * A callback pair that returns start-position and end-position maps on demand.
 */
package calveza.client;

import java.util.Map;

public interface ClientEventListener {
    public Map<String, Object> handleStartPosition();

    public Map<String, Object> handleEndPosition();
}
