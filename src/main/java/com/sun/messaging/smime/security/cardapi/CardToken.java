package com.sun.messaging.smime.security.cardapi;

import java.security.InvalidKeyException;
import java.security.SignatureException;
import java.security.cert.X509CertSelector;
import java.security.cert.X509Certificate;
import java.util.Vector;

import javax.crypto.BadPaddingException;

import org.bouncycastle.asn1.DERNull;
import org.bouncycastle.asn1.x509.AlgorithmIdentifier;
import org.bouncycastle.asn1.x509.DigestInfo;
import org.bouncycastle.operator.DefaultDigestAlgorithmIdentifierFinder;
import org.bouncycastle.operator.DefaultSignatureAlgorithmIdentifierFinder;

/**
 * Represents a SmartCard token that gives access to the certificates and
 * private key operations of the card. <code>CardToken</code>'s are retrieved
 * via <code>CardReader.getToken()</code>.
 * 
 */
public abstract class CardToken {

    /**
     * The constructor sets the providerName. Its derived constructors should
     * refuse to return an instance if something is not hunky-dory (i.e.,
     * NSS.dll not found, or default CAPI card not found)
     */
    protected CardToken(String providerName) {
        // Not checked for null, unlike the type in CardReader.
        this.providerName = providerName;
    }

    /**
     * Sets the CardAdmin interface
     * 
     * @param card
     *            the admin interface to use
     */
    public abstract void registerCardAdmin(CardAdmin card);

    /**
     * Returns identification string from Cards
     * 
     * @return provider name
     */
    public String getProviderName() {
        return providerName;
    }

    /**
     * Checks to see if the token is still valid, or someone has pulled it (in
     * which case, this Token object must be marked invalid). A caller who
     * changes the token state must also mark this as invalid if the hardware no
     * longer supports the existing token.
     * 
     * @return true if this token is still valid
     * 
     * @exception CardException
     *                if some generic security exception has occurred
     */
    public abstract boolean isValid() throws CardException;

    /**
     * Returns all the trusted certificates.
     * 
     * @return all the trusted certificates.
     * @exception CardException
     *                if some generic error has occurred.
     */
    public abstract X509Certificate[] getTrustedCertificates()
            throws CardException;

    /**
     * Returns all the user certificates
     * 
     * @return array of user certificates
     * @exception CardException
     *                if some generic error has occurred.
     */
    public abstract X509Certificate[] getUserCertificates()
            throws CardException;

    /**
     * Returns the user certificates matched by the selector
     * 
     * @param certSelect
     *            the criteria to exclude certain certificates
     * @returns the matching user certificates
     * @exception CardException
     *                if the user certificates could not be retrieved
     */
    public X509Certificate[] getUserCertificates(X509CertSelector certSelect)
            throws CardException {
        // Filters the subclass's user certificates. A null selector throws NullPointerException
        // once there is any certificate to test.
        X509Certificate[] certs = getUserCertificates();

        Vector v = new Vector(2);
        for (int i = 0; i < certs.length; i++) {
            if (certSelect.match(certs[i])) {
                v.add(certs[i]);
            }
        }

        // Never returns null. An empty array means no certificate matched.
        if (v.size() > 0) {
            return (X509Certificate[]) v.toArray(new X509Certificate[0]);
        } else {
            return new X509Certificate[0];
        }
    }

    /**
     * Returns the certificate chain of the given certificate.
     * 
     * @param cert
     *            a certificate known to be valid
     * @return the certificate chain.
     * @exception CardException
     *                if some generic error has occurred.
     */
    public abstract X509Certificate[] getCertificateChain(X509Certificate cert)
            throws CardException;

    /**
     * The DER encoded PKCS#1 DigestInfo of hash, the digest of the signing algorithm alg (such as
     * SHA1withRSA): what a token signs for <code>sign</code>.
     */
    protected static byte[] getDigestInfo(String alg, byte[] hash) {
        // The signature name is mapped to its digest identifier; for example SHA1withRSA gives the
        // SHA-1 OID. The digest parameters are then set to an explicit DER NULL, as PKCS#1 v1.5
        // DigestInfo has them. For SHA-1 the result is a 15-byte prefix plus the 20-byte hash, 35
        // bytes in all. The hash length is not checked against the digest.
        AlgorithmIdentifier digAlg = new DefaultDigestAlgorithmIdentifierFinder()
                .find(new DefaultSignatureAlgorithmIdentifierFinder().find(alg));
        return new DigestInfo(new AlgorithmIdentifier(digAlg.getObjectId(), DERNull.INSTANCE),
                hash).getDEREncoded();
    }

    /**
     * Returns the signed content
     * 
     * @param signCert
     *            the signing certificate determined by a set of user
     *            certificates.
     * @param alg
     *            the signing algorithm, as provided by the
     *            <code>Signature.getAlgorithm()</code>.
     * @return the signed contents
     * @exception CardException
     *                if some generic error has occurred.
     * @exception InvalidKeyException
     *                if an invalid certificate was passed
     * @exception SignatureException
     *                if the signing failed
     * @exception BadPaddingException
     *                if the signing failed
     */
    public abstract byte[] sign(X509Certificate signCert, String alg,
            byte[] signInput) throws CardException, InvalidKeyException,
            SignatureException, BadPaddingException;

    /**
     * Returns the decrypted content
     * 
     * @param encryptCert
     *            the encryption certificate determined by a set of user
     *            certificates
     * @param alg
     *            the decrypting algorithm, as provided by the
     *            <code>Cipher.getAlgorithm()</code>.
     * @return the decrypted contents
     * @exception CardException
     *                if some generic error has occurred.
     * @exception InvalidKeyException
     *                if an invalid certificate was passed
     */
    public abstract byte[] decrypt(X509Certificate encryptCert, String alg,
            byte[] decryptInput) throws CardException, InvalidKeyException,
            BadPaddingException;

    private String providerName;
}
