/*
 * CertiaException subtype for numbers outside their range, built from a message.
 */
package com.sun.messaging.smime.applet.exception;

public class NumberOutOfBoundsException extends CertiaException
{
  public NumberOutOfBoundsException (String szMessage)
  {
    super (szMessage);
  }
}
