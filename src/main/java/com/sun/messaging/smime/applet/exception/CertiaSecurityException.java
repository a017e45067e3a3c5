/*
 * CertiaException subtype for security errors; it takes only a message.
 */
package com.sun.messaging.smime.applet.exception;

public class CertiaSecurityException extends CertiaException
{
  public CertiaSecurityException (String szMessage)
  {
    super (szMessage);
  }
}
