package com.sun.messaging.smime.security.pkcs11;

/**
 * Interface for receiving notification of a token insertion/removal.
 *
 */
public interface P11EventListener {

    /**
     * The card reader's listener treats removal and insertion alike.
     */
    void tokenRemoved();

    void tokenInserted();
}
