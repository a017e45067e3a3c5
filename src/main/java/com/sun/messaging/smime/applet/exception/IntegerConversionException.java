/*
 * CertiaException subtype for integer conversion errors, built from a message.
 */
package com.sun.messaging.smime.applet.exception;

public class IntegerConversionException extends CertiaException
{
  public IntegerConversionException (String szMessage)
  {
    super (szMessage);
  }
}
