/*
 * Round-trips data through the base64 encoder and decoder streams. For each length, the encoder's
 * output must match its predicted length and Base64.encode, its line layout must follow
 * 76-character lines, and the decoder must give back the input.
 */
package com.sun.messaging.smime.applet.util;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;

import org.junit.Test;

/** The base64 streams of the MIME encoder and decoders. */
public class Base64StreamTest {

  private static byte[] readAll(InputStream in) throws Exception {
    ByteArrayOutputStream out = new ByteArrayOutputStream();
    // The small 50-byte buffer forces several reads for the longer inputs.
    byte[] buf = new byte[50];
    int n;
    while ((n = in.read(buf, 0, buf.length)) != -1) {
      out.write(buf, 0, n);
    }
    return out.toByteArray();
  }

  @Test
  public void linesOf76AndOutputLengthAroundOneLine() throws Exception {
    // 57 bytes encode to exactly one 76-character line. The lengths test empty input and one byte,
    // one short of, at, and one past a full line, two full lines, and several lines.
    int[] lengths = {0, 1, 56, 57, 58, 114, 200};
    for (int i = 0; i < lengths.length; i++) {
      byte[] data = new byte[lengths[i]];
      for (int j = 0; j < data.length; j++) {
        // Fills the data with varied byte values.
        data[j] = (byte) (j * 37);
      }
      BASE64EncodeInputStream enc = new BASE64EncodeInputStream(new ByteArrayInputStream(data));
      String text = new String(readAll(enc), "US-ASCII");
      assertEquals("length " + lengths[i], text.length(), enc.getOutputLength(data.length, 76));
      String[] lines = text.split("\r\n", -1);
      for (int j = 0; j < lines.length - 1; j++) {
        assertEquals(76, lines[j].length());
      }
      // Every line but the last is full. The last must be shorter, so a full final line must be
      // followed by a line break, leaving an empty piece.
      assertTrue(lines[lines.length - 1].length() < 76);
      assertEquals(Base64.encode(data), text.replace("\r\n", ""));
      byte[] back = readAll(new BASE64DecodeInputStream(new ByteArrayInputStream(text.getBytes("US-ASCII"))));
      assertArrayEquals(data, back);
    }
  }
}
