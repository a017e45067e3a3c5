package stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.math.BigInteger;
import java.net.InetSocketAddress;
import java.net.URL;
import java.net.URLDecoder;
import java.security.cert.Certificate;
import java.security.cert.CertificateFactory;
import java.security.cert.X509CRL;
import java.security.cert.X509CRLEntry;
import java.text.SimpleDateFormat;
import java.util.Base64;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.Executors;

import javax.mail.internet.InternetAddress;
import javax.mail.internet.MimeUtility;
import javax.security.auth.x500.X500Principal;

/**
 * Stand-in for the webmail server the applet posts to (that server can't be had here): the JDK's
 * HTTP server over one folder. POST (form fields, answered with the lines WMAPResponse reads):
 * with eaddr, the certificates in FOLDER/certs/&lt;eaddr&gt;.cer; with certid, a revocation check
 * (fetches the CRL at url and looks for the serial: errno 0, 646955 revoked, 646953 no CRL);
 * otherwise a message (header fields, then the smime content) stored as FOLDER/&lt;box&gt;/&lt;uid&gt;.eml:
 * with smtp=false in the draft folder (answer carries the uid), else in each recipient's box and
 * in the copy folder. A wrong sid answers the session timeout (646858). GET ?crlurl=U returns the
 * CRL at U; any other GET returns the file under FOLDER.
 * Usage: WebmailServer PORT FOLDER SID (port 0 picks a free one; prints the base URL).
 */
public class WebmailServer implements HttpHandler {
  private final File root;
  private final String sid;
  private final HttpServer server;

  public WebmailServer(int port, File root, String sid) throws IOException {
    this.root = root;
    this.sid = sid;
    server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
    server.createContext("/", this);
    server.setExecutor(Executors.newCachedThreadPool());
    server.start();
  }

  public static void main(String[] args) throws Exception {
    System.out.println(new WebmailServer(Integer.parseInt(args[0]), new File(args[1]), args[2]).getURL());
  }

  public String getURL() {
    return "http://127.0.0.1:" + server.getAddress().getPort();
  }

  public void stop() {
    server.stop(0);
  }

  public void handle(HttpExchange ex) throws IOException {
    int status = 200;
    byte[] data;
    try {
      String query = ex.getRequestURI().getRawQuery();
      if (!"POST".equals(ex.getRequestMethod())) {
        data = query != null && query.startsWith("crlurl=")
            ? read(new URL(URLDecoder.decode(query.substring(7), "UTF-8")).openStream())
            : read(new FileInputStream(new File(root, ex.getRequestURI().getPath())));
      } else {
        data = answer(parse(new String(read(ex.getRequestBody()), "UTF-8"))).getBytes("UTF-8");
      }
    } catch (FileNotFoundException e) {
      status = 404;
      data = e.toString().getBytes();
    } catch (Exception e) {
      status = 500;
      data = e.toString().getBytes();
    }
    ex.sendResponseHeaders(status, data.length);
    OutputStream out = ex.getResponseBody();
    out.write(data);
    out.close();
  }

  private String answer(Map form) throws Exception {
    if (!sid.equals(form.get("sid"))) {
      return "var errno=646858\nvar errstr='session timed out'\n";
    }
    if (form.containsKey("eaddr")) {
      StringBuffer b = new StringBuffer("var certArray=new Array()\n");
      File f = new File(root, "certs/" + form.get("eaddr") + ".cer");
      if (f.isFile()) {
        InputStream in = new FileInputStream(f);
        Iterator it = CertificateFactory.getInstance("X.509").generateCertificates(in).iterator();
        in.close();
        for (int i = 0; it.hasNext(); i++) {
          b.append("certArray[" + i + "]='"
              + Base64.getEncoder().encodeToString(((Certificate) it.next()).getEncoded()) + "'\n");
        }
      }
      return b.toString();
    }
    if (form.containsKey("certid")) {
      return "var errno=" + crlCheck(form) + "\nvar errstr=''\n";
    }
    return store(form);
  }

  /** 0 not revoked (at msgtime, when given), 646955 revoked, 646953 no CRL, 646954 missing arg. */
  private int crlCheck(Map form) throws Exception {
    String url = (String) form.get("url"), issuer = (String) form.get("issuerDN");
    String time = (String) form.get("msgtime");
    if (url == null || issuer == null) {
      return 646954;
    }
    X509CRL crl;
    try {
      crl = (X509CRL) CertificateFactory.getInstance("X.509").generateCRL(
          new ByteArrayInputStream(read(new URL(url).openStream())));
    } catch (Exception e) {
      return 646953;
    }
    if (!crl.getIssuerX500Principal().equals(new X500Principal(issuer))) {
      return 646953;
    }
    X509CRLEntry entry = crl.getRevokedCertificate(new BigInteger((String) form.get("certid"), 16));
    if (entry == null || time != null && time.length() > 0 && entry.getRevocationDate()
        .after(new SimpleDateFormat("yyyyMMdd'T'HHmmss.SZ").parse(time))) {
      return 0;
    }
    return 646955;
  }

  private String store(Map form) throws Exception {
    StringBuffer h = new StringBuffer();
    String[] names = {"From", "To", "Cc", "Subject", "X-Priority"};
    String[] fields = {"from", "to", "cc", "subject", "xpriority"};
    for (int i = 0; i < names.length; i++) {
      String value = (String) form.get(fields[i]);
      if (value != null && value.length() > 0) {
        h.append(names[i] + ": " + MimeUtility.encodeText(value, "UTF-8", null) + "\r\n");
      }
    }
    String date = new SimpleDateFormat("EEE, dd MMM yyyy HH:mm:ss Z", Locale.US).format(new Date());
    h.append("Date: " + date + "\r\nMIME-Version: 1.0\r\n");
    byte[] msg = (h + String.valueOf(form.get("smime"))).getBytes("UTF-8");
    if ("false".equals(form.get("smtp"))) {
      String draft = (String) form.get("draft");
      return "var errno=0\nvar errstr=''\nvar uid=" + save(draft != null ? draft : "Drafts", msg) + "\n";
    }
    byte[] delivered = ("Received: by webmail stand-in; " + date + "\r\n" + new String(msg, "UTF-8"))
        .getBytes("UTF-8");
    String[] rcpt = {"to", "cc", "bcc"};
    for (int i = 0; i < rcpt.length; i++) {
      if (form.get(rcpt[i]) != null) {
        InternetAddress[] addrs = InternetAddress.parse((String) form.get(rcpt[i]));
        for (int j = 0; j < addrs.length; j++) {
          save(addrs[j].getAddress(), delivered);
        }
      }
    }
    String copy = (String) form.get("copy");
    if (copy != null && copy.length() > 0) {
      save(copy, msg);
    }
    return "var errno=0\nvar errstr=''\n";
  }

  private synchronized int save(String folder, byte[] msg) throws IOException {
    File dir = new File(root, folder);
    dir.mkdirs();
    int uid = 1;
    while (new File(dir, uid + ".eml").exists()) {
      uid++;
    }
    OutputStream out = new FileOutputStream(new File(dir, uid + ".eml"));
    out.write(msg);
    out.close();
    return uid;
  }

  private static Map parse(String body) throws IOException {
    Map form = new HashMap();
    String[] pairs = body.split("&");
    for (int i = 0; i < pairs.length; i++) {
      int eq = pairs[i].indexOf('=');
      if (eq > 0) {
        form.put(pairs[i].substring(0, eq), URLDecoder.decode(pairs[i].substring(eq + 1), "UTF-8"));
      }
    }
    return form;
  }

  private static byte[] read(InputStream in) throws IOException {
    ByteArrayOutputStream out = new ByteArrayOutputStream();
    byte[] buf = new byte[8192];
    for (int n; (n = in.read(buf)) > 0;) {
      out.write(buf, 0, n);
    }
    in.close();
    return out.toByteArray();
  }
}
