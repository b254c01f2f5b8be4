package calveza.client.tcp;

import calveza.client.CalveZaException;

/**
 * TCPモジュールで独自の例外をスローで使用するためのクラスです。
 */
public class TcpException extends CalveZaException {

  /**
   * level is passed through unchanged; this package uses 5000, 5001 and 5006.
   */
  public TcpException(String errorCodeModuleName, int level,
      String errorCodeMessage) {
    super(errorCodeModuleName, level, errorCodeMessage);
  }

  public TcpException(String errorCodeModuleName, int level,
      String errorCodeMessage, Throwable cause) {
    super(errorCodeModuleName, level, errorCodeMessage, cause);
  }
  
}
