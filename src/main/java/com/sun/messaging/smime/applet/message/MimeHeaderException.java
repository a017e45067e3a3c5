/*
 * Checked exception for MIME header problems, with an optional detail message.
 */
package com.sun.messaging.smime.applet.message;

public class MimeHeaderException extends Exception
{
  public MimeHeaderException()
  {
  }

  public MimeHeaderException(String message)
  {
    super(message);
  }
}
