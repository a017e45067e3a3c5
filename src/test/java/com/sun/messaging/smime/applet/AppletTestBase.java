package com.sun.messaging.smime.applet;

import com.sun.messaging.smime.security.cardapi.CardAdmin;

import java.awt.Frame;
import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.util.ArrayList;
import java.util.List;

import org.junit.After;

import stubs.AppletHost;

/**
 * Starts the applet the way the page does, through the host stand-in's AppletStub, in a Frame.
 * Calls made into the page (JSObject stand-in) are captured from standard output.
 */
public abstract class AppletTestBase {
  protected SMIMEAppletAPI applet;
  protected Frame frame;
  private PrintStream oldOut;
  protected final ByteArrayOutputStream pageCalls = new ByteArrayOutputStream();

  /** PIN and paths for card.admin=com.sun.messaging.smime.applet.AppletTestBase$TestCardAdmin. */
  public static String pin;
  public static String tokenPath;
  public static String dllPath;
  /**
   * Shared by all tests and never cleared here.
   */
  public static final List errors = new ArrayList();

  protected SMIMEAppletAPI startApplet(String[] params) throws Exception {
    oldOut = System.out;
    // Autoflush hands each printed line to pageCalls at once, and the tee keeps console output.
    System.setOut(new PrintStream(new TeeStream(pageCalls, oldOut), true));
    applet = new SMIMEAppletAPI();
    applet.setStub(new AppletHost(applet, params));
    frame = new Frame("test");
    frame.add(applet);
    frame.setSize(300, 100);
    // Shown before init so the applet has a visible parent, then init and start run in the
    // browser's order.
    frame.setVisible(true);
    applet.init();
    applet.start();
    return applet;
  }

  /** What the applet has called in the page so far. */
  protected String pageCalls() throws Exception {
    // Waits for events queued earlier, so page calls made on the event thread are captured before
    // reading.
    java.awt.EventQueue.invokeAndWait(new Runnable() { public void run() { } });
    return pageCalls.toString("UTF-8");
  }

  @After
  public void stopApplet() {
    if (applet != null) {
      applet.stop();
      applet.destroy();
      frame.dispose();
      applet = null;
    }
    // oldOut is set only by startApplet, so a test that never started keeps System.out as it was.
    if (oldOut != null) {
      System.setOut(oldOut);
    }
  }

  static class TeeStream extends java.io.OutputStream {
    private final java.io.OutputStream a, b;
    TeeStream(java.io.OutputStream a, java.io.OutputStream b) { this.a = a; this.b = b; }
    /**
     * Synchronized so concurrent writes reach both streams in the same order.
     */
    public synchronized void write(int c) throws java.io.IOException { a.write(c); b.write(c); }
    public synchronized void write(byte[] d, int o, int l) throws java.io.IOException {
      a.write(d, o, l); b.write(d, o, l);
    }
  }

  /** The card.admin class of the tests: answers the PIN and paths the test set. */
  public static class TestCardAdmin implements CardAdmin {
    /**
     * The same PIN for every alias.
     */
    public String getLogin(String providerName, String alias) { return pin; }
    public String getDllPath(String providerName) { return dllPath; }
    public String getTokenPath(String providerName) { return tokenPath; }
    public void reportProviderError(String provider, String error) { errors.add(provider + ": " + error); }
    public void reportTokenStatus(boolean isInserted, String readerName) { }
    public void reportKeystoreChange() { }
  }
}
