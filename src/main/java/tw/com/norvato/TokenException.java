package tw.com.norvato;

/**
 * A token could not do what was asked: its keystore or card could not be read or used.
 */
public class TokenException extends Exception {
  public TokenException(Throwable cause) {
    super(cause);
  }
}
