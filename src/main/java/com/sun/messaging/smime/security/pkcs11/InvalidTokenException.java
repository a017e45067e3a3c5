/*
 * CardException subtype; the no-argument form supplies a fixed default message, while the other
 * form passes the caller's message through unchanged.
 */
package com.sun.messaging.smime.security.pkcs11;

import com.sun.messaging.smime.security.cardapi.CardException;

public class InvalidTokenException extends CardException {

    public InvalidTokenException(String message) {
        super(message);
    }

    public InvalidTokenException() {
        this("Invalid Card");
    }

}
