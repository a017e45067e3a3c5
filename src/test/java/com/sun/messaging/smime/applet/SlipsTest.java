package com.sun.messaging.smime.applet;

import static org.junit.Assert.*;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.nio.file.Files;
import java.util.Enumeration;
import java.util.Properties;

import javax.activation.DataHandler;
import javax.mail.Part;
import javax.mail.Session;
import javax.mail.internet.InternetAddress;
import javax.mail.internet.MimeBodyPart;
import javax.mail.internet.MimeMessage;
import javax.mail.internet.MimeMultipart;
import javax.mail.util.ByteArrayDataSource;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/** The compose, read and attachment slips of issue 9, through the page's calls. */
public class SlipsTest extends AppletTestBase {
  @Rule public TemporaryFolder tmp = new TemporaryFolder();
  private byte[] data = new byte[5003];

  private void start() throws Exception {
    new java.util.Random(9).nextBytes(data);
    startApplet(new String[] {"color=#ffffff", "logging=true", "mail.sendmethod=http",
        "mail.sendurl=http://127.0.0.1:1/msg.msc"});
  }

  /** Reads a message with n attachments (each the bytes of data) as the page does. */
  private String read(int n) throws Exception {
    MimeMultipart mp = new MimeMultipart();
    MimeBodyPart body = new MimeBodyPart();
    body.setText("see attached");
    mp.addBodyPart(body);
    for (int i = 0; i < n; i++) {
      MimeBodyPart p = new MimeBodyPart();
      p.setDataHandler(new DataHandler(new ByteArrayDataSource(data, "application/octet-stream")));
      p.setFileName("f" + i + ".bin");
      p.setDisposition(Part.ATTACHMENT);
      mp.addBodyPart(p);
    }
    MimeMessage m = new MimeMessage(Session.getInstance(new Properties()));
    m.setFrom(new InternetAddress("alice@example.com"));
    m.setSubject("attached");
    m.setContent(mp);
    File f = tmp.newFile("m.eml");
    OutputStream out = new FileOutputStream(f);
    m.writeTo(out);
    out.close();
    String id = applet.setMessageData(f.toURI().toURL().toString());
    assertEquals(applet.getLastErrorMsgText(), 0, applet.getLastErrorNumber());
    return id;
  }

  @Test
  public void digestAlgAndRemoveRecipientList() throws Exception {
    start();
    String id = applet.initMessage();
    assertTrue(applet.setDigestAlg(id, "SHA1"));
    applet.addRecipientList(id, "a@b.example;c@d.example", 1);
    applet.removeRecipientList(id, "a@b.example");
    assertEquals("c@d.example", applet.getTo(id));
  }

  @Test
  public void getAttachmentsGivesWhatGetAttachmentSizeTakes() throws Exception {
    start();
    String id = read(1);
    Enumeration e = applet.getAttachments(id);
    assertEquals(data.length, applet.getAttachmentSize(id, e.nextElement().toString()));
  }

  @Test
  public void savedAttachmentIsTheOneSent() throws Exception {
    start();
    String id = read(1);
    File saved = new File(tmp.getRoot(), "saved.bin");
    applet.saveAttachment(id, applet.getAttachmentHashCode(id, 0), saved.getPath());
    assertArrayEquals(data, Files.readAllBytes(saved.toPath()));
  }

  @Test
  public void unknownHashGivesSaveError() throws Exception {
    start();
    String id = read(1);
    assertFalse(applet.saveAttachment(id, applet.getAttachmentHashCode(id, 0) + 1));
    assertEquals(AppletConstants.CODE_ATTACH_SAVE_ERROR, applet.getLastErrorNumber());
  }

  /** Each stored attachment draws a fresh random counter; about one in 256 used to fail. */
  @Test
  public void manyAttachmentsAreAllStored() throws Exception {
    start();
    data = new byte[3];
    String id = read(2000);
    assertEquals(2000, applet.getAttachmentCount(id));
  }
}
