/*
 * Base checked exception for the applet, with an optional message and an optional cause.
 */
package com.sun.messaging.smime.applet.exception;

public class CertiaException extends Exception
{
  public CertiaException ()
  {
    super ();
  }
  public CertiaException (String szMessage)
  {
    super (szMessage);
  }
  public CertiaException (String sMsg, Throwable thrown)
  {
      super(sMsg, thrown);
  }
}
