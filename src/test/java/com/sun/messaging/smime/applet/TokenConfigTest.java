/*
 * Tests how the applet loads signing tokens, sharing the stub webmail server and temporary data
 * directory that WebmailTest sets up once for the class. A WebmailTest instance is kept as a
 * helper, so each test drives the applet through its methods and fields. The applet is stopped
 * after every test. The tests cover three cases: PIN entry through the page login dialog, a
 * configuration that joins a file key store with a SoftHSM2 token, and the key preference
 * attribute written into a signed message.
 */
package com.sun.messaging.smime.applet;

import static org.junit.Assert.*;

import java.awt.EventQueue;
import java.awt.Window;
import java.io.File;
import java.io.FileInputStream;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;

import javax.mail.internet.MimeMessage;
import javax.mail.internet.MimeMultipart;
import javax.security.auth.x500.X500Principal;

import org.bouncycastle.asn1.ASN1Sequence;
import org.bouncycastle.asn1.ASN1TaggedObject;
import org.bouncycastle.asn1.cms.IssuerAndSerialNumber;
import org.bouncycastle.asn1.smime.SMIMEAttributes;
import org.bouncycastle.cms.SignerInformation;
import org.bouncycastle.mail.smime.SMIMESigned;

import org.junit.After;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/** Token loading: the page login (card.htmllogin), two providers in one configuration, the signer's key preference. */
public class TokenConfigTest {
  /**
   * Helper whose startApplet, start, token and compose drive the applet; its applet field is the
   * one under test.
   */
  final WebmailTest w = new WebmailTest();

  @BeforeClass
  public static void startServer() throws Exception {
    WebmailTest.startServer();
  }

  @AfterClass
  public static void stopServer() throws Exception {
    WebmailTest.stopServer();
  }

  @After
  public void stopApplet() {
    w.stopApplet();
  }

  /** The page login's PIN dialog answers; a wrong password fails, a right one after it loads the token. */
  @Test(timeout = 60000)
  public void htmlLogin() throws Exception {
    final String[] answers = {"wrong", "secret"};
    final int[] shown = new int[1];
    // Polls every 50 ms for a showing PIN dialog and answers it on the event thread with the next
    // entry of answers. shown is a one-element array so the anonymous classes can advance it. Any
    // exception ends the loop, including an extra dialog overrunning answers or the interrupt from
    // the finally block.
    Thread typer = new Thread() {
      public void run() {
        try {
          while (true) {
            Window[] windows = Window.getWindows();
            for (int i = 0; i < windows.length; i++) {
              if (windows[i] instanceof SMIMEAppletAPI.PINDialog && windows[i].isShowing()) {
                final SMIMEAppletAPI.PINDialog dlg = (SMIMEAppletAPI.PINDialog) windows[i];
                EventQueue.invokeAndWait(new Runnable() { public void run() {
                  dlg.txtPIN.setText(answers[shown[0]++]);
                  dlg.dispose();
                } });
              }
            }
            Thread.sleep(50);
          }
        } catch (Exception e) {
          // interrupted: the test is over
        }
      }
    };
    typer.start();
    try {
      w.startApplet(new String[] {"color=#ffffff", "card.htmllogin=true",
          "card.tokenpath=" + new File(WebmailTest.dir, "alice.p12")});
      // The first dialog gets "wrong", so loading fails with a card error. The second call reopens
      // the dialog and gets "secret".
      assertFalse(w.applet.setTokenConfiguration("JCE:"));
      assertEquals(AppletConstants.CODE_CARD_ERROR, w.applet.getLastErrorNumber());
      assertTrue(w.applet.setTokenConfiguration("JCE:"));
      assertEquals(2, shown[0]);
    } finally {
      typer.interrupt();
    }
  }

  /** JCE (alice), then JCE and CAC (bob on SoftHSM2): both listed with their providers; bob's is picked on CAC. */
  @Test
  public void twoProviders() throws Exception {
    // Puts bob's key store on a SoftHSM2 token in the directory of the SOFTHSM2_CONF file.
    WebmailTest.run("stubs/make-token.sh", new File(System.getenv("SOFTHSM2_CONF")).getParent(),
        WebmailTest.dir + "/bob.p12");
    w.startApplet(new String[] {"color=#ffffff", "card.admin=" + AppletTestBase.TestCardAdmin.class.getName()});
    // Set before setTokenConfiguration, as WebmailTest.token does, so the test card admin loads
    // this key store with this PIN.
    AppletTestBase.tokenPath = new File(WebmailTest.dir, "alice.p12").getPath();
    AppletTestBase.pin = "secret";
    assertTrue(w.applet.setTokenConfiguration("JCE:"));
    // With JCE alone, the SoftHSM2 identity must not be listed yet.
    assertTrue(w.applet.getSignCertificates(null).indexOf("CN=bob") < 0);
    assertTrue(w.applet.setTokenConfiguration("JCE:;" + PKCS11TokenTest.CAC));
    String certs = w.applet.getSignCertificates(null);
    assertTrue(certs, certs.indexOf("CN=alice: Provider=JCE: ") >= 0);
    int bob = certs.indexOf("CN=bob: Provider=CAC: ID=");
    assertTrue(certs, bob >= 0);
    // Skips the 25 characters of "CN=bob: Provider=CAC: ID=" and keeps the ID up to the next
    // colon.
    assertTrue(w.applet.setSignCertificate(certs.substring(bob + 25).split(":")[0], "CAC"));
    assertEquals("CAC", w.applet.getCertificateProvider());
  }

  /** The signed mail's encryption key preference names the signer's certificate by its issuer as encoded. */
  @Test
  public void keyPreferenceIssuer() throws Exception {
    w.start("/crl.msc", "ca.cer");
    w.token("alice");
    // Message type 1 is signed only, so the body stays readable and the signer info can be parsed.
    w.applet.send(w.compose(1, "alice@example.test", "bob@example.test", "Preference"));
    assertEquals(w.applet.getLastErrorMsgText(), 0, w.applet.getLastErrorNumber());
    // The message just delivered is the newest file in bob's box.
    MimeMessage msg = new MimeMessage(null, new FileInputStream(new File(WebmailTest.dir, WebmailTest.last("bob@example.test"))));
    SignerInformation signer = (SignerInformation) new SMIMESigned((MimeMultipart) msg.getContent())
        .getSignerInfos().getSigners().iterator().next();
    ASN1TaggedObject pref = (ASN1TaggedObject) signer.getSignedAttributes().get(SMIMEAttributes.encrypKeyPref)
        .getAttrValues().getObjectAt(0);
    X509Certificate cert = (X509Certificate) CertificateFactory.getInstance("X.509").generateCertificate(
        new FileInputStream(new File(WebmailTest.dir, "certs/alice@example.test.cer")));
    // The attribute value is implicitly tagged, so the sequence is read with explicit=false. Its
    // IssuerAndSerialNumber name is rebuilt from its DER bytes and must match the issuer in
    // alice's certificate.
    assertEquals(cert.getIssuerX500Principal(), new X500Principal(
        IssuerAndSerialNumber.getInstance(ASN1Sequence.getInstance(pref, false)).getName().getEncoded()));
  }
}
