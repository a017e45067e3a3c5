package com.sun.messaging.smime.security.pkcs11;

/**
 * Helpers for printing token data.
 */
final class P11Util {

    private static final char[] hex = "0123456789abcdef".toCharArray();

    private P11Util() {
    }

    /**
     * The bytes as lower case hex digits, "null" for null.
     */
    static String toString(byte[] b) {
        if (b == null) {
            return "null";
        }
        StringBuffer sb = new StringBuffer(b.length * 2);
        for (int i = 0; i < b.length; i++) {
            // The & 0xf after the shift drops the sign bits that >> copies into negative bytes.
            // For example, 0xAB is -85, -85 >> 4 is -6, and -6 & 0xf is 10, giving 'a'.
            sb.append(hex[(b[i] >> 4) & 0xf]);
            sb.append(hex[b[i] & 0xf]);
        }
        return sb.toString();
    }

}
