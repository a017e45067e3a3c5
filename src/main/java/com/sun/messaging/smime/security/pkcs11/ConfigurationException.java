/*
 * Checked IOException carrying a message, with an optional cause attached through initCause once
 * the message-only superclass constructor has run.
 */
package com.sun.messaging.smime.security.pkcs11;

import java.io.IOException;

public class ConfigurationException extends IOException {

    public ConfigurationException(String msg) {
        super(msg);
    }

    public ConfigurationException(String msg, Throwable cause) {
        super(msg);
        initCause(cause);
    }

}
