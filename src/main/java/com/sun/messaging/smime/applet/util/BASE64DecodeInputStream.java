package com.sun.messaging.smime.applet.util;

import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * Reads base64 text from the underlying stream and yields the decoded bytes. Line breaks and
 * other characters outside the base64 alphabet are skipped; padding ends a group.
 */
public class BASE64DecodeInputStream extends FilterInputStream {
  private final byte[] out = new byte[3];
  private int outPos = 0;
  private int outLen = 0;

  public BASE64DecodeInputStream(InputStream in) {
    super(in);
  }

  public int read() throws IOException {
    // When fill returns true it always sets outLen to at least 1, so this loop runs at most once
    // per call.
    while (outPos == outLen) {
      if (!fill()) {
        return -1;
      }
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
    // -1 is returned only when not a single byte could be read, as InputStream.read requires.
    return n == 0 ? -1 : n;
  }

  private static int value(int c) {
    if (c >= 'A' && c <= 'Z') return c - 'A';
    if (c >= 'a' && c <= 'z') return c - 'a' + 26;
    if (c >= '0' && c <= '9') return c - '0' + 52;
    if (c == '+') return 62;
    if (c == '/') return 63;
    return -1;
  }

  // Decodes the next group of four characters; false at the end of the input.
  private boolean fill() throws IOException {
    int bits = 0;
    int n = 0;
    int c;
    while (n < 4 && (c = in.read()) != -1) {
      // With two padding characters, the second '=' makes the next fill read no character and
      // return false, which ends the stream.
      if (c == '=') {
        break;
      }
      int v = value(c);
      if (v >= 0) {
        bits = (bits << 6) | v;
        n++;
      }
    }
    // One leftover character carries only 6 bits and makes no whole byte, so it is dropped and the
    // stream ends.
    if (n < 2) {
      return false;
    }
    // Left-aligns the bits in 24. For "TQ", n is 2: the 12 bits move left by 12, and one byte (n -
    // 1) is produced.
    bits <<= 6 * (4 - n);
    outPos = 0;
    outLen = n - 1;
    for (int i = 0; i < outLen; i++) {
      out[i] = (byte) (bits >> (16 - 8 * i));
    }
    return true;
  }
}
