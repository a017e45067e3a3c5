/*
 * Exception that carries a readable SSL failure message, either given directly or looked up from a
 * fixed table by an integer code.
 */
package com.sun.messaging.smime.security.ssl;

public class AppletSSLException extends Exception {

    public static final int UNKNOWN = 0;
    public static final int CTX_NO_TRUSTED_ROOT_CERT = 1;
    public static final int CTX_NoSuchAlgorithm_EXP = 2;
    public static final int CTX_KeyManagement_EXP = 3;

    /**
     * Indexed by the code constants above, so each constant must equal its position here; a code
     * outside 0..3 makes the int constructors throw ArrayIndexOutOfBoundsException.
     */
    private static final String[] messages = {
            "Unknown SSL Error",
            "No trusted root CA certificate for SSL Context",
            "Cannot create SSL context, no such algorithm error",
            "Cannot create SSL context, key management error"
    };

    public AppletSSLException(String message) {
        super(message);
    }

    public AppletSSLException(int errorCode) {
        super(messages[errorCode]);
    }

    public AppletSSLException(String message, Exception cause) {
        super(message, cause);
    }

    public AppletSSLException(int errorCode, Exception cause) {
        super(messages[errorCode], cause);
    }

}
