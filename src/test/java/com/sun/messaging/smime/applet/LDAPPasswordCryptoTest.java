/*
 * Runs LDAPPasswordCrypto.main with -encrypt while standard output is captured, then checks the
 * success banner on the first line and that the second line decrypts back to the input.
 */
package com.sun.messaging.smime.applet;

import static org.junit.Assert.assertEquals;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;

import org.junit.Test;

/** The command line tool that encrypts the smime.conf password. */
public class LDAPPasswordCryptoTest {

  @Test
  public void encryptedTextDecryptsBack() throws Exception {
    PrintStream old = System.out;
    ByteArrayOutputStream out = new ByteArrayOutputStream();
    // Autoflush pushes each printed line into the buffer; the old stream is restored in finally
    // even if main throws.
    System.setOut(new PrintStream(out, true));
    try {
      LDAPPasswordCrypto.main(new String[] {"-encrypt", "secret"});
    } finally {
      System.setOut(old);
    }
    // The split accepts both CRLF and LF line ends.
    String[] lines = out.toString().trim().split("\\r?\\n");
    assertEquals("*************Success************", lines[0]);
    assertEquals("secret", new LDAPPasswordCrypto().decrypt(lines[1]));
  }
}
