/*
 * CertiaException subtype that is also the parent of StringConversionException.
 */
package com.sun.messaging.smime.applet.exception;

public class PackageException extends CertiaException
{
  public PackageException (String szMessage)
  {
    super (szMessage);
  }
}
