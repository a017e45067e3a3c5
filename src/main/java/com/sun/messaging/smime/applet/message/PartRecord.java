package com.sun.messaging.smime.applet.message;

import java.io.File;

/**
 * Content type of a message part and the File that keeps its data.
 */
class PartRecord {
  /**
   * Fields are public and mutable. Either may be null because the constructor does not check them.
   */
  public String type = null;
  public File     file = null;

  /**
   * PartRecord constructor
   * @param type The type of the current part
   * @param file The file with the content of the part
   */
  public PartRecord(String type, File file) {
    this.type = type;
    this.file = file;
  }
}
