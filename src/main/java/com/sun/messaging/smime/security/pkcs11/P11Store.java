/*
 * Reads certificates and RSA private keys from a token through PKCS#11 object searches. Each
 * search borrows an operation session from the Token, runs one
 * C_FindObjectsInit/C_FindObjects/C_FindObjectsFinal cycle capped at MAX_OBJECTS handles, reads
 * attributes per handle, and releases the session in a finally block. A private key is located
 * through the CKA_ID of its matching certificate object. Chains are built from the certInfos
 * cache, which the public getCertificateChain refills before walking issuer names. Libraries whose
 * manufacturer ID contains BUG_VENDOR get unfiltered searches and a scan-and-match path for keys.
 */
package com.sun.messaging.smime.security.pkcs11;

import com.sun.messaging.smime.security.cardapi.CardException;
import com.sun.messaging.smime.security.pkcs11.wrapper.CK_ATTRIBUTE;
import com.sun.messaging.smime.security.pkcs11.wrapper.PKCS11Constants;
import com.sun.messaging.smime.security.pkcs11.wrapper.PKCS11Exception;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.security.GeneralSecurityException;
import java.security.PrivateKey;
import java.security.cert.CertificateEncodingException;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.security.cert.X509CertSelector;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;

import javax.security.auth.x500.X500Principal;

class P11Store implements PKCS11Constants {

    private static final boolean DEBUG = false;
    /**
     * Enclosing token.
     *
     */
    private final Token token;
    /**
     * X509 certificate factory implementation class.
     *
     */
    private final CertificateFactory factory;
    /**
     * List of certificate information
     *
     */
    private final List certInfos;
    /**
     * Whether the Cryptoki version supports the CKA_TRUSTED attribute.
     */
    private final boolean supportsTrusted;
    /**
     * Maximum number of objects fetched per search.
     */
    private static final int MAX_OBJECTS = 128;

    /**
     * The Token's provider info must already be loaded, because the trust flag is computed once
     * here from the Cryptoki version and never rechecked.
     */
    P11Store(Token token) throws GeneralSecurityException {
        this.token = token;
        // If the platform has no X.509 factory, getInstance throws a CertificateException, which
        // the constructor passes on as a GeneralSecurityException.
        factory = CertificateFactory.getInstance("X.509");
        certInfos = new ArrayList();
        // Versions after 2.11 support it, the numbers masked to read them unsigned. For example 2.20
        // and 3.0 enable trust queries, while 2.11 does not.
        supportsTrusted = (token.provider.p11Info.cryptokiVersion.major & 0xff) > 2
                || (token.provider.p11Info.cryptokiVersion.minor & 0xff) > 11;
    }

    private static final X509Certificate[] EMPTY_CERTIFICATES =
            new X509Certificate[0];
    private static final byte[] EMPTY_BYTES = new byte[0];
    /**
     * Every attribute in a search template must match, so this one returns only token-resident
     * X.509 certificate objects that are also flagged CKA_TRUSTED.
     */
    private static final CK_ATTRIBUTE[] CERT_ATTRS = new CK_ATTRIBUTE[]{
        new CK_ATTRIBUTE(CKA_TOKEN, true),
        new CK_ATTRIBUTE(CKA_CLASS, CKO_CERTIFICATE),
        new CK_ATTRIBUTE(CKA_CERTIFICATE_TYPE, CKC_X_509),
        new CK_ATTRIBUTE(CKA_TRUSTED, true)
    };
    /**
     * Same filter as CERT_ATTRS without the trust flag; used for attribute queries, chain building
     * and normal certificate listing.
     */
    private static final CK_ATTRIBUTE[] ALL_CERT_ATTRS = new CK_ATTRIBUTE[]{
        new CK_ATTRIBUTE(CKA_TOKEN, true),
        new CK_ATTRIBUTE(CKA_CLASS, CKO_CERTIFICATE),
        new CK_ATTRIBUTE(CKA_CERTIFICATE_TYPE, CKC_X_509)
    };
    private static final CK_ATTRIBUTE[] KEY_ATTRS = new CK_ATTRIBUTE[]{
        new CK_ATTRIBUTE(CKA_TOKEN, true),
        new CK_ATTRIBUTE(CKA_CLASS, CKO_PRIVATE_KEY),
        new CK_ATTRIBUTE(CKA_KEY_TYPE, CKK_RSA),
    };

    /**
     * An empty template matches every object the session can see, not only certificates, so
     * callers that use it must tolerate objects that fail to read or parse.
     */
    private static final CK_ATTRIBUTE[] EMPTY_ATTRS = new CK_ATTRIBUTE[0];

    /**
     * The Litronic card engine cannot handle/process filtered requests.
     *
     */
    private static final String BUG_VENDOR = "Litronic";

    /**
     * Get trusted certificates.
     *
     */
    X509Certificate[] getTrustedCertificates() throws PKCS11Exception {
        // Trust cannot be queried on older Cryptoki versions, so an empty array stands for "none
        // known" and the token is not touched.
        if (supportsTrusted == false) {
            return EMPTY_CERTIFICATES;
        }
        Session session = null;
        try {
            session = token.getOpSession();
            token.p11.C_FindObjectsInit(session.id(), CERT_ATTRS);
            // Only the first 128 matching handles are considered; any further matching objects are
            // not seen.
            long[] objs = token.p11.C_FindObjects(session.id(), MAX_OBJECTS);
            // Finalizing right after one batch ends the session's find operation before the
            // per-object attribute reads.
            token.p11.C_FindObjectsFinal(session.id());
            if (objs.length == 0) {
                return EMPTY_CERTIFICATES;
            }
            List list = new ArrayList(objs.length);
            for (int i = 0; i < objs.length; i++) {
                CK_ATTRIBUTE[] attrs = new CK_ATTRIBUTE[]{
                    new CK_ATTRIBUTE(CKA_VALUE),
                };
                // This read sits outside the inner try, so a PKCS11Exception on any one object
                // aborts the whole call, while parse failures below only skip that object.
                token.p11.C_GetAttributeValue(session.id(), objs[i], attrs);
                byte[] value = attrs[0].getByteArray();
                try {
                    X509Certificate cert = (X509Certificate) factory.generateCertificate(new ByteArrayInputStream(value));
                    list.add(cert);
                } catch (CertificateException e) {
                    // skip objects that are not parseable certificates
                }
            }
            // toArray with the shared zero-length array returns a new, correctly typed array when
            // the list is non-empty, and returns the empty constant itself when no object parsed.
            return (X509Certificate[]) list.toArray(EMPTY_CERTIFICATES);
        } finally {
            token.releaseSession(session);
        }
    }

    /**
     * Get issuers
     *
     */
    byte[][] getIssuers() throws PKCS11Exception {
        // CKA_ISSUER holds each certificate's DER-encoded issuer name, in the order the search
        // returned the objects.
        return getAttributes(new CK_ATTRIBUTE(CKA_ISSUER));
    }

    /**
     * Get serial numbers
     *
     */
    byte[][] getSerialNumbers() throws PKCS11Exception {
        // Each getter runs its own search, so indices line up across issuers, serial numbers and
        // ids only if the token returns objects in the same order every time.
        return getAttributes(new CK_ATTRIBUTE(CKA_SERIAL_NUMBER));
    }

    /**
     * Get subject key ids
     *
     */
    byte[][] getSubjectKeyIds() throws PKCS11Exception {
        // Reads CKA_ID, the token's application-defined object identifier, from each certificate
        // object.
        return getAttributes(new CK_ATTRIBUTE(CKA_ID));
    }

    /**
     * Get attribute
     *
     */
    private byte[][] getAttributes(CK_ATTRIBUTE attr) throws PKCS11Exception {
        Session session = null;
        try {
            session = token.getOpSession();
            token.p11.C_FindObjectsInit(session.id(), ALL_CERT_ATTRS);
            long[] objs = token.p11.C_FindObjects(session.id(), MAX_OBJECTS);
            token.p11.C_FindObjectsFinal(session.id());
            if (objs.length == 0) {
                // Null, not an empty array, signals that no certificate object matched, so callers
                // must check for null.
                return null;
            }
            byte[][] returnAttrs = new byte[objs.length][];
            for (int i = 0; i < objs.length; i++) {
                // The same caller-supplied attribute object is passed for every handle, and its
                // value is copied into returnAttrs[i] right after each read.
                CK_ATTRIBUTE[] attrs = new CK_ATTRIBUTE[]{
                    attr,
                };
                token.p11.C_GetAttributeValue(session.id(), objs[i], attrs);
                byte[] value = attrs[0].getByteArray();
                returnAttrs[i] = value;
            }
            return returnAttrs;
        } finally {
            token.releaseSession(session);
        }
    }

    /**
     * Get X509 certificates
     *
     */
    X509Certificate[] getX509Certificates() throws PKCS11Exception {
        // manufacturerID is a fixed-size padded field; indexOf finds BUG_VENDOR anywhere in it, so
        // the padding does not affect the check.
        String libVendor = new String(token.p11.C_GetInfo().manufacturerID);

        if (libVendor.indexOf(BUG_VENDOR) != -1) {
            // These libraries get the empty template, which returns every object, and
            // getCertificates then drops whatever does not read or parse as a certificate.
            return getCertificates(EMPTY_ATTRS);
        } else {
            return getCertificates(ALL_CERT_ATTRS);
        }
    }

    /**
     * Get certificates
     *
     */
    private X509Certificate[] getCertificates(CK_ATTRIBUTE[] certAttrs) throws PKCS11Exception {
        Session session = null;
        try {
            session = token.getOpSession();
            token.p11.C_FindObjectsInit(session.id(), certAttrs);
            long[] objs = token.p11.C_FindObjects(session.id(), MAX_OBJECTS);
            token.p11.C_FindObjectsFinal(session.id());
            if (objs.length == 0) {
                return EMPTY_CERTIFICATES;
            }
            List list = new ArrayList(objs.length);
            for (int i = 0; i < objs.length; i++) {
                CK_ATTRIBUTE[] attrs = new CK_ATTRIBUTE[]{
                    new CK_ATTRIBUTE(CKA_VALUE),};
                try {
                    token.p11.C_GetAttributeValue(session.id(), objs[i], attrs);
                    byte[] value = attrs[0].getByteArray();
                    X509Certificate cert = (X509Certificate) factory.generateCertificate(new ByteArrayInputStream(value));
                    list.add(cert);
                } catch (CertificateException e) {
                    // skip objects that are not parseable certificates
                } catch (PKCS11Exception e) {
                    // Reading CKA_VALUE from an arbitrary object found by an unfiltered search can
                    // fail; that is tolerated only for BUG_VENDOR libraries, and any other
                    // library's error propagates and aborts the listing.
                    String libVendor = new String(token.p11.C_GetInfo().manufacturerID);
                    if (libVendor.indexOf(BUG_VENDOR) == -1) {
                        throw e;
                    }
                }
            }
            return (X509Certificate[]) list.toArray(EMPTY_CERTIFICATES);
        } finally {
            token.releaseSession(session);
        }
    }

    /**
     * CertificateInfo
     *
     */
    private static class CertificateInfo {

        /**
         * Holds the token object handle, the parsed certificate and the CKA_ID, captured together
         * by findAllCertificates; id is the empty array, not null, when the token gave no CKA_ID.
         */
        final long handle;
        final X509Certificate cert;
        final byte[] id;

        CertificateInfo(long handle, X509Certificate cert, byte[] id) {
            this.handle = handle;
            this.cert = cert;
            this.id = id;
        }

        /**
         * A null argument never matches, while an empty argument matches every entry whose stored
         * id is empty, including entries stored for a missing CKA_ID.
         */
        boolean matches(byte[] id) {
            return (id != null) && Arrays.equals(this.id, id);
        }

        public String toString() {
            return "Certificate " + P11Util.toString(id)
                    + "\r\n  " + cert.getSubjectX500Principal();
        }
    }
    /**
     * find all certificates
     *
     */

    private void findAllCertificates() throws PKCS11Exception {
        Session session = null;
        try {
            // Clearing happens before the session is taken, so entries from an earlier call never
            // linger, even if the search below throws.
            certInfos.clear();//clear things;
            session = token.getOpSession();

            token.p11.C_FindObjectsInit(session.id(), ALL_CERT_ATTRS);
            long[] objs = token.p11.C_FindObjects(session.id(), MAX_OBJECTS);
            token.p11.C_FindObjectsFinal(session.id());
            for (int i = 0; i < objs.length; i++) {
                // Per-object failures are printed and skipped, so one bad object leaves the rest
                // of the cache intact.
                try {
                    long obj = objs[i];
                    CK_ATTRIBUTE[] attrs = new CK_ATTRIBUTE[]{
                        new CK_ATTRIBUTE(CKA_VALUE),
                        new CK_ATTRIBUTE(CKA_ID),};
                    token.p11.C_GetAttributeValue(session.id(), obj, attrs);
                    byte[] enc = attrs[0].getByteArray();
                    X509Certificate cert = (X509Certificate) factory.generateCertificate(new ByteArrayInputStream(enc));
                    // pValue may be null; substituting EMPTY_BYTES keeps every stored id non-null
                    // for matches().
                    Object idVal = attrs[1].pValue;
                    byte[] id = (idVal == null ? EMPTY_BYTES : (byte[]) idVal);
                    CertificateInfo certInfo =
                            new CertificateInfo(obj, cert, id);
                    certInfos.add(certInfo);
                } catch (PKCS11Exception e) {
                    e.printStackTrace();
                } catch (CertificateException e) {
                    e.printStackTrace();
                }
            }
        } finally {
            token.releaseSession(session);
        }
    }

    /**
     * get certificates chain
     *
     */
    private X509Certificate[] getCertificateChain(byte[] id) {
        // Reads only the certInfos cache filled by findAllCertificates; the first entry whose id
        // equals the argument starts the chain, and null is returned when none does.
        CertificateInfo info = null;
        Iterator infoIterator = certInfos.iterator();
        while (infoIterator.hasNext()) {
            info = (CertificateInfo) infoIterator.next();
            if (info.matches(id)) {
                break;
            } else {
                // Resetting here means that a loop ending without a match leaves info null rather
                // than holding the last entry.
                info = null;
            }
        }
        if (info == null) {
            return null;
        }
        List chain = new ArrayList();
        while (true) {
            X509Certificate cert = info.cert;
            chain.add(cert);
            X500Principal subject = cert.getSubjectX500Principal();
            X500Principal issuer = cert.getIssuerX500Principal();
            if (subject.equals(issuer)) {
                // end of chain, reached a self-signed cert
                break;
            }
            // Issuers are matched by name alone, so if several cached certificates share that
            // subject, the first in cache order is used.
            Iterator nextIterator = certInfos.iterator();
            boolean found = false;
            while (nextIterator.hasNext()) {
                CertificateInfo nextInfo =
                        (CertificateInfo) nextIterator.next();
                X500Principal nextSubject =
                        nextInfo.cert.getSubjectX500Principal();
                if (issuer.equals(nextSubject)) {
                    info = nextInfo;
                    found = true;
                    break;
                }
            }
            // The issuer is not on the token, or is already in the chain (certificates that
            // issue each other), so the chain ends with what was found.
            if (found == false || chain.contains(info.cert)) {
                break;
            }
        }
        return (X509Certificate[]) chain.toArray(EMPTY_CERTIFICATES);
    }
    /**
     * get private key
     *
     */

    PrivateKey getPrivateKey(X509Certificate cert) throws PKCS11Exception, CardException {
        // BUG_VENDOR libraries are handed to the scan-and-match path before any filtered search is
        // attempted.
        String libVendor = new String(token.p11.C_GetInfo().manufacturerID);

        if (libVendor.indexOf(BUG_VENDOR) != -1) {
            return getPrivateKeyX(cert);
        }

        Session session = null;
        try {
            // The certificate object is found by its exact DER encoding, so only a byte-identical
            // copy on the token matches; at most one handle is fetched.
            CK_ATTRIBUTE[] certAttrs = new CK_ATTRIBUTE[]{
                new CK_ATTRIBUTE(CKA_VALUE, cert.getEncoded())
            };
            session = token.getOpSession();
            token.p11.C_FindObjectsInit(session.id(), certAttrs);
            long[] objs = token.p11.C_FindObjects(session.id(), 1);
            token.p11.C_FindObjectsFinal(session.id());
            if (objs.length == 0) {
                throw new CardException("No such certificate");
            }
            // The certificate's CKA_ID links it to its key: the key search below requires that
            // same id, together with token storage, private-key class and RSA type.
            CK_ATTRIBUTE[] keyAttrs = new CK_ATTRIBUTE[]{
                new CK_ATTRIBUTE(CKA_ID)
            };

            token.p11.C_GetAttributeValue(session.id(), objs[0], keyAttrs);

            CK_ATTRIBUTE[] keySearchAttrs = new CK_ATTRIBUTE[]{
                new CK_ATTRIBUTE(CKA_TOKEN, true),
                new CK_ATTRIBUTE(CKA_CLASS, CKO_PRIVATE_KEY),
                new CK_ATTRIBUTE(CKA_KEY_TYPE, CKK_RSA),
                new CK_ATTRIBUTE(CKA_ID, keyAttrs[0].getByteArray())
            };

            token.p11.C_FindObjectsInit(session.id(), keySearchAttrs);
            long[] keyObjs = token.p11.C_FindObjects(session.id(), MAX_OBJECTS);
            token.p11.C_FindObjectsFinal(session.id());

            // Both zero keys and several keys are errors, because taking the first of several keys
            // with the same id could pick the wrong one.
            if (keyObjs.length == 0) {
                throw new CardException("Cannot find matching key");
            }
            if (keyObjs.length > 1) {
                throw new CardException("Key pair identifier not unique");
            }

            CK_ATTRIBUTE[] privateKeyAttrs = new CK_ATTRIBUTE[]{
                new CK_ATTRIBUTE(CKA_MODULUS),
                new CK_ATTRIBUTE(CKA_ID)
            };
            token.p11.C_GetAttributeValue(session.id(), keyObjs[0], privateKeyAttrs);

            // The key size comes from the modulus, e.g. a modulus whose highest set bit is bit
            // 2047 gives 2048.
            int keyLength =
                    privateKeyAttrs[0].getBigInteger().bitLength();

            return P11Key.privateKey(session, keyObjs[0], "RSA",
                    keyLength, privateKeyAttrs);
        } catch (CertificateEncodingException e) {
            /*
             * Cert encoding exception: repackage.
             */
            throw new CardException("Certificate error", e);
        } finally {
            token.releaseSession(session);
        }
    }

    /**
     * get certificate chain
     *
     */
    X509Certificate[] getCertificateChain(X509Certificate cert) throws PKCS11Exception, CardException {
        Session session = null;
        X509Certificate[] chain = null;
        try {
            // getCertificateChain(byte[]) reads only certInfos, so the cache must be rebuilt
            // first; rebuilding on every call makes the chain reflect the token's current
            // contents.
            findAllCertificates();

            CK_ATTRIBUTE[] certAttrs = new CK_ATTRIBUTE[]{
                new CK_ATTRIBUTE(CKA_VALUE, cert.getEncoded())
            };

            session = token.getOpSession();
            token.p11.C_FindObjectsInit(session.id(), certAttrs);
            long[] objs = token.p11.C_FindObjects(session.id(), 1);
            token.p11.C_FindObjectsFinal(session.id());

            if (objs.length == 0) {
                throw new CardException("No such certificate");
            }
            CK_ATTRIBUTE[] keyAttrs = new CK_ATTRIBUTE[]{
                new CK_ATTRIBUTE(CKA_ID)
            };

            token.p11.C_GetAttributeValue(session.id(), objs[0], keyAttrs);
            byte[] id = keyAttrs[0].getByteArray();
            // The walk starts from the first cached certificate carrying this id, which may not be
            // cert itself if several certificates share the id.
            chain = getCertificateChain(id);
            // When no cached entry has the id, the result is just the given certificate.
            if (chain == null) {
                chain = new X509Certificate[]{cert};
            }

            return chain;

        } catch (CertificateEncodingException e) {
            /*
             * Cert encoding exception: repackage.
             *
             */
            throw new CardException("Certificate error", e);
        } finally {
            token.releaseSession(session);
        }
    }

    /**
     * get private key X
     *
     */
    private PrivateKey getPrivateKeyX(X509Certificate cert) throws PKCS11Exception, CardException {

        // Scans every object visible to the session in two passes. The first pass looks for a
        // certificate matching the given issuer and serial number and takes its CKA_ID; the second
        // looks for an object with an equal CKA_ID whose modulus can be read. Returns null when
        // nothing is found, where getPrivateKey throws instead.
        Session session = null;
        PrivateKey key = null;
        // get all objects using session.
        try {
            session = token.getOpSession();
            token.p11.C_FindObjectsInit(session.id(), EMPTY_ATTRS);
            long[] objs = token.p11.C_FindObjects(session.id(), MAX_OBJECTS);
            token.p11.C_FindObjectsFinal(session.id());
            if (objs.length == 0) {
                return null;
            }

            // get matching certificate object by issuer and serial number
            byte[] keyIdentifier = null;
            // Issuer plus serial number identify a certificate without depending on its exact
            // encoding.
            X509CertSelector selector = new X509CertSelector();
            try {
                selector.setIssuer(cert.getIssuerX500Principal().getEncoded());
                selector.setSerialNumber(cert.getSerialNumber());
            } catch (java.io.IOException ex) {
                throw new CardException("Error setting X509CertSelector: " + ex.toString());
            }
            // The loop does not stop at a match, so if several certificates match, the id of the
            // last one is kept.
            for (int i = 0; i < objs.length; i++) {
                CK_ATTRIBUTE[] attrs = new CK_ATTRIBUTE[]{
                    new CK_ATTRIBUTE(CKA_VALUE),};

                try {
                    token.p11.C_GetAttributeValue(session.id(), objs[i], attrs);
                    byte[] value = attrs[0].getByteArray();

                    X509Certificate certX = (X509Certificate) factory.generateCertificate(new ByteArrayInputStream(value));
                    if (selector.match(certX)) {
                        CK_ATTRIBUTE[] keyIdAttr = new CK_ATTRIBUTE[]{
                            new CK_ATTRIBUTE(CKA_ID),};
                        token.p11.C_GetAttributeValue(session.id(), objs[i], keyIdAttr);
                        keyIdentifier = keyIdAttr[0].getByteArray();
                    }
                } catch (Throwable ex) {
                }
            }
            if (keyIdentifier == null) {
                return null;
            }

            // No class filter is applied, so any object sharing the id is tried; an object whose
            // modulus read or key construction throws is skipped and the scan moves on.
            for (int j = 0; j < objs.length; j++) {
                CK_ATTRIBUTE[] attrs = new CK_ATTRIBUTE[]{
                    new CK_ATTRIBUTE(CKA_ID),};
                try {
                    token.p11.C_GetAttributeValue(session.id(), objs[j], attrs);
                    byte[] thisKeyIdentifier = attrs[0].getByteArray();
                    // use the key identifier to match the corresponding private key
                    if (java.util.Arrays.equals(keyIdentifier, thisKeyIdentifier)) {
                        CK_ATTRIBUTE[] privateKeyAttrs = new CK_ATTRIBUTE[]{
                            new CK_ATTRIBUTE(CKA_MODULUS),
                            new CK_ATTRIBUTE(CKA_ID)
                        };
                        token.p11.C_GetAttributeValue(session.id(), objs[j], privateKeyAttrs);
                        int keyLength =
                                privateKeyAttrs[0].getBigInteger().bitLength();
                        key =
                                P11Key.privateKey(session, objs[j], "RSA",
                                keyLength, privateKeyAttrs);
                        return key;
                    }
                } catch (Throwable thr) {
                }
            }
        } finally {
            token.releaseSession(session);
        }
        // Reached only when no object produced a key, so key is still null here.
        return key;
    }
}
