/*
 * Checks that a WMAP command built on a MIME stream can be posted again after a failed attempt. A
 * local HTTP server records the decoded smime form field of each request and answers the first
 * with status 500. The test then compares the two recorded bodies.
 */
package com.sun.messaging.smime.applet.wmap;

import static org.junit.Assert.assertEquals;

import com.sun.messaging.smime.applet.message.MimeEncodeInputStream;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayInputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;

/** The CAPI form of the command, whose content is a MIME stream. */
public class WMAPCommandTest {

  /** The server fails the first post; the retry sends the same content again. */
  @Test
  public void retrySendsTheSameContent() throws Exception {
    final List bodies = new ArrayList();
    HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
    server.createContext("/", x -> {
      String body = new String(x.getRequestBody().readAllBytes(), "UTF-8");
      // Keeps what follows the 7 characters of "&smime=", URL-decoded.
      bodies.add(URLDecoder.decode(body.substring(body.indexOf("&smime=") + 7), "UTF-8"));
      // The first request gets 500 and later ones 200. The body length 12 matches "var errno=0\n".
      x.sendResponseHeaders(bodies.size() == 1 ? 500 : 200, 12);
      x.getResponseBody().write("var errno=0\n".getBytes());
      x.close();
    });
    server.start();
    try {
      MimeEncodeInputStream in = new MimeEncodeInputStream();
      in.addTo("bob@example.test");
      in.addAttachment(new ByteArrayInputStream("attached".getBytes()), "a.txt", 8);
      WMAPCommand command = new WMAPCommand("http://127.0.0.1:" + server.getAddress().getPort() + "/", "s1", in);
      // One retry is allowed, so the failed first post is followed by exactly one more.
      assertEquals(0, command.send_with_retry(1).getErrorCode());
      assertEquals(2, bodies.size());
      // The stream was read by the first post, so equal bodies show the retry sent the same
      // content again.
      assertEquals(bodies.get(0), bodies.get(1));
    } finally {
      server.stop(0);
    }
  }
}
