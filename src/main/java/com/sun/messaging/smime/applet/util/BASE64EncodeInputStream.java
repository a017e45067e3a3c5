package com.sun.messaging.smime.applet.util;

import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * Reads raw bytes from the underlying stream and yields their base64 text, in lines of 76
 * characters each ended by CRLF; a last shorter line has no line break.
 */
public class BASE64EncodeInputStream extends FilterInputStream {
  private static final byte[] ALPHABET =
      "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789+/".getBytes();
  private static final int LINE_LENGTH = 76;

  /**
   * Four characters plus one CRLF. Since 76 is a multiple of 4, a group never needs more than one
   * line break.
   */
  private final byte[] out = new byte[6];
  private int outPos = 0;
  private int outLen = 0;
  private int lineChars = 0;
  private boolean eof = false;

  public BASE64EncodeInputStream(InputStream in) {
    super(in);
  }

  /**
   * Number of bytes this stream yields for an input of the given length.
   */
  public long getOutputLength(long inputLength, int lineLength) {
    // Matches this stream only when lineLength is LINE_LENGTH. Every full line, the last one
    // included, gets CRLF. For example, 57 bytes give 76 characters plus 2 = 78, and 100 bytes
    // give 136 + 2 = 138.
    long chars = ((inputLength + 2) / 3) * 4;
    return chars + 2 * (chars / lineLength);
  }

  public int read() throws IOException {
    // A successful fill always yields at least four bytes, so one call is enough.
    if (outPos == outLen && !fill()) {
      return -1;
    }
    return out[outPos++] & 0xff;
  }

  public int read(byte[] b, int off, int len) throws IOException {
    if (len == 0) {
      return 0;
    }
    int n = 0;
    while (n < len) {
      int c = read();
      if (c == -1) {
        break;
      }
      b[off + n++] = (byte) c;
    }
    return n == 0 ? -1 : n;
  }

  private boolean fill() throws IOException {
    if (eof) {
      return false;
    }
    int[] group = new int[3];
    int n = 0;
    while (n < 3) {
      int c = in.read();
      if (c == -1) {
        // The eof flag makes the next fill return false without reading the underlying stream
        // again.
        eof = true;
        break;
      }
      group[n++] = c;
    }
    if (n == 0) {
      return false;
    }
    outPos = 0;
    outLen = 0;
    int bits = (group[0] << 16) | (group[1] << 8) | group[2];
    for (int i = 0; i < 4; i++) {
      // n input bytes fill n + 1 characters. Missing group bytes stay 0, so n = 1 gives two
      // characters and "==".
      out[outLen++] = i <= n ? ALPHABET[(bits >> (18 - 6 * i)) & 0x3f] : (byte) '=';
      if (++lineChars == LINE_LENGTH) {
        lineChars = 0;
        out[outLen++] = '\r';
        out[outLen++] = '\n';
      }
    }
    return true;
  }
}
