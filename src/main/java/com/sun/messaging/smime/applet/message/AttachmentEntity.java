package com.sun.messaging.smime.applet.message;

/**
 * Details of an attachment added to a message: its key (the file's hash code), file name and size.
 */
public class AttachmentEntity {
  /**
   * Stays 0 until setKey is called; nothing here checks that keys are distinct.
   */
  private int key = 0;
  private String fileName = null;
  private long size = 0;

  public int getKey() {
    return key;
  }

  public void setKey(int key) {
    this.key = key;
  }

  public void setFileName(String fileName) {
    this.fileName = fileName;
  }

  public void setSize(long size) {
    this.size = size;
  }
}
