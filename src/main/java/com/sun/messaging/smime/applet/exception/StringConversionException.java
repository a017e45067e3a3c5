/*
 * PackageException subtype, so a catch for PackageException or CertiaException also catches it.
 */
package com.sun.messaging.smime.applet.exception;

public class StringConversionException extends PackageException
{
  public StringConversionException (String szMessage)
  {
    super (szMessage);
  }
}
