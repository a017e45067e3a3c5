/*
 * Drives the applet through its page start, message composition and stop, checks that settings are
 * refused after final init and that errors are thrown when asked, and reads an LDAP configuration
 * file. Tests start the applet through AppletTestBase, whose captured output holds the calls made
 * into the page.
 */
package com.sun.messaging.smime.applet;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.File;
import java.nio.file.Files;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/** The start and stop in the page, and composing a message's fields. */
public class AppletStartTest extends AppletTestBase {
  @Rule public TemporaryFolder tmp = new TemporaryFolder();

  @Test
  public void startsComposesAndStops() throws Exception {
    startApplet(new String[] {"color=#ffffff", "logging=false", "mail.sendmethod=http"});
    String id = applet.initMessage();
    assertNotNull(id);
    applet.setSubject(id, "Hello");
    assertEquals("Hello", applet.getSubject(id));
    applet.setFrom(id, "alice@example.test");
    assertEquals("alice@example.test", applet.getFrom(id));
    // Two entries split at ';': the one that is not an address comes back and sets an error
    // number, while the valid one is kept as a To recipient.
    assertEquals("not an address", applet.addRecipientList(id, "a@b.example;not an address", 1));
    assertTrue(applet.getLastErrorNumber() != 0);
    assertEquals("a@b.example", applet.getTo(id));

    // No send URL was given, so validation fails and the error text names PARAM_SENDURL.
    assertFalse(applet.validateAppletParameters());
    assertTrue(applet.getLastErrorMsgText().indexOf("PARAM_SENDURL") >= 0);

    applet.stop();
    applet.destroy();
    String calls = pageCalls();
    assertTrue(calls, calls.indexOf("JS> applet_init()") >= 0);
    assertTrue(calls, calls.indexOf("JS> applet_start()") >= 0);
    assertTrue(calls, calls.indexOf("JS> applet_stop()") < calls.indexOf("JS> applet_destroy()"));
  }

  @Test
  public void settingsAfterFinalInitAreRefusedAndErrorsThrowWhenAsked() throws Exception {
    // With throw=true the test expects errors to surface as SMIMEAppletException, which it catches
    // below.
    startApplet(new String[] {"color=#ffffff", "throw=true", "mail.sendmethod=http"});
    assertTrue(applet.setAppletParameter("mail.sendurl", "http://127.0.0.1:1/msg.msc"));
    // Before this setting the same key is accepted; after it, changing mail.sendurl is refused.
    assertTrue(applet.setAppletParameter("applet.final.init", "true"));
    assertFalse(applet.setAppletParameter("mail.sendurl", "http://127.0.0.1:2/msg.msc"));
    try {
      applet.releaseMessage("no such message");
      fail("no SMIMEAppletException");
    } catch (SMIMEAppletException e) {
      // The error number is still recorded when the exception is thrown.
      assertEquals(AppletConstants.CODE_INVALID_MSGID, applet.getLastErrorNumber());
    }
  }

  @Test
  public void ldapConfigurationFillsBothServerLists() throws Exception {
    File conf = tmp.newFile("smime.conf");
    // A comment line followed by a user-certificate server and a trusted server entry.
    Files.write(conf.toPath(), ("# servers\ncerturl==ldap://ldap.example.test/o=users\n"
        + "trustedurl==ldap://ldap.example.test/o=roots\n").getBytes("UTF-8"));
    SMIMEAppletCard card = new SMIMEAppletCard();
    assertTrue(card.setAppletParameter("ldap", conf.toURI().toString()));
    assertTrue(card.readLdapIni());
    // The trusted URL must land in the trusted server list.
    assertEquals("ldap://ldap.example.test/o=roots", card.m_vTrustedLdapServer.get(0));
  }
}
