package com.sun.messaging.smime.security.pkcs11.wrapper;

/**
 * A PKCS#11 function returned an error; the message names the return value (CKR_...).
 */
public class PKCS11Exception extends Exception {

    private final long errorCode;

    PKCS11Exception(sun.security.pkcs11.wrapper.PKCS11Exception e) {
        // Keeps the JDK exception as cause and copies its error code for getErrorCode.
        super(e.getMessage(), e);
        errorCode = e.getErrorCode();
    }

    public long getErrorCode() {
        return errorCode;
    }

}
