/*
 * Drives the applet through the calls a page makes to compose, send and read back messages, and to
 * load mail with attachments, then count, size and save them. Class setup starts the webmail
 * server and merges alice's and erin's PKCS#12 entries into one key store, two.p12, so the token
 * offers two signing certificates. Each test first calls start(), which points the applet at that
 * store and at the server's send and certificate URLs. compose and sendAndRead round-trip a
 * message through the server, while read writes a MIME file with attachments to a temporary folder
 * and loads it by file URL. The dialog test polls the open windows from the test thread to answer
 * the file chooser and the error box.
 */
package com.sun.messaging.smime.applet;

import static com.sun.messaging.smime.applet.WebmailTest.dir;
import static com.sun.messaging.smime.applet.WebmailTest.last;
import static com.sun.messaging.smime.applet.WebmailTest.url;

import static org.junit.Assert.*;

import java.awt.Component;
import java.awt.EventQueue;
import java.awt.Window;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.nio.file.Files;
import java.security.KeyStore;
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
import javax.swing.JDialog;
import javax.swing.JFileChooser;
import javax.swing.JOptionPane;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/** Compose, read and attachment cases, through the page's calls. */
public class ComposeAndReadTest extends AppletTestBase {
  /**
   * A fresh folder for each test method, deleted afterwards; read() writes m.eml into it and saved
   * attachments land there.
   */
  @Rule public TemporaryFolder tmp = new TemporaryFolder();
  /**
   * Payload of every attachment read() builds. start() refills it from a seeded Random, so each
   * run attaches the same 5003 bytes.
   */
  private byte[] data = new byte[5003];

  /** The test PKI on the webmail stand-in, and a key store with alice's and erin's keys. */
  @BeforeClass
  public static void pki() throws Exception {
    WebmailTest.startServer();
    // The single password "secret" opens both per-user stores, protects the copied entries and
    // protects the merged store.
    KeyStore.PasswordProtection pw = new KeyStore.PasswordProtection("secret".toCharArray());
    KeyStore two = KeyStore.getInstance("PKCS12");
    // load(null, null) initialises an empty store; without it the setEntry calls below would throw
    // because the store is not loaded.
    two.load(null, null);
    for (String user : new String[] {"alice", "erin"}) {
      KeyStore ks = KeyStore.getInstance("PKCS12");
      ks.load(new FileInputStream(new File(dir, user + ".p12")), pw.getPassword());
      // Each entry is copied under the user's name as alias, the same alias it is read from in the
      // source store.
      two.setEntry(user, ks.getEntry(user, pw), pw);
    }
    // two.p12 is written into the server directory, where start() takes its path as tokenPath.
    two.store(new FileOutputStream(new File(dir, "two.p12")), pw.getPassword());
  }

  @AfterClass
  public static void stopServer() throws Exception {
    WebmailTest.stopServer();
  }

  private void start() throws Exception {
    // Seed 9 makes the bytes the same on every run, so a failing comparison can be reproduced.
    new java.util.Random(9).nextBytes(data);
    pin = "secret";
    tokenPath = new File(dir, "two.p12").getPath();
    // Sends go over HTTP to the server's msg.msc with session sid1, and TestCardAdmin is named as
    // the card admin class.
    startApplet(new String[] {"color=#ffffff", "logging=true", "wmap.sid=sid1",
        "mail.sendmethod=http", "mail.sendurl=" + url + "/msg.msc",
        "card.admin=" + TestCardAdmin.class.getName()});
    // The certificate request URL is set on the running applet rather than passed among the start
    // parameters.
    applet.setAppletParameter("cert.request.url", url + "/cert.msc");
  }

  /**
   * Builds a message from alice to one address with subject "slips" and an HTML body; type goes to
   * setMessageType unchanged and the new message id is returned.
   */
  private String compose(int type, String to, String body) throws Exception {
    String id = applet.initMessage();
    applet.setFrom(id, "alice@example.test");
    // Kind 1 puts the addresses in To, as getTo confirms in digestAlgAndRemoveRecipientList.
    applet.addRecipientList(id, to, 1);
    applet.setSubject(id, "slips");
    applet.setMessageBodyText(id, body);
    applet.setMessageBodyTextType(id, "text/html");
    applet.setMessageType(id, type);
    return id;
  }

  /** Sends the message, then reads the newest one of the box back. */
  private String sendAndRead(String id, String box) throws Exception {
    // send returns 0 on success; any other code fails the test here before a read is attempted.
    assertEquals(0, applet.send(id));
    // last(box) names the newest stored message for that recipient on the server; setMessageData
    // loads it by URL and returns a new id for the read copy.
    return applet.setMessageData(url + "/" + last(box));
  }

  /** Reads a message with n attachments (each the bytes of data) as the page does. */
  private String read(int n) throws Exception {
    // The text part goes first and the n attachments follow, named f0.bin, f1.bin and so on, each
    // carrying the current data bytes.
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
    // TemporaryFolder.newFile throws if m.eml already exists, so read can be called only once per
    // test.
    File f = tmp.newFile("m.eml");
    OutputStream out = new FileOutputStream(f);
    m.writeTo(out);
    out.close();
    String id = applet.setMessageData(f.toURI().toURL().toString());
    // The last error text is the assertion message, so a failed load shows the applet's reason.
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
  public void htmlBodyKeepsItsTypeAndText() throws Exception {
    start();
    // Umlauts, sharp s and the euro sign check that non-ASCII HTML survives send and read; trim
    // drops whitespace added around the body on the way.
    String rd = sendAndRead(compose(0, "bob@example.test", "<p>Gr\u00fc\u00dfe \u20ac</p>"),
        "bob@example.test");
    assertEquals("text/html", applet.getMessageBodyTextType(rd));
    assertEquals("<p>Gr\u00fc\u00dfe \u20ac</p>", applet.getMessageBody(rd).trim());
  }

  @Test
  public void signedAndEncryptedGiveTheirCertificates() throws Exception {
    start();
    // "JCE:" selects the key store at tokenPath, here the merged store holding both alice's and
    // erin's keys.
    assertTrue(applet.setTokenConfiguration("JCE:"));
    String certs = applet.getSignCertificates("alice@example.test");
    // Cuts out erin's entry, then the ID between "ID=" and ": Email"; for "CN=erin: Provider=JCE:
    // ID=abc: Email..." this yields "abc".
    String erin = certs.substring(certs.indexOf("CN=erin: "));
    erin = erin.substring(erin.indexOf("ID=") + 3, erin.indexOf(": Email"));
    assertTrue(applet.setSignCertificate(erin, "JCE"));
    String rd = sendAndRead(compose(2, "alice@example.test", "signed"), "alice@example.test");
    String smime = applet.getMessageSmimeCerts(rd);
    // [^}]* keeps each CN inside its own JSON object: erin must be in signingCert, and alice, with
    // her address as subject alternative name, in encryptionCert.
    assertTrue(smime, smime.matches(".*\"signingCert\": \\{[^}]*CN=erin.*"
        + "\"encryptionCert\": \\{[^}]*CN=alice.*\"subjectAlternativeName\": \"alice@example.test\".*"));
  }

  @Test
  public void twoSigningCertificatesAndNoneChosen() throws Exception {
    start();
    assertTrue(applet.setTokenConfiguration("JCE:"));
    String id = compose(1, "bob@example.test", "signed");
    // With two signing certificates on the token and none chosen, send refuses with
    // SIGNING_CERT_TOOMANY instead of picking one.
    assertEquals(SMIMEAppletAPI.SIGNING_CERT_TOOMANY, applet.send(id));
  }

  @Test
  public void getAttachmentsGivesWhatGetAttachmentSizeTakes() throws Exception {
    start();
    String id = read(1);
    Enumeration e = applet.getAttachments(id);
    // The element's string form serves as the attachment name for getAttachmentSize, which must
    // report the 5003 bytes attached.
    assertEquals(data.length, applet.getAttachmentSize(id, e.nextElement().toString()));
  }

  @Test
  public void savedAttachmentIsTheOneSent() throws Exception {
    start();
    String id = read(1);
    File saved = new File(tmp.getRoot(), "saved.bin");
    // The three-argument saveAttachment writes straight to the given path without a dialog.
    applet.saveAttachment(id, applet.getAttachmentHashCode(id, 0), saved.getPath());
    assertArrayEquals(data, Files.readAllBytes(saved.toPath()));
  }

  @Test
  public void unknownHashGivesSaveError() throws Exception {
    start();
    String id = read(1);
    // With a single attachment, its hash plus one matches nothing, so the two-argument save
    // returns false and records CODE_ATTACH_SAVE_ERROR.
    assertFalse(applet.saveAttachment(id, applet.getAttachmentHashCode(id, 0) + 1));
    assertEquals(AppletConstants.CODE_ATTACH_SAVE_ERROR, applet.getLastErrorNumber());
  }

  /** Each stored attachment draws a fresh random counter; about one in 256 used to fail. */
  @Test
  public void manyAttachmentsAreAllStored() throws Exception {
    start();
    // The array is replaced after start() has filled the old one, so each of the 2000 attachments
    // holds only 3 bytes.
    data = new byte[3];
    String id = read(2000);
    assertEquals(2000, applet.getAttachmentCount(id));
  }

  /** What a showing dialog holds, of the given class (waits up to ten seconds). */
  private static Object showing(Class type) throws Exception {
    // 200 rounds of 50 ms bound the wait at about ten seconds, after which null is returned.
    for (int n = 0; n < 200; n++) {
      for (Window w : Window.getWindows()) {
        // Only JDialog windows are inspected, and only the first component of the content pane is
        // checked against the class.
        Component[] c = w instanceof JDialog ? ((JDialog) w).getContentPane().getComponents() : null;
        if (w.isShowing() && c != null && c.length > 0 && type.isInstance(c[0])) {
          return c[0];
        }
      }
      Thread.sleep(50);
    }
    return null;
  }

  /** A save chosen in the file chooser that cannot be written tells the user so. */
  @Test
  public void chosenSaveThatFailsIsReported() throws Exception {
    start();
    String id = read(1);
    // The two-argument saveAttachment opens a file chooser and returns true; the chooser is then
    // found by polling.
    assertTrue(applet.saveAttachment(id, applet.getAttachmentHashCode(id, 0)));
    final JFileChooser chooser = (JFileChooser) showing(JFileChooser.class);
    // The chooser is changed on the event dispatch thread through invokeAndWait, so the selection
    // is made before the error dialog is looked for.
    EventQueue.invokeAndWait(new Runnable() { public void run() {
      // The folder does not exist, so writing the chosen file must fail and bring up an error
      // pane.
      chooser.setSelectedFile(new File(tmp.getRoot(), "no such folder/saved.bin"));
      chooser.approveSelection();
    } });
    final JOptionPane error = (JOptionPane) showing(JOptionPane.class);
    assertNotNull(error);
    EventQueue.invokeAndWait(new Runnable() { public void run() {
      // Setting the value dismisses the dialog the pane sits in, so it does not stay open for
      // later tests.
      error.setValue(JOptionPane.OK_OPTION);
    } });
  }
}
