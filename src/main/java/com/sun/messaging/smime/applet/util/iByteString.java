package com.sun.messaging.smime.applet.util;

/**
 * Base64 conversion of byte strings, done by Bouncy Castle's encoder.
 */
public class iByteString {

  public static String encodeToBase64(byte[] data) throws Exception {
    // The encoder emits only ASCII characters, so decoding its output as US-ASCII loses nothing.
    return new String(org.bouncycastle.util.encoders.Base64.encode(data), "US-ASCII");
  }

  public static byte[] decodeBase64(String data) throws Exception {
    return org.bouncycastle.util.encoders.Base64.decode(data);
  }
}
