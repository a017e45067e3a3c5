/*
 * Builds a self-signed RSA certificate in DER form with the openssl command-line tool inside a
 * temporary folder, wraps its bytes in a Cert, and checks that compareIssuerAndSerialNumber
 * accepts a DER-encoded IssuerAndSerialNumber made from that certificate's own issuer and serial
 * number, so openssl must be on the PATH.
 */
package com.sun.messaging.smime.security;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;

import org.bouncycastle.asn1.ASN1Object;
import org.bouncycastle.asn1.cms.IssuerAndSerialNumber;
import org.bouncycastle.asn1.x509.X509CertificateStructure;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class CertTest {
  @Rule public TemporaryFolder tmp = new TemporaryFolder();

  /** The issuer and serial number as a signed message's signer or recipient info carries them. */
  @Test
  public void matchesItsIssuerAndSerialNumber() throws Exception {
    File der = new File(tmp.getRoot(), "c.cer");
    // The -nodes option writes the key unencrypted, so openssl never waits for a passphrase, and a
    // nonzero exit code fails the test before the file is read.
    assertEquals(0, new ProcessBuilder("openssl", "req", "-x509", "-newkey", "rsa:2048", "-nodes", "-keyout",
        tmp.getRoot() + "/c.key", "-subj", "/O=Example Test/CN=c", "-outform", "DER", "-out", der.getPath())
        .inheritIO().start().waitFor());
    Cert cert = new Cert(Files.readAllBytes(der.toPath()));
    X509CertificateStructure s = X509CertificateStructure.getInstance(ASN1Object.fromByteArray(cert.getCert()));
    // The identifier is taken from the bytes that cert.getCert() returns, so the assertion holds
    // only if the comparison reads the issuer and serial from those same bytes.
    byte[] sid = new IssuerAndSerialNumber(s.getIssuer(), s.getSerialNumber().getValue()).getEncoded();
    assertTrue(cert.compareIssuerAndSerialNumber(sid));
  }
}
