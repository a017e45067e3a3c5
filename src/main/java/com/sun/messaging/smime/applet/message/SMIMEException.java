package com.sun.messaging.smime.applet.message;

/**
 * An exception class that extends the standard <code>Exception</code> exception.
 * <br/>Appropriate for the classes of the current package
 */
public class SMIMEException extends Exception {

    /**
     * Exception() constructor
     */
    public SMIMEException() {
    }

    /**
     * Exception constructor
     * @param strMessage The error message
     */
    public SMIMEException(String strMessage) {
        super(strMessage);
    }

    /**
     * Exception constructor
     * @param t The Throwable exception
     */
    public SMIMEException(Throwable t) {
        // Only the message text is kept and the cause is not chained. A Throwable with no message
        // gives a null message, and a null argument throws NullPointerException.
        super(t.getMessage());
    }
}
