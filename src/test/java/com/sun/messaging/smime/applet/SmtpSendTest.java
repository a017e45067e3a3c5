/*
 * Sends messages by SMTP and SMTPS into GreenMail and reads each recipient's copy back through the
 * applet. Class setup creates the test data, starts a WebmailServer over it for certificate
 * requests, and points the javax.net.ssl trust store at a copy of GreenMail's certificate so SMTPS
 * connects. GreenMailRule starts servers on dynamic ports for each test, so mailbox counts begin
 * at zero in every test. send() composes alice's message to To, Cc and Bcc; assertDelivered checks
 * that every recipient holds n messages and that the newest one's subject, body and signed or
 * encrypted flags match the type.
 */
package com.sun.messaging.smime.applet;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.icegreen.greenmail.junit.GreenMailRule;
import com.icegreen.greenmail.store.StoredMessage;
import com.icegreen.greenmail.util.ServerSetup;
import com.icegreen.greenmail.util.ServerSetupTest;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.util.List;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import stubs.WebmailServer;

/** Sending through SMTP and SMTPS (mail.sendmethod smtp/smtps) to GreenMail. */
public class SmtpSendTest extends AppletTestBase {
  /**
   * One address per kind: index i is added with kind i + 1, that is To, Cc and Bcc.
   */
  private static final String[] RCPTS = {"bob@example.test", "carol@example.test", "alice@example.test"};
  /**
   * dynamicPort picks free ports instead of the fixed ports of ServerSetupTest.
   */
  private static final ServerSetup[] SETUP = ServerSetup.dynamicPort(new ServerSetup[] {ServerSetupTest.SMTP, ServerSetupTest.SMTPS});
  @ClassRule public static final TemporaryFolder tmp = new TemporaryFolder();
  @Rule public final GreenMailRule mail = new GreenMailRule(SETUP);
  private static WebmailServer certs;

  @BeforeClass
  public static void setUp() throws Exception {
    // Index 1 is the SMTPS setup; its startup timeout is raised to 30 seconds.
    SETUP[1].setServerStartupTimeout(30000);
    assertEquals(0, new ProcessBuilder("stubs/make-testdata.sh", tmp.getRoot().getPath()).inheritIO().start().waitFor());
    certs = new WebmailServer(0, tmp.getRoot(), "sid");
    // The JVM trusts GreenMail's own certificate through the javax.net.ssl settings.
    File trust = tmp.newFile("greenmail.p12");
    try (InputStream in = SmtpSendTest.class.getResourceAsStream("/greenmail.p12")) {
      // The resource is copied to a file because the trustStore property takes a file path.
      Files.copy(in, trust.toPath(), java.nio.file.StandardCopyOption.REPLACE_EXISTING);
    }
    System.setProperty("javax.net.ssl.trustStore", trust.getPath());
    // The password must match the one the greenmail.p12 resource was stored with.
    System.setProperty("javax.net.ssl.trustStorePassword", "changeit");
  }

  @AfterClass
  public static void stopCerts() {
    certs.stop();
  }

  private void start(String method, int port) throws Exception {
    // For SMTP the send URL is a bare host and port, with no scheme.
    startApplet(new String[] {"color=#ffffff", "wmap.sid=sid", "mail.sendmethod=" + method,
        "mail.sendurl=127.0.0.1:" + port, "card.admin=" + TestCardAdmin.class.getName()});
    applet.setAppletParameter("cert.request.url", certs.getURL() + "/cert.msc");
  }

  /** Sends a message of the type from alice to To, Cc and Bcc; returns send's result. */
  private int send(int type) throws Exception {
    String id = applet.initMessage();
    applet.setMessageType(id, type);
    applet.setFrom(id, "alice@example.test");
    for (int i = 0; i < 3; i++) {
      applet.addRecipientList(id, RCPTS[i], i + 1);
    }
    applet.setSubject(id, "Subject " + type);
    applet.setMessageBodyTextType(id, "text/plain");
    // The charset is given in its parameter form, "charset=UTF-8".
    applet.setMessageBodyCharset(id, "charset=UTF-8");
    applet.setMessageBodyText(id, "Body " + type);
    return applet.send(id);
  }

  /** Each recipient's mailbox holds n messages; the last reads back through setMessageData. */
  private void assertDelivered(int type, int n) throws Exception {
    for (int i = 0; i < 3; i++) {
      // Looks up each recipient's inbox by address through GreenMail's user and IMAP managers.
      List msgs = mail.getManagers().getImapHostManager()
          .getInbox(mail.getUserManager().getUserByEmail(RCPTS[i])).getMessages();
      assertEquals(RCPTS[i], n, msgs.size());
      File f = tmp.newFile();
      try (OutputStream out = new FileOutputStream(f)) {
        ((StoredMessage) msgs.get(n - 1)).getMimeMessage().writeTo(out);
      }
      String msgId = applet.setMessageData(f.toURI().toString());
      assertEquals("Subject " + type, applet.getSubject(msgId));
      assertTrue(applet.getMessageBody(msgId), applet.getMessageBody(msgId).indexOf("Body " + type) >= 0);
      // Type 1 must read back signed only, type 3 encrypted only, and type 0 neither.
      assertEquals(type == 1, applet.isMessageSigned(msgId));
      assertEquals(type == 3, applet.isMessageEncrypted(msgId));
    }
  }

  @Test
  public void sendsEachTypeThroughSmtp() throws Exception {
    start("smtp", mail.getSmtp().getPort());
    tokenPath = new File(tmp.getRoot(), "alice.p12").getPath();
    pin = "secret";
    assertTrue(applet.setTokenConfiguration("JCE:"));
    // Types are sent in order, so after the nth send each box holds n + 1 messages, as
    // assertDelivered expects.
    int[] types = {0, 1, 3};
    for (int n = 0; n < types.length; n++) {
      assertTrue(send(types[n]) != SMIMEAppletAPI.FAILED);
      assertEquals(applet.getLastErrorMsgText(), 0, applet.getLastErrorNumber());
      assertDelivered(types[n], n + 1);
    }
  }

  @Test
  public void sendsThroughSmtps() throws Exception {
    start("smtps", mail.getSmtps().getPort());
    assertTrue(send(0) != SMIMEAppletAPI.FAILED);
    assertEquals(0, applet.getLastErrorNumber());
    assertDelivered(0, 1);
  }

  @Test
  public void unreachableServerFails() throws Exception {
    int port;
    // Binding port 0 and closing at once yields a port that nothing listens on, so the send must
    // fail with CODE_SMTP_ERROR.
    try (ServerSocket s = new ServerSocket(0)) {
      port = s.getLocalPort();
    }
    start("smtp", port);
    assertEquals(SMIMEAppletAPI.FAILED, send(0));
    assertEquals(AppletConstants.CODE_SMTP_ERROR, applet.getLastErrorNumber());
  }
}
