package com.sun.messaging.smime.applet.message;

import java.util.UUID;

/**
 * A random unique id, used for message ids and MIME boundaries. It holds no '_', since received
 * attachments are named "msgid_name" and split at the first '_'.
 */
public class RandomGUID {
  /**
   * UUID text has only hex digits and hyphens, so it never contains '_'.
   */
  private final String guid = UUID.randomUUID().toString().toUpperCase();

  public String toString() {
    return guid;
  }
}
