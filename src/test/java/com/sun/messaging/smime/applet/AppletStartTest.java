package com.sun.messaging.smime.applet;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** The start and stop in the page, and composing a message's fields. */
public class AppletStartTest extends AppletTestBase {

  @Test
  public void startsComposesAndStops() throws Exception {
    startApplet(new String[] {"color=#ffffff", "logging=false", "mail.sendmethod=http"});
    String id = applet.initMessage();
    assertNotNull(id);
    applet.setSubject(id, "Hello");
    assertEquals("Hello", applet.getSubject(id));
    applet.setFrom(id, "alice@example.test");
    assertEquals("alice@example.test", applet.getFrom(id));
    assertEquals("not an address", applet.addRecipientList(id, "a@b.example;not an address", 1));
    assertTrue(applet.getLastErrorNumber() != 0);
    assertEquals("a@b.example", applet.getTo(id));

    assertFalse(applet.validateAppletParameters());
    assertTrue(applet.getLastErrorMsgText().indexOf("PARAM_SENDURL") >= 0);

    applet.stop();
    applet.destroy();
    String calls = pageCalls();
    assertTrue(calls, calls.indexOf("JS> applet_init()") >= 0);
    assertTrue(calls, calls.indexOf("JS> applet_start()") >= 0);
    assertTrue(calls, calls.indexOf("JS> applet_stop()") < calls.indexOf("JS> applet_destroy()"));
  }
}
