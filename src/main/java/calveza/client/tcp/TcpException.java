/*
 * Carries a module name, a numeric error code and a message up through CalveZaException,
 * optionally with the underlying cause, so TCP and WebSocket failures reach callers as one
 * exception type.
 */
package calveza.client.tcp;

import calveza.client.CalveZaException;

/**
 * TCPモジュールで独自の例外をスローで使用するためのクラスです。
 */
public class TcpException extends CalveZaException {

  /**
   * errno is passed through unchanged; this package uses 5000, 5001 and 5006.
   */
  public TcpException(String errorCodeModuleName, int errno,
      String errorCodeMessage) {
    super(errorCodeModuleName, errno, errorCodeMessage);
  }

  public TcpException(String errorCodeModuleName, int errno,
      String errorCodeMessage, Throwable cause) {
    super(errorCodeModuleName, errno, errorCodeMessage, cause);
  }
  
}
