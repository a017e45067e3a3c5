/*
 * Tests the CAPI token path. Class setup runs shell scripts that make test keys and the bridge
 * library in a temporary directory and copies the user's PKCS#12 store to the path in the
 * CAPI_STORE environment variable. The tests then send a signed and encrypted message through a
 * local webmail server and read it back, check that a file that is not a library gives
 * CODE_DLL_LOAD_ERROR, and run SMIMEAppletCard's main in a child JVM; all of them share dir and
 * lib.
 */
package com.sun.messaging.smime.applet;

import static org.junit.Assert.*;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;

import org.junit.BeforeClass;
import org.junit.Test;

import stubs.WebmailServer;

/** The CAPI token on the capibridge stand-in over alice's key store (CAPI_STORE, set in pom.xml). */
public class CapiTokenTest extends AppletTestBase {
  /**
   * dir is the temporary root; lib is the library folder under it, laid out as
   * cardapi/CAPI/capibridge so the relative card.libpath of the child JVM test finds it.
   */
  static File dir, lib;

  @BeforeClass
  public static void makeStoreAndLibrary() throws Exception {
    dir = Files.createTempDirectory("capi").toFile();
    lib = new File(dir, "cardapi/CAPI/capibridge");
    // A null directory runs the script in the test's own working directory; the keys and
    // certificates go to dir/pki.
    run(null, "stubs/make-testdata.sh", dir + "/pki", "http://127.0.0.1:1");
    File store = new File(System.getenv("CAPI_STORE"));
    store.getParentFile().mkdirs();
    // REPLACE_EXISTING lets a rerun overwrite a store left by an earlier run.
    Files.copy(new File(dir, "pki/alice.p12").toPath(), store.toPath(), StandardCopyOption.REPLACE_EXISTING);
    run(null, "stubs/make-capibridge.sh", lib + "/capibridge.dll");
  }

  /**
   * Stderr is merged into stdout so a failing exit shows all output in the assertion message;
   * reading it to the end before waitFor keeps the child from blocking on a full pipe. Any exit
   * code but 0 fails the test.
   */
  static String run(File cwd, String... cmd) throws Exception {
    ProcessBuilder pb = new ProcessBuilder(cmd).directory(cwd).redirectErrorStream(true);
    pb.environment().put("JAVA_HOME", System.getProperty("java.home"));
    Process p = pb.start();
    String out = new String(p.getInputStream().readAllBytes());
    assertEquals(out, 0, p.waitFor());
    return out;
  }

  /** Signs with the store's key, sends signed and encrypted to its owner, reads it back. */
  @Test
  public void capiToken() throws Exception {
    WebmailServer server = new WebmailServer(0, new File(dir, "pki"), "s1");
    try {
      String url = server.getURL();
      startApplet(new String[] {"color=#ffffff", "card.libpath=" + lib, "wmap.sid=s1",
          "mail.sendmethod=http", "mail.sendurl=" + url + "/msg.msc"});
      applet.setAppletParameter("cert.request.url", url + "/cert.msc");
      // The library is named relative to card.libpath.
      assertTrue(applet.setTokenConfiguration("CAPI:library=capibridge.dll;"));
      assertTrue(applet.getSignCertificates(null).startsWith("EMAILADDRESS=alice@example.test, CN=alice: Provider=CAPI:"));
      String id = applet.initMessage();
      applet.setMessageType(id, 2);
      applet.setFrom(id, "alice@example.test");
      applet.addRecipient(id, "alice@example.test", 1);
      applet.setSubject(id, "capi");
      applet.setMessageBodyText(id, "signed and sealed by capi");
      applet.setMessageBodyTextType(id, "text/plain");
      applet.setMessageBodyCharset(id, "charset=UTF-8");
      // send returns 0 when the message was delivered.
      assertEquals(0, applet.send(id));
      // The message is read back from the mailbox the server keeps for the recipient, as the first
      // message stored there.
      id = applet.setMessageData(url + "/alice@example.test/1.eml");
      assertTrue(applet.isMessageEncrypted(id));
      assertTrue(applet.isSignatureVerified(id));
      assertEquals("signed and sealed by capi", applet.getMessageBody(id).trim());
    } finally {
      server.stop();
    }
  }

  @Test
  public void libraryThatWillNotLoad() throws Exception {
    // A file with a library's name whose bytes are plain text, so loading it must fail.
    Files.write(new File(lib, "bad.dll").toPath(), "not a library".getBytes());
    startApplet(new String[] {"color=#ffffff", "card.libpath=" + lib});
    assertFalse(applet.setTokenConfiguration("CAPI:library=bad.dll;"));
    assertEquals(AppletConstants.CODE_DLL_LOAD_ERROR, applet.getLastErrorNumber());
  }

  /** The developer harness, run from dir: its card.libpath ./cardapi/CAPI/capibridge holds the library. */
  @Test
  public void appletCardMain() throws Exception {
    // --limit-modules keeps the child JVM to the listed modules, among them jdk.crypto.cryptoki
    // for PKCS#11; the class path is target/classes plus the entries in target/classpath.txt,
    // joined with ':' as on Unix.
    String out = run(dir, System.getProperty("java.home") + "/bin/java", "--limit-modules",
        "java.se,jdk.crypto.cryptoki,jdk.crypto.ec,jdk.charsets,jdk.localedata,jdk.unsupported", "-cp",
        new File("target/classes").getAbsolutePath() + ":" + new String(Files.readAllBytes(new File("target/classpath.txt").toPath())).trim(),
        "com.sun.messaging.smime.applet.SMIMEAppletCard");
    // Both markers must appear in the harness output for the run to count.
    assertTrue(out, out.indexOf("Loaded Capi DLL") > 0 && out.indexOf("END READ TESTING") > 0);
  }
}
