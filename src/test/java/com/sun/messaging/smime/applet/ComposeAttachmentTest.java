/*
 * Covers attachments when composing and reading back, the release of read messages, and the
 * example message SmimeMessage.main writes, all against a webmail server with no key material.
 * Class setup creates a fresh temporary directory and a server for session sid1, storing them in
 * the statics dir, server and url of WebmailTest that the imported write, read and last helpers
 * use. Each test writes its input files before starting the applet, and messages are read back by
 * URL from the server or from dir.
 */
package com.sun.messaging.smime.applet;

import static com.sun.messaging.smime.applet.WebmailTest.*;
import static org.junit.Assert.*;

import com.sun.messaging.smime.applet.message.SmimeMessage;

import java.io.File;
import java.nio.file.Files;
import java.util.Base64;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import stubs.WebmailServer;

/** Attachments on compose, releaseMessage and SmimeMessage.main (webmail stand-in, no PKI). */
public class ComposeAttachmentTest extends AppletTestBase {
  @BeforeClass
  public static void startWebmail() throws Exception {
    // These assign WebmailTest's shared statics, so every imported helper reads and writes in this
    // class's directory.
    dir = Files.createTempDirectory("attach").toFile();
    // Port 0 lets the system choose a free port; getURL then reports the real address.
    server = new WebmailServer(0, dir, "sid1");
    url = server.getURL();
  }

  @AfterClass
  public static void stopWebmail() throws Exception {
    WebmailTest.stopServer();
  }

  private void start() throws Exception {
    startApplet(new String[] {"color=#ffffff", "wmap.sid=sid1", "mail.sendmethod=http",
        "mail.sendurl=" + url + "/msg.msc"});
  }

  /**
   * Writes the text through WebmailTest.write and returns the full path that the attachment calls
   * take.
   */
  private static String file(String name, String text) throws Exception {
    write(name, text);
    return new File(dir, name).getPath();
  }

  @Test
  public void composesAttachmentsAndSendsThem() throws Exception {
    String a = file("a.txt", "first"), b = file("b.bin", "second file"), c = file("c.txt", "3");
    start();
    String id = applet.initMessage();
    applet.setFrom(id, "alice@example.test");
    applet.addRecipientList(id, "bob@example.test", 1);
    applet.setSubject(id, "Files");
    applet.setMessageBodyText(id, "see files");
    applet.setMessageBodyTextType(id, "text/plain");
    // setAttachments takes several paths joined by File.pathSeparator, giving a and b as
    // attachments 0 and 1.
    applet.setAttachments(id, a + File.pathSeparator + b);
    int hc = applet.addAttachmentN(id, c);
    // The hash addAttachmentN returns must match the third attachment, at index 2.
    assertEquals(hc, applet.getAttachmentHashCode(id, 2));
    applet.addAttachment(id, a);
    // Adding a second time is refused with CODE_FILE_ALREADY_ATTACHED, and the count stays 3.
    assertEquals(AppletConstants.CODE_FILE_ALREADY_ATTACHED, applet.getLastErrorNumber());
    assertEquals(3, applet.getAttachmentCount(id));
    // "second file" is 11 bytes, whether asked through the attachment or through the file itself.
    assertEquals(11, applet.getAttachmentSize(id, b));
    assertEquals(11, applet.getFileSize(b));
    assertEquals(c, applet.getAttachmentURI(id, hc));
    // Removing by index 0 drops a and removing by hash drops c, so only b.bin is left; the list
    // holds file names, not paths.
    applet.removeAttachment(id, 0);
    applet.removeAttachmentN(id, hc);
    assertEquals("b.bin", applet.getAttachmentList(id));
    applet.addAttachment(id, c);
    assertEquals(0, applet.send(id));

    String rd = applet.setMessageData(url + "/" + last("bob@example.test"));
    assertEquals("b.bin" + File.pathSeparator + "c.txt", applet.getAttachmentList(rd));
    // The type read back carries the file name as a parameter; c.txt comes back as text/plain.
    assertEquals("text/plain; name=\"c.txt\"", applet.getAttachmentType(rd, "c.txt"));
    // In the read copy b.bin is attachment 0, so the saved file must hold "second file".
    applet.saveAttachment(rd, applet.getAttachmentHashCode(rd, 0), dir + "/saved");
    assertEquals("second file", read("saved"));
  }

  @Test
  public void releasedMessageIsGoneWithItsTempFiles() throws Exception {
    // A raw multipart message with CRLF lines: a text body and one attachment, r.txt.
    write("in/1.eml", "Subject: R\r\nMIME-Version: 1.0\r\nContent-Type: multipart/mixed; boundary=b"
        + "\r\n\r\n--b\r\nContent-Type: text/plain\r\n\r\nbody\r\n--b\r\nContent-Type: text/plain"
        + "\r\nContent-Disposition: attachment; filename=r.txt\r\n\r\nr\r\n--b--\r\n");
    start();
    String rd = applet.setMessageData(url + "/in/1.eml");
    // For a read message the attachment URI is a local file path, which must exist before release.
    File tmp = new File(applet.getAttachmentURI(rd, applet.getAttachmentHashCode(rd, 0)));
    assertTrue(tmp.exists());
    assertTrue(applet.releaseMessage(rd));
    // Release must delete the attachment's whole parent directory, not just the file.
    assertFalse(tmp.getParentFile().exists());
    // The released id is no longer known: getSubject gives an empty string and sets
    // CODE_INVALID_MSGID.
    assertEquals("", applet.getSubject(rd));
    assertEquals(AppletConstants.CODE_INVALID_MSGID, applet.getLastErrorNumber());
  }

  @Test
  public void releasingAMessageKeepsTheFilesOfAnother() throws Exception {
    String mail = "MIME-Version: 1.0\r\nContent-Type: multipart/mixed; boundary=b\r\n\r\n--b\r\n"
        + "Content-Type: text/plain\r\n\r\nbody\r\n--b\r\nContent-Type: text/plain\r\n"
        + "Content-Disposition: attachment; filename=k.txt\r\n\r\nkept\r\n--b--\r\n";
    // Both messages share the same body and attachment and differ only in their Message-ID
    // headers.
    write("ids/1.eml", "Message-ID: <kept@example.test>\r\n" + mail);
    write("ids/2.eml", "Message-ID: <.>\r\n" + mail);
    start();
    String kept = applet.setMessageData(url + "/ids/1.eml");
    // Releasing the second message must leave the first one's attachment file in place for the
    // save below.
    assertTrue(applet.releaseMessage(applet.setMessageData(url + "/ids/2.eml")));
    applet.saveAttachment(kept, applet.getAttachmentHashCode(kept, 0), dir + "/kept");
    assertEquals("kept", read("kept"));
  }

  @Test
  public void smimeMessageMainWritesExampleMessage() throws Exception {
    // SmimeMessage.main reads its attachment from this relative path, so the file is written under
    // main, which becomes the working directory.
    write("main/C:/Documents and Settings/user/My Documents/My Pictures/face2.gif", "GIF89a face");
    // Runs main in a separate JVM with the same class path and main as working directory,
    // inheriting its output.
    Process p = new ProcessBuilder(System.getProperty("java.home") + "/bin/java", "-cp",
        System.getProperty("java.class.path"), SmimeMessage.class.getName())
        .directory(new File(dir, "main")).inheritIO().start();
    assertEquals(0, p.waitFor());
    String m = read("main/example.message");
    // The written message must hold the test subject, the attachment's file name and the base64 of
    // its bytes.
    assertTrue(m, m.contains("Subject: This is a test") && m.contains("filename=\"face2.gif\"")
        && m.contains(Base64.getEncoder().encodeToString("GIF89a face".getBytes())));
  }
}
