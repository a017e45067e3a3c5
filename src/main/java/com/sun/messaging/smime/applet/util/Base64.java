/*
 * Wraps iByteString's Base64 conversion so that callers get null, after a printed stack trace,
 * instead of an exception.
 */
package com.sun.messaging.smime.applet.util;

public class Base64 {

  public static String encode(byte[] data) {
    try {
      return iByteString.encodeToBase64(data);
    } catch (Exception ex) {
      ex.printStackTrace();
    }
    return (null);
  }

  public static byte[] decode(String data) {
    try {
      return iByteString.decodeBase64(data);
    } catch (Exception ex) {
      ex.printStackTrace();
    }
    return (null);
  }
}
