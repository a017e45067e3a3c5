package com.sun.messaging.smime.applet;

import static org.junit.Assert.*;

import java.awt.AWTEvent;
import java.awt.EventQueue;
import java.awt.Toolkit;
import java.awt.event.AWTEventListener;
import java.awt.event.ComponentEvent;
import java.io.File;

import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/** The JCE key store token (card.tokenpath = a PKCS#12 file) through the applet. */
public class JceTokenTest extends AppletTestBase {
  @ClassRule public static final TemporaryFolder tmp = new TemporaryFolder();

  @BeforeClass
  public static void pki() throws Exception {
    assertEquals(0, new ProcessBuilder("stubs/make-testdata.sh", tmp.getRoot().getPath()).inheritIO().start().waitFor());
  }

  @Test
  public void selectsKeyStoreCertificate() throws Exception {
    tokenPath = new File(tmp.getRoot(), "alice.p12").getPath();
    pin = "secret";
    startApplet(new String[] {"color=#ffffff", "card.admin=" + TestCardAdmin.class.getName()});
    assertTrue(applet.setTokenConfiguration("JCE:"));
    String certs = applet.getSignCertificates("alice@example.test");
    assertTrue(certs, certs.startsWith("EMAILADDRESS=alice@example.test, CN=alice: Provider=JCE: ID="));
    String certId = certs.split(": ")[2].substring(3);
    assertTrue(applet.setSignCertificate(certId, "JCE"));
    assertEquals("JCE", applet.getCertificateProvider());
  }

  /** A wrong password typed once into the PIN dialog gives the card error, asked once. */
  @Test
  public void wrongPassword() throws Exception {
    final int[] shown = new int[1];
    AWTEventListener typer = new AWTEventListener() {
      public void eventDispatched(AWTEvent e) {
        if (e.getID() == ComponentEvent.COMPONENT_SHOWN && e.getSource() instanceof TokenPinDialog) {
          final TokenPinDialog dlg = (TokenPinDialog) e.getSource();
          shown[0]++;
          EventQueue.invokeLater(new Runnable() { public void run() {
            dlg.m_sPassword = "wrong";
            dlg.setVisible(false);
          } });
        }
      }
    };
    Toolkit.getDefaultToolkit().addAWTEventListener(typer, AWTEvent.COMPONENT_EVENT_MASK);
    try {
      startApplet(new String[] {"color=#ffffff", "card.tokenpath=" + new File(tmp.getRoot(), "alice.p12")});
      assertFalse(applet.setTokenConfiguration("JCE:"));
      assertEquals(AppletConstants.CODE_CARD_ERROR, applet.getLastErrorNumber());
      assertEquals(1, shown[0]);
    } finally {
      Toolkit.getDefaultToolkit().removeAWTEventListener(typer);
    }
  }
}
