package com.sun.messaging.smime.security.cardapi;

/**
 * Thrown by card readers and tokens when a card operation fails.
 */
public class CardException extends Exception
{
  public CardException (String sMsg)
  {
    super (sMsg);
  }
  public CardException (String sMsg, Throwable thrown)
  {
    // Keeps the underlying cause, for example a CertificateException from decoding.
    super (sMsg, thrown);
  }
}
