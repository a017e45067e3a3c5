package stubs;

import java.applet.Applet;
import java.applet.AppletContext;
import java.applet.AppletStub;
import java.awt.BorderLayout;
import java.awt.Frame;
import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.lang.reflect.Array;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import com.sun.messaging.smime.security.pkcs11.wrapper.PKCS11;

/**
 * Stand-in for the browser with the Java plug-in (no browser here). It runs the applet in a
 * visible Frame, answers getParameter from the name=value arguments (the page's param tags),
 * calls init() and start(), then reads lines from standard input, each a public method name and
 * its arguments, calls that method as the page's JavaScript does through LiveConnect and prints
 * what comes back. At the end of input it calls stop() and destroy().
 *
 * Arguments: "quoted strings" (with \" \\ \n escapes), null, numbers, true/false, and String
 * arrays as comma lists.
 *
 * Like the browser's own security library, it first loads and initializes the PKCS#11 modules
 * named by the system property browser.pkcs11.modules (paths separated by File.pathSeparator),
 * which the applet's MOZILLA token then uses without initializing them itself.
 */
public class AppletHost implements AppletStub {
  private final Map params = new HashMap();
  private final Applet applet;

  public AppletHost(Applet applet, String[] args) {
    this.applet = applet;
    for (int i = 0; i < args.length; i++) {
      int eq = args[i].indexOf('=');
      if (eq > 0) {
        params.put(args[i].substring(0, eq), args[i].substring(eq + 1));
      }
    }
  }

  public static void main(String[] args) throws Exception {
    loadBrowserModules(System.getProperty("browser.pkcs11.modules"));
    Applet applet = (Applet) Class.forName("com.sun.messaging.smime.applet.SMIMEAppletAPI")
        .getDeclaredConstructor().newInstance();
    AppletHost host = new AppletHost(applet, args);
    applet.setStub(host);
    Frame frame = new Frame("S/MIME applet");
    frame.setLayout(new BorderLayout());
    frame.add(applet, BorderLayout.CENTER);
    frame.setSize(400, 200);
    frame.setVisible(true);
    applet.init();
    applet.start();
    BufferedReader in = new BufferedReader(new InputStreamReader(System.in, "UTF-8"));
    String line;
    while ((line = in.readLine()) != null) {
      if (line.trim().length() > 0 && !line.trim().startsWith("#")) {
        host.run(line.trim());
      }
    }
    applet.stop();
    applet.destroy();
    frame.dispose();
    // Let the page calls queued on the event thread come out before leaving.
    java.awt.EventQueue.invokeAndWait(new Runnable() { public void run() { } });
    System.out.flush();
    System.exit(0);
  }

  /** The browser's part for the MOZILLA token: loads each module and calls C_Initialize. */
  public static void loadBrowserModules(String paths) throws Exception {
    if (paths == null) {
      return;
    }
    String[] modules = paths.split(File.pathSeparator);
    for (int i = 0; i < modules.length; i++) {
      PKCS11.getInstance(modules[i], false);
    }
  }

  /** Calls one method line on the applet and prints its result. */
  public void run(String line) {
    List tokens = tokenize(line);
    String name = (String) tokens.remove(0);
    Method[] methods = applet.getClass().getMethods();
    for (int i = 0; i < methods.length; i++) {
      Method m = methods[i];
      if (!m.getName().equals(name) || m.getParameterTypes().length != tokens.size()) {
        continue;
      }
      Object[] values;
      try {
        values = convert(m.getParameterTypes(), tokens);
      } catch (IllegalArgumentException e) {
        continue;
      }
      try {
        print(name, m.invoke(applet, values), m.getReturnType() == Void.TYPE);
      } catch (InvocationTargetException e) {
        System.out.println(name + " !! " + e.getCause());
      } catch (IllegalAccessException e) {
        System.out.println(name + " !! " + e);
      }
      System.out.flush();
      return;
    }
    System.out.println(name + " !! no such method with " + tokens.size() + " arguments");
  }

  private static void print(String name, Object result, boolean isVoid) {
    if (isVoid) {
      System.out.println(name + " done");
    } else if (result != null && result.getClass().isArray()) {
      System.out.println(name + " => " + Array.getLength(result) + " items");
      for (int i = 0; i < Array.getLength(result); i++) {
        System.out.println("  " + Array.get(result, i));
      }
    } else if (result instanceof Enumeration) {
      System.out.println(name + " => items");
      for (Enumeration e = (Enumeration) result; e.hasMoreElements(); ) {
        System.out.println("  " + e.nextElement());
      }
    } else {
      System.out.println(name + " => " + result);
    }
  }

  private static Object[] convert(Class[] types, List tokens) {
    Object[] values = new Object[types.length];
    for (int i = 0; i < types.length; i++) {
      Object[] tok = (Object[]) tokens.get(i);
      String s = (String) tok[0];
      boolean quoted = ((Boolean) tok[1]).booleanValue();
      Class t = types[i];
      try {
        if (!quoted && s.equals("null") && !t.isPrimitive()) {
          values[i] = null;
        } else if (t == String.class || t == Object.class) {
          values[i] = s;
        } else if (t == String[].class) {
          values[i] = s.length() == 0 ? new String[0] : s.split(",");
        } else if (quoted) {
          throw new IllegalArgumentException(s);
        } else if (t == Integer.TYPE) {
          values[i] = Integer.valueOf(s);
        } else if (t == Long.TYPE) {
          values[i] = Long.valueOf(s);
        } else if (t == Float.TYPE) {
          values[i] = Float.valueOf(s);
        } else if (t == Double.TYPE) {
          values[i] = Double.valueOf(s);
        } else if (t == Boolean.TYPE && (s.equals("true") || s.equals("false"))) {
          values[i] = Boolean.valueOf(s);
        } else {
          throw new IllegalArgumentException(s);
        }
      } catch (NumberFormatException e) {
        throw new IllegalArgumentException(s);
      }
    }
    return values;
  }

  // Splits a line into the method name and its arguments, each {text, quoted}.
  private static List tokenize(String line) {
    List tokens = new ArrayList();
    int i = 0;
    while (i < line.length()) {
      char c = line.charAt(i);
      if (Character.isWhitespace(c)) {
        i++;
      } else if (c == '"') {
        StringBuffer sb = new StringBuffer();
        for (i++; i < line.length() && line.charAt(i) != '"'; i++) {
          char d = line.charAt(i);
          if (d == '\\' && i + 1 < line.length()) {
            d = line.charAt(++i);
            sb.append(d == 'n' ? '\n' : d == 'r' ? '\r' : d == 't' ? '\t' : d);
          } else {
            sb.append(d);
          }
        }
        i++;
        tokens.add(new Object[] {sb.toString(), Boolean.TRUE});
      } else {
        int start = i;
        while (i < line.length() && !Character.isWhitespace(line.charAt(i))) {
          i++;
        }
        tokens.add(new Object[] {line.substring(start, i), Boolean.FALSE});
      }
    }
    if (!tokens.isEmpty()) {
      tokens.set(0, ((Object[]) tokens.get(0))[0]);
    }
    return tokens;
  }

  public boolean isActive() {
    // Always true here, even after stop(); a browser's stub reports the applet inactive once
    // stop() is about to be called.
    return true;
  }

  public URL getDocumentBase() {
    // The working directory here; in a browser this is the URL of the page holding the applet.
    return getCodeBase();
  }

  public URL getCodeBase() {
    try {
      return new File(".").getAbsoluteFile().toURI().toURL();
    } catch (MalformedURLException e) {
      return null;
    }
  }

  public String getParameter(String name) {
    // Names match exactly here, while Applet.getParameter treats the name case-insensitively.
    return (String) params.get(name);
  }

  public AppletContext getAppletContext() {
    // Null here, so the applet's getAppletContext() gives null where a browser returns its
    // context.
    return null;
  }

  /**
   * Ignored here; a browser resizes the applet's area.
   */
  public void appletResize(int width, int height) {
  }
}
