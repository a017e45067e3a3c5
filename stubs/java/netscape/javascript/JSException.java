package netscape.javascript;

/**
 * Stand-in for the browser's LiveConnect JSException (no browser here).
 */
public class JSException extends RuntimeException {
  public JSException(String message) {
    super(message);
  }
}
