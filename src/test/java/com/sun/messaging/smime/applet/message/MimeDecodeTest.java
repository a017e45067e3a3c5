/*
 * Checks how the message decoders read received mail from a raw byte stream. Header fields are
 * unfolded into plain strings, and a multipart body is split into parts read one after another
 * from the same message stream. Encoded part bodies are decoded, and unreadable input or failed
 * reads surface as IOException.
 */
package com.sun.messaging.smime.applet.message;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.SequenceInputStream;

import org.junit.Test;

/** Reading a received message: its header fields, its parts and their bodies. */
public class MimeDecodeTest {

  private static InputStream text(String s) throws Exception {
    // ISO-8859-1 maps each character to one byte, so the test text reaches the decoder unchanged.
    return new ByteArrayInputStream(s.getBytes("ISO-8859-1"));
  }

  @Test
  public void readsFieldsAsSent() throws Exception {
    MimeDecodeInputStream msg = new MimeDecodeInputStream(text(
        "From: alice@example.test\r\n"
        + "To: bob@example.test,\r\n\tcarol@example.test\r\n"
        + "Subject: Re: lunch; at noon (or {later})\r\n"
        + " today\r\n"
        + "\r\n"
        + "hi\r\n"));
    // Folded lines are joined. ;, parentheses and braces in the subject are kept as written.
    assertEquals("Re: lunch; at noon (or {later}) today", msg.getSubject());
    // The folded To field becomes one address list separated by ", ".
    assertEquals("bob@example.test, carol@example.test", msg.getToString());
  }

  @Test
  public void readsThePartsOfAMultipart() throws Exception {
    MimeDecodeInputStream msg = new MimeDecodeInputStream(text(
        "Content-Type: multipart/mixed; boundary=\"b1\"\r\n"
        + "\r\n"
        + "--b1\r\n"
        + "Content-Type: text/plain\r\n"
        + "\r\n"
        + "old\rmac\r\n"
        + "--b1\r\n"
        + "Content-Type: application/octet-stream\r\n"
        + "Content-Disposition: attachment; filename=\"a.txt\"\r\n"
        + "Content-Transfer-Encoding: base64\r\n"
        + "\r\n"
        + "aGVsbG8=\r\n"
        + "--b1--\r\n"));
    // Each new part stream continues from where the previous one stopped on msg, so the parts must
    // be read in order.
    MimePartDecodeInputStream part = new MimePartDecodeInputStream(msg, msg.getBoundary());
    // A bare CR inside the text is kept. The CRLF before the next delimiter also stays part of the
    // body.
    assertEquals("old\rmac\r\n", new String(part.readAllBytes(), "ISO-8859-1"));
    part = new MimePartDecodeInputStream(msg, msg.getBoundary());
    assertEquals("a.txt", part.getFilename());
    assertEquals("hello", new String(part.readAllBytes(), "ISO-8859-1"));
    part = new MimePartDecodeInputStream(msg, msg.getBoundary());
    // After the closing delimiter there is no further part, so the first read gives -1.
    assertEquals(-1, part.read());
  }

  @Test
  public void reportsWhatCannotBeRead() throws Exception {
    try {
      new MimeMultipartDecodeInputStream(text("Content-Type: text/xml\r\n\r\n<a/>\r\n"));
      fail("not a multipart");
    } catch (IOException e) {
      assertEquals("Boundary is null!", e.getMessage());
    }
    // Headers are cut short, then the next read throws, like a dropped connection.
    InputStream broken = new SequenceInputStream(text("Content-Type: text/pl"), new InputStream() {
      public int read() throws IOException {
        throw new IOException("connection reset");
      }
    });
    try {
      new MimePartDecodeInputStream(broken, "b1");
      fail("read error dropped");
    } catch (IOException e) {
      assertEquals("connection reset", e.getMessage());
    }
  }
}
