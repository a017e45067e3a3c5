/*
 * Tests the JCE key store token, a PKCS#12 file named by tokenPath or card.tokenpath, through the
 * applet. Class setup runs make-testdata.sh to create alice.p12 and her certificates in a folder
 * shared by the class. keyStoreToken opens the store through TestCardAdmin with the static pin,
 * selects alice's signing certificate, then builds a message enveloped for her certificate with
 * Bouncy Castle and checks that the applet decrypts it. wrongPassword runs a background thread
 * that answers each PIN dialog with a wrong password, and checks the card error and that the
 * dialog came up once.
 */
package com.sun.messaging.smime.applet;

import static org.junit.Assert.*;

import java.awt.EventQueue;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.util.Properties;

import javax.mail.Message;
import javax.mail.Session;
import javax.mail.internet.InternetAddress;
import javax.mail.internet.MimeBodyPart;
import javax.mail.internet.MimeMessage;

import org.bouncycastle.mail.smime.SMIMEEnvelopedGenerator;

import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/** The JCE key store token (card.tokenpath = a PKCS#12 file) through the applet. */
public class JceTokenTest extends AppletTestBase {
  @ClassRule public static final TemporaryFolder tmp = new TemporaryFolder();

  @BeforeClass
  public static void pki() throws Exception {
    // The script must exit with 0; otherwise the key files the tests need are missing.
    assertEquals(0, new ProcessBuilder("stubs/make-testdata.sh", tmp.getRoot().getPath()).inheritIO().start().waitFor());
  }

  @Test
  public void keyStoreToken() throws Exception {
    tokenPath = new File(tmp.getRoot(), "alice.p12").getPath();
    pin = "secret";
    startApplet(new String[] {"color=#ffffff", "card.admin=" + TestCardAdmin.class.getName()});
    assertTrue(applet.setTokenConfiguration("JCE:"));
    String certs = applet.getSignCertificates("alice@example.test");
    assertTrue(certs, certs.startsWith("EMAILADDRESS=alice@example.test, CN=alice: Provider=JCE: ID="));
    // Splitting on ": " yields the subject, "Provider=JCE" and "ID=..."; substring(3) drops "ID=",
    // so "ID=k1" gives "k1".
    String certId = certs.split(": ")[2].substring(3);
    assertTrue(applet.setSignCertificate(certId, "JCE"));
    assertEquals("JCE", applet.getCertificateProvider());

    // a message encrypted to alice (as a sender makes it) is decrypted with the token's key
    SMIMEEnvelopedGenerator gen = new SMIMEEnvelopedGenerator();
    gen.addKeyTransRecipient((X509Certificate) CertificateFactory.getInstance("X.509").generateCertificate(
        new FileInputStream(new File(tmp.getRoot(), "certs/alice.cer"))));
    MimeBodyPart body = new MimeBodyPart();
    body.setText("Secret body");
    MimeMessage msg = new MimeMessage(Session.getInstance(new Properties()));
    msg.setFrom(new InternetAddress("bob@example.test"));
    msg.setRecipients(Message.RecipientType.TO, "alice@example.test");
    msg.setSubject("Encrypted");
    // Builds the enveloped part with triple DES for alice's certificate; its content and type are
    // then copied so the whole message is the enveloped structure.
    MimeBodyPart enc = gen.generate(body, SMIMEEnvelopedGenerator.DES_EDE3_CBC, "BC");
    msg.setContent(enc.getContent(), enc.getContentType());
    File f = tmp.newFile();
    try (FileOutputStream out = new FileOutputStream(f)) {
      msg.writeTo(out);
    }
    // Loading the file decrypts it with the token's private key, so the plain text must appear in
    // the body.
    String id = applet.setMessageData(f.toURI().toString());
    assertTrue(applet.isMessageEncrypted(id));
    assertTrue(applet.getMessageBody(id), applet.getMessageBody(id).contains("Secret body"));
  }

  /** A wrong password typed once into the PIN dialog gives the card error, asked once. */
  @Test
  public void wrongPassword() throws Exception {
    // A one-element array lets the anonymous thread count the dialogs it answers and the test read
    // the count.
    final int[] shown = new int[1];
    // answers each PIN dialog that comes up with a wrong password
    Thread typer = new Thread() {
      public void run() {
        while (!isInterrupted()) {
          java.awt.Window[] windows = java.awt.Window.getWindows();
          for (int i = 0; i < windows.length; i++) {
            // Only a showing TokenPinDialog counts; once hidden it stops showing, so the next poll
            // does not count it again.
            if (windows[i] instanceof TokenPinDialog && windows[i].isShowing()) {
              final TokenPinDialog dlg = (TokenPinDialog) windows[i];
              shown[0]++;
              try {
                // The password is set and the dialog hidden on the event dispatch thread, and the
                // thread waits until that is done.
                EventQueue.invokeAndWait(new Runnable() { public void run() {
                  dlg.m_sPassword = "wrong";
                  dlg.setVisible(false);
                } });
              } catch (Exception e) {
                // If the event thread call fails, for example on interrupt, the thread ends.
                return;
              }
            }
          }
          try {
            Thread.sleep(50);
          } catch (InterruptedException e) {
            return;
          }
        }
      }
    };
    typer.start();
    try {
      // Unlike keyStoreToken no card.admin is given, and the test expects the applet's own PIN
      // dialog to come up.
      startApplet(new String[] {"color=#ffffff", "card.tokenpath=" + new File(tmp.getRoot(), "alice.p12")});
      assertFalse(applet.setTokenConfiguration("JCE:"));
      assertEquals(AppletConstants.CODE_CARD_ERROR, applet.getLastErrorNumber());
      // Exactly one dialog: after a wrong password the applet reports the card error without
      // asking again.
      assertEquals(1, shown[0]);
    } finally {
      // Interrupting in finally ends the thread even when an assertion fails.
      typer.interrupt();
    }
  }
}
