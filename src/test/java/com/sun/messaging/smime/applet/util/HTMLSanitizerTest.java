/*
 * Checks what the HTML sanitizer keeps from received HTML bodies. Sanitizing is turned on once
 * through a static setting before the tests, and the expected strings show the sanitizer's own
 * output form, such as " />" on empty elements.
 */
package com.sun.messaging.smime.applet.util;

import static org.junit.Assert.assertEquals;

import org.junit.BeforeClass;
import org.junit.Test;

/** Received HTML bodies as the sanitizer is configured. */
public class HTMLSanitizerTest {
  private final HTMLSanitizer sanitizer = new HTMLSanitizer();

  @BeforeClass
  public static void enable() {
    // setEnabled is static, so this setting stays on for the whole class.
    HTMLSanitizer.setEnabled(true);
  }

  @Test
  public void dataUrlsStayOnImagesOnly() {
    // The iframe loses its data src. The link loses its element and keeps only its text, while the
    // image keeps its data URL.
    assertEquals("<iframe></iframe>x<img src=\"data:image/png;base64,AA\" />",
        sanitizer.sanitize("<iframe src=\"data:text/html,hi\"></iframe><a href=\"data:text/html,hi\">x</a>"
            + "<img src=\"data:image/png;base64,AA\">"));
  }

  @Test
  public void formsAndBaseAreDropped() {
    // base and form are removed, but the form's input stays without its formaction attribute.
    assertEquals("<a href=\"x.html\">l</a><input name=\"p\" />",
        sanitizer.sanitize("<base href=\"http://www.example.test/\"><a href=\"x.html\">l</a>"
            + "<form action=\"http://www.example.test/\"><input name=\"p\" formaction=\"http://www.example.test/\"></form>"));
  }
}
