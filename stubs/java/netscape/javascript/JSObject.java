package netscape.javascript;

import java.applet.Applet;

/**
 * Stand-in for the browser's LiveConnect JSObject (no browser here): the page's window, whose
 * functions the applet calls. Each call is printed to standard output with its arguments.
 */
public class JSObject {

  public static JSObject getWindow(Applet applet) throws JSException {
    return new JSObject();
  }

  public Object call(String methodName, Object[] args) throws JSException {
    StringBuffer sb = new StringBuffer("JS> " + methodName + "(");
    for (int i = 0; args != null && i < args.length; i++) {
      sb.append(i > 0 ? ", " : "").append(args[i]);
    }
    System.out.println(sb.append(")"));
    System.out.flush();
    // Always null here, where LiveConnect returns the called function's result.
    return null;
  }
}
