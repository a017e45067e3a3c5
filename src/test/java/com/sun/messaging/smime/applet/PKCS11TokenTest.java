/*
 * Exercises the CAC and MOZILLA PKCS#11 tokens on a SoftHSM2 token that holds alice's key and
 * certificate. Class setup makes the test data and imports alice.p12 with PIN 1234 into a token
 * under the directory of the SOFTHSM2_CONF file. signed() starts a local HTTP server that captures
 * the posted message into sent, loads the token, selects alice's certificate and sends a signed
 * message. Tests then read the captured message back, decrypt an openssl-encrypted message, build
 * a chain through cross-issued certificates with FedReader, and check the failures for a wrong PIN
 * and a missing library.
 */
package com.sun.messaging.smime.applet;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.sun.messaging.smime.security.fedcard.FedReader;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.FileInputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.file.Files;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;

import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import stubs.AppletHost;

/** The smart card token (CAC) on a SoftHSM2 token holding alice's key and certificate. */
public class PKCS11TokenTest extends AppletTestBase {
  /**
   * Token configuration: the provider prefix, then the SoftHSM2 module path ended by ';'.
   */
  static final String CAC = "CAC:library=/usr/lib/softhsm/libsofthsm2.so;";
  @ClassRule public static final TemporaryFolder tmp = new TemporaryFolder();
  /**
   * Set in token() to the class's temporary folder; test files are written and read here.
   */
  static File dir;
  /**
   * Filled by the server's handler with the decoded message; stays null when nothing is posted,
   * which wrongPinAndMissingModule relies on.
   */
  String sent;

  @BeforeClass
  public static void token() throws Exception {
    dir = tmp.getRoot();
    run("stubs/make-testdata.sh", dir.getPath());
    run("stubs/make-token.sh", new File(System.getenv("SOFTHSM2_CONF")).getParent(),
        dir + "/alice.p12", "1234");
  }

  /**
   * Runs an external command with inherited output and fails the test unless it exits with 0.
   */
  static void run(String... cmd) throws Exception {
    assertEquals(0, new ProcessBuilder(cmd).inheritIO().start().waitFor());
  }

  /** Starts the applet posting to a server that keeps the message; loads the token; composes. */
  String signed(String pin) throws Exception {
    AppletTestBase.pin = pin;
    // Port 0 picks a free port, read back below for mail.sendurl.
    HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
    server.createContext("/", x -> {
      String body = new String(x.getRequestBody().readAllBytes(), "UTF-8");
      // Everything after "&smime=", 7 characters, is URL-decoded as the message; a body
      // "a=1&smime=x%20y" gives "x y".
      sent = URLDecoder.decode(body.substring(body.indexOf("&smime=") + 7), "UTF-8");
      // 12 is the byte length of "var errno=0\n", the reply written next.
      x.sendResponseHeaders(200, 12);
      x.getResponseBody().write("var errno=0\n".getBytes());
      x.close();
    });
    server.start();
    startApplet(new String[] {"color=#ffffff", "card.admin=" + TestCardAdmin.class.getName(),
        "mail.sendmethod=http", "mail.sendurl=http://127.0.0.1:" + server.getAddress().getPort() + "/"});
    assertTrue(applet.setTokenConfiguration(CAC));
    String certs = applet.getSignCertificates("alice@example.test");
    assertTrue(certs, certs.startsWith("EMAILADDRESS=alice@example.test, CN=alice: Provider=CAC: ID="));
    // The ID is taken as in JceTokenTest: the third ": "-separated field, without "ID=".
    assertTrue(applet.setSignCertificate(certs.split(": ")[2].substring(3), "CAC"));
    assertEquals("CAC", applet.getCertificateProvider());
    String id = applet.initMessage();
    applet.setMessageType(id, 1);
    applet.setFrom(id, "alice@example.test");
    applet.addRecipient(id, "bob@example.test", 1);
    applet.setMessageBodyText(id, "Signed on the card");
    // send's result is not checked here; callers check the last error and sent.
    applet.send(id);
    // The server is stopped after the send, so each call to signed gets its own.
    server.stop(0);
    return id;
  }

  @Test
  public void signsAndDecryptsWithTheToken() throws Exception {
    signed("1234");
    assertEquals(applet.getLastErrorMsgText(), 0, applet.getLastErrorNumber());
    File f = new File(dir, "signed.eml");
    // The captured message is stored as a file so setMessageData can load it by file URL.
    Files.write(f.toPath(), sent.getBytes("UTF-8"));
    String id = applet.setMessageData(f.toURI().toString());
    assertTrue(applet.isMessageSigned(id));
    assertTrue(applet.isSignatureVerified(id));

    Files.write(new File(dir, "plain.txt").toPath(), "for the card only".getBytes());
    // openssl encrypts with AES-128 to alice's certificate; -text adds a text/plain header to the
    // input.
    run("openssl", "smime", "-encrypt", "-aes128", "-text", "-in", dir + "/plain.txt",
        "-out", dir + "/enc.eml", dir + "/certs/alice@example.test.cer");
    id = applet.setMessageData(new File(dir, "enc.eml").toURI().toString());
    assertTrue(applet.isMessageEncrypted(id));
    assertTrue(applet.getMessageBody(id), applet.getMessageBody(id).startsWith("for the card only"));

    // After stop, no thread named "PKCS#11 token poller" may remain running.
    applet.stop();
    for (Thread t : Thread.getAllStackTraces().keySet()) {
      assertFalse(t.getName().equals("PKCS#11 token poller"));
    }
  }

  @Test
  public void listsTheMozillaTokenOnTheBrowsersModule() throws Exception {
    // The SoftHSM2 library is given as the browser's module before the applet starts, so the
    // MOZILLA configuration reaches the same token.
    AppletHost.loadBrowserModules("/usr/lib/softhsm/libsofthsm2.so");
    pin = "1234";
    startApplet(new String[] {"color=#ffffff", "card.admin=" + TestCardAdmin.class.getName()});
    assertTrue(applet.setTokenConfiguration("MOZILLA:library=/usr/lib/softhsm/libsofthsm2.so;"));
    String certs = applet.getSignCertificates("alice@example.test");
    assertTrue(certs, certs.startsWith("EMAILADDRESS=alice@example.test, CN=alice: Provider=MOZILLA: ID="));
  }

  /** alice's chain on a token where her CA and a certificate x issue each other. */
  @Test(timeout = 60000)
  public void endsTheChainOfCertificatesThatIssueEachOther() throws Exception {
    String ca = dir + "/ca/";
    // Makes a key and certificate request for x, then has the CA sign x and x sign the CA's own
    // certificate, so CA and x issue each other.
    run("openssl", "req", "-newkey", "rsa:2048", "-nodes", "-keyout", dir + "/x.key", "-subj", "/CN=x",
        "-out", dir + "/x.csr");
    run("openssl", "x509", "-req", "-in", dir + "/x.csr", "-CA", ca + "ca.pem", "-CAkey", ca + "ca.key",
        "-outform", "DER", "-out", dir + "/x.der");
    run("openssl", "x509", "-in", ca + "ca.pem", "-CA", dir + "/x.der", "-CAform", "DER", "-CAkey", dir + "/x.key",
        "-outform", "DER", "-out", dir + "/ca-x.der");
    String[] certs = {"x", "ca-x"};
    for (int i = 0; i < certs.length; i++) {
      // The two certificates go onto the token with IDs "0" + (i + 2), that is 02 and 03, beside
      // alice's.
      run("pkcs11-tool", "--module", "/usr/lib/softhsm/libsofthsm2.so", "--login", "--pin", "1234",
          "--write-object", dir + "/" + certs[i] + ".der", "--type", "cert", "--id", "0" + (i + 2));
    }
    pin = "1234";
    FedReader reader = new FedReader(CAC);
    try {
      reader.registerCardAdmin(new TestCardAdmin());
      X509Certificate alice = (X509Certificate) CertificateFactory.getInstance("X.509")
          .generateCertificate(new FileInputStream(dir + "/certs/alice.cer"));
      reader.getToken().getUserCertificates();
      // The chain must end at three certificates instead of cycling between CA and x; the 60
      // second timeout fails the test if it loops.
      assertEquals(3, reader.getToken().getCertificateChain(alice).length);
    } finally {
      // shutdown runs in finally so the reader is closed even when an assertion fails.
      reader.shutdown();
    }
  }

  @Test(timeout = 60000)
  public void wrongPinAndMissingModule() throws Exception {
    // errors is cleared so the exact comparison below sees only this test's messages.
    errors.clear();
    signed("0000");
    assertEquals(AppletConstants.ERR_MIME_ERROR.m_iCode, applet.getLastErrorNumber());
    // The wrong PIN must surface as one CKR_PIN_INCORRECT login error and a MIME error code.
    assertEquals("[CAC: Login failed: CKR_PIN_INCORRECT]", errors.toString());
    // Nothing may reach the server when signing fails.
    assertEquals(null, sent);
    applet.stop();

    // A library path that does not exist must make the configuration fail with CODE_CARD_ERROR.
    assertFalse(applet.setTokenConfiguration("CAC:library=" + dir + "/none.so;"));
    assertEquals(AppletConstants.CODE_CARD_ERROR, applet.getLastErrorNumber());
  }
}
