package com.sun.messaging.smime.security.pkcs11.wrapper;

/**
 * The PKCS#11 constants: those of the JDK's wrapper, and the return values it keeps to itself.
 */
public interface PKCS11Constants extends sun.security.pkcs11.wrapper.PKCS11Constants {

    /**
     * Token.login compares error codes with this to accept an existing login.
     */
    public static final long CKR_USER_ALREADY_LOGGED_IN = 0x00000100L;

}
