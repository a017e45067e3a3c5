package com.sun.messaging.smime.applet.message;

import static org.junit.Assert.assertTrue;

import java.io.File;

import org.junit.Test;

public class TempFileTest {
  /** The name handed out is already taken on disk, so no other process can take it first. */
  @Test
  public void createdTempFileIsThere() throws Exception {
    File f = TempFile.createTempFile();
    try {
      assertTrue(f.exists());
    } finally {
      // Deleted in finally, so a failed assertion leaves no file behind.
      f.delete();
    }
  }
}
