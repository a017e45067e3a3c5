package com.sun.messaging.smime.security.bcext.encrypt;

import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.PublicKey;
import java.security.cert.X509Certificate;
import java.security.interfaces.RSAPublicKey;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import javax.mail.internet.MimeBodyPart;

import org.bouncycastle.mail.smime.SMIMEEnvelopedGenerator;
import org.bouncycastle.mail.smime.SMIMEException;

/**
 * Encrypts a MIME part for the recipients' certificates into an S/MIME enveloped-data part
 * (application/pkcs7-mime; smime-type=enveloped-data), all with public keys through the JCE
 * (Bouncy Castle's SMIMEEnvelopedGenerator does the work), and estimates how large that part
 * will be before it is made.
 */
public class SMIMEEnvelopedGeneratorJCE {

    private SMIMEEnvelopedGenerator m_generator = new SMIMEEnvelopedGenerator();
    /**
     * These certificates are kept only to size the estimate. Each is added after the generator has
     * accepted it.
     */
    private List m_recipients = new ArrayList();

    public SMIMEEnvelopedGeneratorJCE() {
    }

    public void addKeyTransRecipient(X509Certificate cert) throws IllegalArgumentException {
        m_generator.addKeyTransRecipient(cert);
        m_recipients.add(cert);
    }

    public MimeBodyPart generate(MimeBodyPart content, String encryptionOID, String provider)
            throws NoSuchAlgorithmException, NoSuchProviderException, SMIMEException {
        return m_generator.generate(content, encryptionOID, provider);
    }

    /**
     * Returns an upper estimate, in bytes, of the part generate makes (headers and base64
     * body) from content whose MIME encoding is contentSize bytes long. provider is not needed
     * for the estimate.
     */
    public int estimateEncodedSize(int contentSize, String encryptionOID, String provider) {
        // the content padded to the cipher block, plus BER chunk headers
        int blockSize = getBlockSize(encryptionOID);
        // Padding always adds at least one byte, so whole blocks grow by one block: 96 or 100
        // bytes with 16-byte blocks both give 112. The long keeps large sizes from overflowing.
        long der = (contentSize / blockSize + 1) * (long) blockSize;
        // Example: 112 + 112 / 64 + 16 = 129.
        der += der / 64 + 16;
        // content info, enveloped data, algorithm with IV or RC2 parameters
        der += 128;
        for (Iterator it = m_recipients.iterator(); it.hasNext();) {
            X509Certificate cert = (X509Certificate) it.next();
            // A key that is not RSA is given 512 bytes of encrypted key.
            int keySize = 512;
            PublicKey key = cert.getPublicKey();
            if (key instanceof RSAPublicKey) {
                // The modulus in bytes, rounded up: a 2048-bit key gives 256.
                keySize = (((RSAPublicKey) key).getModulus().bitLength() + 7) / 8;
            }
            der += cert.getIssuerX500Principal().getEncoded().length
                    + cert.getSerialNumber().toByteArray().length + keySize + 48;
        }
        // base64 in lines of 76 characters ending in CRLF, plus the MIME headers
        long base64 = (der + 2) / 3 * 4;
        // Example: der 1000 gives 1336 base64 characters, 18 CRLFs (36 bytes) and 512 for headers,
        // 1884 in all.
        long size = base64 + (base64 / 76 + 1) * 2 + 512;
        // The result is capped rather than wrapping negative.
        return size > Integer.MAX_VALUE ? Integer.MAX_VALUE : (int) size;
    }

    /**
     * The listed 8-byte-block ciphers give 8. Any other OID, AES included, is taken as 16.
     */
    private static int getBlockSize(String encryptionOID) {
        if (SMIMEEnvelopedGenerator.DES_EDE3_CBC.equals(encryptionOID)
                || SMIMEEnvelopedGenerator.RC2_CBC.equals(encryptionOID)
                || SMIMEEnvelopedGenerator.CAST5_CBC.equals(encryptionOID)
                || SMIMEEnvelopedGenerator.IDEA_CBC.equals(encryptionOID)
                || "1.3.14.3.2.7".equals(encryptionOID)) {
            return 8;
        }
        return 16;
    }
}
