/*
 * Runs end-to-end applet tests against a stub webmail server on an ephemeral port, with files in a
 * temporary directory. The static dir, server and url are shared by every test and by
 * TokenConfigTest. Messages land as numbered files in one directory per box, which the tests read
 * back through read, count and last. Each test calls start, which sets the applet up against the
 * server and a trusted CA file. It then usually calls token to load a user's key store, compose to
 * build a message, and send or setMessageData to write or read one. Some tests rebuild CA files or
 * CRLs with openssl through run.
 */
package com.sun.messaging.smime.applet;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.FileOutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.List;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import stubs.WebmailServer;

/** Sending, drafts, lookups, CRL checks and forwards through the webmail server stand-in. */
public class WebmailTest extends AppletTestBase {
  static File dir;
  static WebmailServer server;
  static String url;

  @BeforeClass
  public static void startServer() throws Exception {
    // The server is given dir and the session id "sid1", the same id that start passes as
    // wmap.sid.
    dir = Files.createTempDirectory("webmail").toFile();
    server = new WebmailServer(0, dir, "sid1");
    url = server.getURL();
    // make-testdata.sh is given dir and the server URL. The key stores, certificates, CA files and
    // CRL the tests read come from dir.
    run("stubs/make-testdata.sh", dir.getPath(), url);
    write("att.txt", "attached file\n");
  }

  @AfterClass
  public static void stopServer() throws Exception {
    server.stop();
    run("rm", "-rf", dir.getPath());
  }

  static void run(String... cmd) throws Exception {
    // Waits for the process and fails the test on any non-zero exit. inheritIO sends its output to
    // the test console.
    assertEquals(0, new ProcessBuilder(cmd).inheritIO().start().waitFor());
  }

  static void write(String name, String text) throws Exception {
    // Creates missing parent directories, so a write such as "inbox/2.eml" also creates the box.
    new File(dir, name).getParentFile().mkdirs();
    FileOutputStream out = new FileOutputStream(new File(dir, name));
    out.write(text.getBytes("UTF-8"));
    out.close();
  }

  static String read(String name) throws Exception {
    return new String(Files.readAllBytes(new File(dir, name).toPath()), "UTF-8");
  }

  /** The newest message in a box. */
  static String last(String box) {
    // Assumes a box holds files 1.eml to N.eml with no gaps, so the newest is N. With three files
    // this gives box/3.eml.
    return box + "/" + count(box) + ".eml";
  }

  static int count(String box) {
    String[] names = new File(dir, box).list();
    // A box that does not exist yet counts as empty.
    return names == null ? 0 : names.length;
  }

  /** Starts the applet on the server, trusting the CA in ca (a file of dir). */
  SMIMEAppletAPI start(String crlPath, String ca, String... more) throws Exception {
    // A crlPath ending in ".msc" makes the applet ask the server for a check answer. Any other
    // path makes it fetch the CRL itself.
    String[] params = {"color=#ffffff", "wmap.sid=sid1", "mail.sendmethod=http",
        "mail.sendurl=" + url + "/msg.msc", "crl.request.url=" + url + crlPath,
        "card.admin=com.sun.messaging.smime.applet.AppletTestBase$TestCardAdmin"};
    List list = new ArrayList(Arrays.asList(params));
    list.addAll(Arrays.asList(more));
    // Extra parameters in more are appended after the defaults.
    startApplet((String[]) list.toArray(new String[0]));
    applet.setAppletParameter("cert.request.url", url + "/cert.msc");
    // The CA file's raw bytes are passed base64 encoded. The root is set after the applet starts,
    // so each test can pick its own CA.
    applet.setAppletParameter("applet.trust.chain.rootca",
        Base64.getEncoder().encodeToString(Files.readAllBytes(new File(dir, ca).toPath())));
    return applet;
  }

  /** Loads the key store of user as the JCE token. */
  void token(String user) throws Exception {
    // The test card admin reads tokenPath and pin when setTokenConfiguration loads the JCE token.
    tokenPath = new File(dir, user + ".p12").getPath();
    pin = "secret";
    assertTrue(applet.setTokenConfiguration("JCE:"));
  }

  /** Reads a message, checking the chains and CRLs of the signer and the decryption certificate. */
  String readChecked(String box) throws Exception {
    String rd = applet.setMessageData(url + "/" + box);
    assertEquals(applet.getLastErrorMsgText(), 0, applet.getLastErrorNumber());
    // Sets all six verification options, numbered from 1.
    for (int option = 1; option <= 6; option++) {
      applet.setVerificationOptions(rd, option, true);
    }
    return rd;
  }

  String compose(int type, String from, String to, String subject) throws Exception {
    String id = applet.initMessage();
    applet.setFrom(id, from);
    applet.addRecipientList(id, to, 1);
    applet.setSubject(id, subject);
    applet.setMessageBodyText(id, "Body of " + subject);
    applet.setMessageBodyTextType(id, "text/plain");
    applet.setMessageBodyCharset(id, "charset=UTF-8");
    // Type 0 is plain, 1 signed, 2 signed and encrypted, 3 encrypted only, as
    // sendsSignedAndEncryptedAndReadsThemBack checks.
    applet.setMessageType(id, type);
    return id;
  }

  @Test
  public void sendsPlainWithAttachmentAndReadsItBack() throws Exception {
    start("/crl.msc", "ca.cer");
    String id = compose(0, "alice@example.test", "bob@example.test", "Plain");
    applet.addAttachment(id, new File(dir, "att.txt").getPath());
    applet.setWMAPParameters(id, 0, "Sent", "false", "normal");
    assertEquals(0, applet.send(id));
    assertEquals(0, applet.getLastErrorNumber());
    assertTrue(read(last("Sent")).indexOf("Subject: Plain") >= 0);

    String rd = applet.setMessageData(url + "/" + last("bob@example.test"));
    assertEquals(0, applet.getLastErrorNumber());
    assertEquals("Plain", applet.getSubject(rd));
    assertEquals("alice@example.test", applet.getFrom(rd));
    assertEquals("Body of Plain", applet.getMessageBody(rd).trim());
    // The attachment name is read back from the delivered message, not from the Sent copy.
    assertEquals("att.txt", applet.getAttachmentList(rd));
    assertFalse(applet.isMessageSigned(rd) || applet.isMessageEncrypted(rd));
    // An unsigned, unencrypted message still reports certificate state 1.
    assertEquals(1, applet.isCertificateVerified(rd));
  }

  @Test
  public void sendsSignedAndEncryptedAndReadsThemBack() throws Exception {
    start("/crl.msc", "ca.cer", "crypt.forsender=true");
    token("alice");
    // The three messages land as n+1 to n+3 in bob's box.
    int n = count("bob@example.test");
    for (int type = 1; type <= 3; type++) {
      String id = compose(type, "alice@example.test", "bob@example.test", "Type " + type);
      applet.addAttachment(id, new File(dir, "att.txt").getPath());
      applet.setWMAPParameters(id, 0, "Sent", "false", "normal");
      assertTrue(applet.send(id) <= SMIMEAppletAPI.SUCCESS);
      assertEquals(applet.getLastErrorMsgText(), 0, applet.getLastErrorNumber());
    }
    // The Sent copy of the type 3 message is encrypted only, so it can be read only because
    // crypt.forsender also encrypts it to the sender.
    String sent = last("Sent");
    // Switches to bob's key store so the encrypted messages can be decrypted.
    token("bob");
    for (int type = 1; type <= 3; type++) {
      String rd = readChecked("bob@example.test/" + (n + type) + ".eml");
      assertEquals("Body of Type " + type, applet.getMessageBody(rd).trim());
      assertEquals("att.txt", applet.getAttachmentList(rd));
      // Types 1 and 2 are signed. Types 2 and 3 are encrypted.
      assertEquals(type < 3, applet.isMessageSigned(rd));
      assertEquals(type < 3, applet.isSignatureVerified(rd));
      assertEquals(type > 1, applet.isMessageEncrypted(rd));
      assertEquals(SMIMEAppletAPI.SUCCESS, applet.isCertificateVerified(rd));
    }
    // crypt.forsender: the sender reads her own copy
    token("alice");
    String rd = applet.setMessageData(url + "/" + sent);
    assertEquals("Body of Type 3", applet.getMessageBody(rd).trim());
  }

  @Test
  public void reportsASignedAndEncryptedMessageThatCannotBeBuilt() throws Exception {
    start("/crl.msc", "ca.cer");
    token("alice");
    int n = count("bob@example.test");
    String id = applet.initMessage();
    applet.setFrom(id, "alice@example.test");
    applet.addRecipientList(id, "bob@example.test", 1);
    // No body text type is set, so building the MIME body fails before anything is posted.
    applet.setMessageBodyText(id, "no body text type");
    applet.setMessageType(id, 2);
    assertEquals(SMIMEAppletAPI.FAILED, applet.send(id));
    assertEquals(AppletConstants.ERR_MIME_ERROR.m_iCode, applet.getLastErrorNumber());
    // An unchanged count shows nothing was delivered.
    assertEquals(n, count("bob@example.test"));
  }

  @Test
  public void opensAnAttachedMessage() throws Exception {
    write("inbox/2.eml", "From: carol@example.test\r\nTo: bob@example.test\r\nSubject: Outer\r\n"
        + "MIME-Version: 1.0\r\nContent-Type: multipart/mixed; boundary=b\r\n\r\n--b\r\n"
        + "Content-Type: text/plain\r\n\r\nsee attached\r\n--b\r\nContent-Type: "
        + "application/octet-stream; name=inner.eml\r\nContent-Disposition: attachment; "
        + "filename=inner.eml\r\n\r\nFrom: erin@example.test\r\nSubject: Inner\r\n\r\n"
        + "inner body\r\n--b--\r\n");
    start("/crl.msc", "ca.cer");
    String rd = applet.setMessageData(url + "/inbox/2.eml");
    assertEquals("inner.eml", applet.getAttachmentList(rd));
    // An attachment of a read message is opened as its own message by appending "_" and its file
    // name to the reader id.
    String inner = applet.setMessageData(rd + "_inner.eml");
    assertEquals(applet.getLastErrorMsgText(), 0, applet.getLastErrorNumber());
    assertFalse(rd.equals(inner));
    assertEquals("Inner", applet.getSubject(inner));
    assertEquals("erin@example.test", applet.getFrom(inner));
    assertEquals("inner body", applet.getMessageBody(inner).trim());
  }

  @Test
  public void showsTheSubjectOfAnAttachedMessageAsText() throws Exception {
    write("inbox/3.eml", "From: carol@example.test\r\nTo: bob@example.test\r\nSubject: Outer\r\n"
        + "MIME-Version: 1.0\r\nContent-Type: multipart/mixed; boundary=b\r\n\r\n--b\r\n"
        + "Content-Type: text/plain\r\n\r\nsee attached\r\n--b\r\nContent-Type: message/rfc822\r\n\r\n"
        + "From: erin@example.test\r\nDate: Mon, 1 Jan 2024 10:00:00 +0000\r\n"
        + "Subject: <b>Tom & \"Jerry\"</b>\r\n\r\ninner body\r\n--b--\r\n");
    start("/crl.msc", "ca.cer");
    String body = applet.getMessageBody(applet.setMessageData(url + "/inbox/3.eml"));
    // The attached message is shown inside the body HTML. Its subject is escaped as text: <, >, &
    // and " become entities.
    assertTrue(body, body.indexOf("&lt;b&gt;Tom &amp; &quot;Jerry&quot;&lt;/b&gt;</div>") > 0);
  }

  @Test
  public void givesTheHeadersAsScriptStrings() throws Exception {
    write("inbox/4.eml", "Subject: C:\\new\\it's\r\n\r\nbody\r\n");
    start("/crl.msc", "ca.cer");
    String rd = applet.setMessageData(url + "/inbox/4.eml");
    String header = applet.getHeader(rd);
    // The header comes back as a script array literal. The subject C:\new\it's has each backslash
    // doubled and its apostrophe escaped.
    assertTrue(header, header.startsWith("[['Subject', 'C:\\\\new\\\\it\\'s'], "));
  }

  @Test
  public void readsAnAlteredSignedMessageAsNotVerified() throws Exception {
    start("/crl.msc", "ca.cer");
    token("alice");
    String id = compose(1, "alice@example.test", "bob@example.test", "Altered");
    assertTrue(applet.send(id) <= SMIMEAppletAPI.SUCCESS);
    // The delivered copy is altered and stored in a separate box, so bob's box keeps its
    // numbering.
    write("altered/1.eml", read(last("bob@example.test")).replace("Body of Altered", "Body of Changed"));
    String rd = applet.setMessageData(url + "/altered/1.eml");
    assertEquals("Body of Changed", applet.getMessageBody(rd).trim());
    assertTrue(applet.isMessageSigned(rd));
    assertFalse(applet.isSignatureVerified(rd));
  }

  @Test
  public void readsAMessageEncryptedForAnotherCertificateWithAnError() throws Exception {
    start("/crl.msc", "ca.cer");
    token("alice");
    // Without crypt.forsender, a type 3 message is encrypted only to bob, so alice's token holds
    // no key for it.
    String id = compose(3, "alice@example.test", "bob@example.test", "Not for alice");
    assertTrue(applet.send(id) <= SMIMEAppletAPI.SUCCESS);
    String rd = applet.setMessageData(url + "/" + last("bob@example.test"));
    assertTrue(applet.getLastErrorNumber() != 0);
    assertEquals(SMIMEAppletAPI.DECRYPTION_CERT_NOTFOUND, applet.isCertificateVerified(rd));
  }

  @Test
  public void reportsARevokedSigner() throws Exception {
    // "/crl" makes the applet fetch the CRL itself, and in that CRL carol's certificate is
    // revoked.
    start("/crl", "ca.cer");
    token("carol");
    String id = compose(1, "carol@example.test", "bob@example.test", "Revoked signer");
    assertTrue(applet.send(id) <= SMIMEAppletAPI.SUCCESS);
    String rd = readChecked(last("bob@example.test"));
    assertEquals(SMIMEAppletAPI.SIGNING_CERT_REVOKED, applet.isCertificateVerified(rd));
    // The same revocation is reported when sending, once the signing certificate check is enabled
    // on the outgoing message.
    applet.setVerificationOptions(id, SMIMEAppletAPI.CRL_CHECK_SIGNINGCERT, true);
    assertEquals(SMIMEAppletAPI.SIGNING_CERT_REVOKED, applet.send(id));
  }

  @Test
  public void checksRecipientCertificates() throws Exception {
    start("/crl.msc", "ca.cer");
    String id = compose(3, "alice@example.test", "bob@example.test;nobody@example.test", "Checks");
    applet.setVerificationOptions(id, SMIMEAppletAPI.VERIFY_RECIPIENTCERT, true);
    applet.setVerificationOptions(id, SMIMEAppletAPI.CRL_CHECK_RECIPIENTCERT, true);
    assertEquals(SMIMEAppletAPI.RECIPIENT_CERT_NOTFOUND, applet.send(id));
    assertEquals("nobody@example.test", applet.getInvalidRecipientList(id));
    assertEquals("12", applet.getInvalidRecipientListErrors(id));

    String[] to = {"carol@example.test", "dave@example.test", "carol@example.test"};
    int[] state = {SMIMEAppletAPI.RECIPIENT_CERT_REVOKED, SMIMEAppletAPI.RECIPIENT_CERT_VERIFY_ERROR,
        SMIMEAppletAPI.RECIPIENT_CERT_REVOKED};
    // bob is kept in every recipient list to show that only the failing address is listed. carol
    // is checked twice, first through the server's answer and then, from i == 2, against the
    // fetched CRL, and both give the revoked state.
    for (int i = 0; i < to.length; i++) {
      if (i == 2) {
        // any other crl.request.url fetches the CRL itself
        applet.setAppletParameter("crl.request.url", url + "/crl");
      }
      applet.removeAllRecipients(id);
      applet.addRecipientList(id, "bob@example.test;" + to[i], 1);
      assertEquals(to[i], state[i], applet.send(id));
      assertEquals(to[i], applet.getInvalidRecipientList(id));
    }
    // crl.request.url still points at "/crl" here, so bob's certificate passes a fetched-CRL
    // check.
    applet.removeAllRecipients(id);
    applet.addRecipientList(id, "bob@example.test", 1);
    assertEquals(SMIMEAppletAPI.SUCCESS, applet.send(id));
    assertTrue(read(last("bob@example.test")).indexOf("Subject: Checks") >= 0);
  }

  /** A CRL past its next update, made before carol's revocation, cannot show her as not revoked. */
  @Test
  public void reportsARecipientChecksAgainstAnOutOfDateCRLAsUnknown() throws Exception {
    String ca = dir + "/ca/";
    // A copy of the CA configuration with a new, empty index, so the CRL it generates lists no
    // revoked certificates.
    write("ca/old.cnf", read("ca/openssl.cnf").replace("$ENV::EMAIL", "none").replace("index.txt", "old-index.txt"));
    write("ca/old-index.txt", "");
    run("openssl", "ca", "-batch", "-config", ca + "old.cnf", "-cert", ca + "ca.pem", "-keyfile", ca + "ca.key",
        "-gencrl", "-crl_lastupdate", "20200101000000Z", "-crl_nextupdate", "20200201000000Z", "-out", ca + "old.crl");
    File crl = new File(dir, "crl/ca.crl");
    byte[] current = Files.readAllBytes(crl.toPath());
    try {
      // Overwrites the served CRL with the old one in DER form. The finally block restores the
      // current bytes so later tests see carol revoked again.
      run("openssl", "crl", "-in", ca + "old.crl", "-outform", "DER", "-out", crl.getPath());
      start("/crl", "ca.cer");
      String id = compose(3, "alice@example.test", "carol@example.test", "Old CRL");
      applet.setVerificationOptions(id, SMIMEAppletAPI.CRL_CHECK_RECIPIENTCERT, true);
      assertEquals(SMIMEAppletAPI.RECIPIENT_CERT_CRL_UNKNOWN, applet.send(id));
    } finally {
      Files.write(crl.toPath(), current);
    }
  }

  /** frank's first distribution point has no CRL; the CRL at his second one lists him. */
  @Test
  public void triesTheNextDistributionPoint() throws Exception {
    String ca = dir + "/ca/";
    // Every "URI:" in the configuration gets an earlier distribution point added, pointing at a
    // CRL the server does not have. frank's certificate therefore carries two points.
    write("ca/frank.cnf", read("ca/openssl.cnf").replace("$ENV::EMAIL", "frank@example.test")
        .replace("URI:", "URI:" + url + "/crl/none.crl,URI:"));
    // Reuses carol's certificate request under frank's subject, so no new key is needed.
    run("openssl", "ca", "-batch", "-config", ca + "frank.cnf", "-extensions", "v3_user", "-cert", ca + "ca.pem",
        "-keyfile", ca + "ca.key", "-in", ca + "carol.csr", "-subj", "/CN=frank/emailAddress=frank@example.test",
        "-out", ca + "frank.pem");
    run("openssl", "x509", "-in", ca + "frank.pem", "-outform", "DER", "-out", dir + "/certs/frank@example.test.cer");
    run("openssl", "ca", "-config", ca + "frank.cnf", "-cert", ca + "ca.pem", "-keyfile", ca + "ca.key",
        "-revoke", ca + "frank.pem");
    run("openssl", "ca", "-config", ca + "frank.cnf", "-cert", ca + "ca.pem", "-keyfile", ca + "ca.key",
        "-gencrl", "-out", ca + "ca.crl.pem");
    // The regenerated CRL, now listing frank, replaces the one served at crl/ca.crl.
    run("openssl", "crl", "-in", ca + "ca.crl.pem", "-outform", "DER", "-out", dir + "/crl/ca.crl");
    start("/crl", "ca.cer");
    String id = compose(3, "alice@example.test", "frank@example.test", "Second point");
    applet.setVerificationOptions(id, SMIMEAppletAPI.CRL_CHECK_RECIPIENTCERT, true);
    // The revoked result can come only from the second distribution point, since nothing is served
    // at the first.
    assertEquals(SMIMEAppletAPI.RECIPIENT_CERT_REVOKED, applet.send(id));
  }

  /** The server's CRL check answer may come without an errstr line. */
  @Test
  public void readsACRLCheckAnswerWithoutErrorText() throws Exception {
    // Answers every request with the same 17-byte body, one errno line and no errstr line.
    HttpServer crl = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
    crl.createContext("/", x -> {
      x.sendResponseHeaders(200, 17);
      x.getResponseBody().write("var errno=646955\n".getBytes());
      x.close();
    });
    crl.start();
    try {
      start("/crl.msc", "ca.cer");
      // Set after start so the default check URL is replaced with this server's port.
      applet.setAppletParameter("crl.request.url", "http://127.0.0.1:" + crl.getAddress().getPort() + "/crl.msc");
      String id = compose(3, "alice@example.test", "carol@example.test", "No errstr");
      applet.setVerificationOptions(id, SMIMEAppletAPI.CRL_CHECK_RECIPIENTCERT, true);
      assertEquals(SMIMEAppletAPI.RECIPIENT_CERT_REVOKED, applet.send(id));
    } finally {
      crl.stop(0);
    }
  }

  @Test
  public void failsACertificateSignedByAnotherKeyUnderTheTrustedName() throws Exception {
    // A self-signed CA under the trusted CA's name but with a new key. Trusting it makes the real
    // certificates fail signature checks.
    run("openssl", "req", "-x509", "-newkey", "rsa:1024", "-nodes", "-keyout", dir + "/fake.key",
        "-subj", "/O=Example Test/CN=ca", "-outform", "DER", "-out", dir + "/fake-ca.cer");
    start("/crl.msc", "fake-ca.cer");
    String id = compose(3, "alice@example.test", "bob@example.test", "Fake");
    applet.setVerificationOptions(id, SMIMEAppletAPI.VERIFY_RECIPIENTCERT, true);
    assertEquals(SMIMEAppletAPI.RECIPIENT_CERT_VERIFY_FAILED, applet.send(id));
  }

  @Test
  public void savesDraftsAndReportsServerErrors() throws Exception {
    start("/crl.msc", "ca.cer");
    String id = compose(0, "alice@example.test", "bob@example.test", "Draft");
    applet.saveDraft(id);
    assertEquals(0, applet.getLastErrorNumber());
    // Each saved draft gets the next UID and is stored as Drafts/<uid>.eml. Saving the same
    // message again gives uid + 1.
    int uid = applet.getLastUID();
    assertTrue(read("Drafts/" + uid + ".eml").indexOf("Body of Draft") >= 0);
    applet.saveDraft(id);
    assertEquals(uid + 1, applet.getLastUID());

    // A session id the server does not accept is reported as a session timeout.
    applet.setAppletParameter("wmap.sid", "expired");
    applet.saveDraft(id);
    assertEquals(AppletConstants.CODE_WMAP_SESSIONTIMOUT, applet.getLastErrorNumber());
    applet.setAppletParameter("mail.sendmethod", "smtp");
    applet.saveDraft(id);
    assertEquals(AppletConstants.CODE_INVALID_SENDMETHOD, applet.getLastErrorNumber());
  }

  @Test
  public void forwardsAttachedAndInline() throws Exception {
    write("inbox/1.eml", "From: carol@example.test\r\nTo: bob@example.test\r\nSubject: Mixed\r\n"
        + "MIME-Version: 1.0\r\nContent-Type: multipart/mixed; boundary=out\r\n\r\n--out\r\n"
        + "Content-Type: multipart/alternative; boundary=in\r\n\r\n--in\r\nContent-Type: text/plain"
        + "\r\n\r\nplain\r\n--in\r\nContent-Type: text/html\r\n\r\n<b>html</b>\r\n--in--\r\n--out\r\n"
        + "Content-Type: text/plain; name=notes.txt\r\nContent-Disposition: attachment; "
        + "filename=notes.txt\r\n\r\nnotes\r\n--out--\r\n");
    start("/crl.msc", "ca.cer");
    String fwd = applet.setMessageData(url + "/inbox/1.eml");
    String id = compose(0, "bob@example.test", "erin@example.test", "Fwd");
    // An unknown reader id is refused with CODE_INVALID_MSGID.
    applet.setForwardMessageID(id, "unknown", "forward");
    assertEquals(AppletConstants.CODE_INVALID_MSGID, applet.getLastErrorNumber());
    applet.setForwardMessageID(id, fwd, "forward");
    assertEquals(0, applet.send(id));
    String id2 = compose(0, "bob@example.test", "erin@example.test", "Fwd inline");
    applet.setForwardMessageID(id2, fwd, "forwardinline");
    assertEquals(0, applet.send(id2));

    // erin's box starts empty, so the attached forward is 1.eml and the inline one is 2.eml.
    String attached = read("erin@example.test/1.eml");
    assertTrue(attached, attached.indexOf("Content-Type: message/rfc822") > 0);
    assertTrue(attached, attached.indexOf("Subject: Mixed") > 0);
    String rd = applet.setMessageData(url + "/erin@example.test/2.eml");
    // An inline forward carries the original's attachment as its own attachment.
    assertEquals("notes.txt", applet.getAttachmentList(rd));
  }
}
