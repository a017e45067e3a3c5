/*
 * Builds a detached S/MIME signature over a MIME part. addSigner and addCertificatesAndCRLs only
 * collect data into lists, and generate reads those lists. generate canonicalizes the content once
 * and has each Signer make a SignerInfo over those same bytes. It then wraps the SignerInfos, the
 * certificates and the CRLs in a SignedData with no encapsulated content, and puts that data's DER
 * encoding next to the content in a multipart/signed. Each signer's private key operation is a
 * pair of calls on its PrivateKeyActionListener, initSign and then sign. Calling generate again
 * reuses every signer, certificate and CRL added so far.
 */
package com.sun.messaging.smime.security.bcext.sign;

import com.sun.messaging.smime.applet.AppletLogger;
import com.sun.messaging.smime.security.PrivateKeyActionListener;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.security.GeneralSecurityException;
import java.security.InvalidKeyException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.Provider;
import java.security.Security;
import java.security.SignatureException;
import java.security.cert.CRL;
import java.security.cert.CertStore;
import java.security.cert.CertStoreException;
import java.security.cert.Certificate;
import java.security.cert.X509CRL;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Date;
import java.util.Enumeration;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import javax.activation.DataHandler;
import javax.mail.Header;
import javax.mail.MessagingException;
import javax.mail.Session;
import javax.mail.internet.MimeBodyPart;
import javax.mail.internet.MimeMessage;
import javax.mail.internet.MimeMultipart;
import javax.mail.util.ByteArrayDataSource;

import org.bouncycastle.asn1.ASN1Encodable;
import org.bouncycastle.asn1.ASN1EncodableVector;
import org.bouncycastle.asn1.ASN1Object;
import org.bouncycastle.asn1.ASN1Set;
import org.bouncycastle.asn1.DERNull;
import org.bouncycastle.asn1.DERObjectIdentifier;
import org.bouncycastle.asn1.DEROctetString;
import org.bouncycastle.asn1.DERSet;
import org.bouncycastle.asn1.cms.Attribute;
import org.bouncycastle.asn1.cms.AttributeTable;
import org.bouncycastle.asn1.cms.CMSAttributes;
import org.bouncycastle.asn1.cms.CMSObjectIdentifiers;
import org.bouncycastle.asn1.cms.ContentInfo;
import org.bouncycastle.asn1.cms.IssuerAndSerialNumber;
import org.bouncycastle.asn1.cms.SignedData;
import org.bouncycastle.asn1.cms.SignerIdentifier;
import org.bouncycastle.asn1.cms.SignerInfo;
import org.bouncycastle.asn1.cms.Time;
import org.bouncycastle.asn1.pkcs.PKCSObjectIdentifiers;
import org.bouncycastle.asn1.x500.X500Name;
import org.bouncycastle.asn1.x509.AlgorithmIdentifier;
import org.bouncycastle.mail.smime.SMIMEException;
import org.bouncycastle.mail.smime.SMIMESignedGenerator;
import org.bouncycastle.mail.smime.util.CRLFOutputStream;

/**
 * Makes a multipart/signed S/MIME message with a detached PKCS#7 signature whose private key
 * operation is done by a PrivateKeyActionListener, so the key never leaves the token. The
 * content is canonicalized (CRLF line ends) and frozen before it is digested, the signed
 * attributes are built here, and only the digest of their DER encoding goes to the listener.
 */
public class SMIMESignedActionGenerator {

    /**
     * This same string is the ByteArrayDataSource type and the explicit Content-Type header of the
     * signature part, so the two always agree.
     */
    private static final String DETACHED_SIGNATURE_TYPE =
            "application/pkcs7-signature; name=smime.p7s; smime-type=signed-data";

    // digest OID, JCE digest name, signature name prefix, micalg name
    private static final String[][] DIGESTS = {
        { SMIMESignedGenerator.DIGEST_SHA1, "SHA-1", "SHA1", "sha1" },
        { SMIMESignedGenerator.DIGEST_MD5, "MD5", "MD5", "md5" },
        { SMIMESignedGenerator.DIGEST_SHA224, "SHA-224", "SHA224", "sha224" },
        { SMIMESignedGenerator.DIGEST_SHA256, "SHA-256", "SHA256", "sha256" },
        { SMIMESignedGenerator.DIGEST_SHA384, "SHA-384", "SHA384", "sha384" },
        { SMIMESignedGenerator.DIGEST_SHA512, "SHA-512", "SHA512", "sha512" }
    };

    /**
     * Holds Signer objects in the order addSigner was called, and generate emits SignerInfos in
     * that order.
     */
    private List m_signers = new ArrayList();
    /**
     * Holds certificates as ASN.1 objects parsed from their DER encoding, ready for toSet. Each
     * addCertificatesAndCRLs call appends, so adding one store twice puts each certificate in
     * twice.
     */
    private List m_certs = new ArrayList();
    /**
     * Holds X.509 CRLs in the same parsed ASN.1 form. When this list is empty, the SignedData crls
     * field is left out.
     */
    private List m_crls = new ArrayList();

    public SMIMESignedActionGenerator() {
    }

    /**
     * Adds a signer; signer.sign receives the digest of the signed attributes and returns the
     * RSA signature value (PKCS#1 v1.5 over the DigestInfo).
     */
    public void addSigner(X509Certificate cert, String digestOID,
            AttributeTable signedAttrs, AttributeTable unsignedAttrs,
            PrivateKeyActionListener signer) throws IllegalArgumentException {
        // An unknown OID is rejected here. As a result, getDigest never returns null for a stored
        // signer, in toSignerInfo or in getMicAlg.
        if (getDigest(digestOID) == null) {
            throw new IllegalArgumentException("unknown digest algorithm " + digestOID);
        }
        // signedAttrs and unsignedAttrs may be null. toSignerInfo then adds only its three
        // mandatory signed attributes and leaves out the unsigned set.
        m_signers.add(new Signer(cert, digestOID, signedAttrs, unsignedAttrs, signer));
    }

    /**
     * The null selectors match every certificate and every CRL in the store.
     */
    public void addCertificatesAndCRLs(CertStore certStore)
            throws CertStoreException, SMIMEException {
        try {
            for (Iterator it = certStore.getCertificates(null).iterator(); it.hasNext();) {
                Certificate cert = (Certificate) it.next();
                // The encoded certificate is parsed back into an ASN1Object so that toSet can
                // place it in a DERSet unchanged.
                m_certs.add(ASN1Object.fromByteArray(cert.getEncoded()));
            }
            for (Iterator it = certStore.getCRLs(null).iterator(); it.hasNext();) {
                CRL crl = (CRL) it.next();
                // CRLs that are not X.509 have no encoding used here, so they are skipped.
                if (crl instanceof X509CRL) {
                    m_crls.add(ASN1Object.fromByteArray(((X509CRL) crl).getEncoded()));
                }
            }
        } catch (GeneralSecurityException e) {
            throw new SMIMEException("can't encode certificate or CRL", e);
        } catch (IOException e) {
            throw new SMIMEException("can't encode certificate or CRL", e);
        }
    }

    /**
     * Signs content and returns the multipart/signed holding it and the signature. provider
     * names the JCE provider for the digests and is handed to the listener; null means the
     * default providers.
     */
    public MimeMultipart generate(MimeBodyPart content, String provider)
            throws NoSuchAlgorithmException, NoSuchProviderException, SMIMEException {
        // The provider is resolved before any content work, so an unknown name fails fast. A null
        // jceProvider makes MessageDigest fall back to the default providers.
        Provider jceProvider = null;
        if (provider != null) {
            jceProvider = Security.getProvider(provider);
            if (jceProvider == null) {
                throw new NoSuchProviderException("provider " + provider + " not found");
            }
        }
        try {
            // These bytes are used twice: each signer digests them, and signedPart is parsed from
            // them. The part that is sent is therefore byte for byte what was signed.
            byte[] canonical = canonicalize(content);
            MimeBodyPart signedPart = new MimeBodyPart(new ByteArrayInputStream(canonical));

            ASN1EncodableVector digestAlgs = new ASN1EncodableVector();
            ASN1EncodableVector signerInfos = new ASN1EncodableVector();
            // This set keeps first-seen order and drops repeats. For example, signers using
            // SHA-256, SHA-1 and SHA-256 give digestAlgorithms {SHA-256, SHA-1} and micalg
            // "sha256,sha1".
            Set digestOIDs = new LinkedHashSet();
            for (Iterator it = m_signers.iterator(); it.hasNext();) {
                Signer signer = (Signer) it.next();
                AlgorithmIdentifier digAlg = new AlgorithmIdentifier(
                        new DERObjectIdentifier(signer.digestOID), DERNull.INSTANCE);
                // add returns true only for an OID not seen before, so each digest algorithm
                // appears once in the SignedData.
                if (digestOIDs.add(signer.digestOID)) {
                    digestAlgs.add(digAlg);
                }
                signerInfos.add(signer.toSignerInfo(digAlg, canonical, jceProvider));
            }

            // A ContentInfo of type data with null content is what makes the signature detached.
            // toSet returns null for empty lists, which leaves the optional fields out.
            SignedData signedData = new SignedData(new DERSet(digestAlgs),
                    new ContentInfo(CMSObjectIdentifiers.data, null),
                    toSet(m_certs), toSet(m_crls), new DERSet(signerInfos));
            // The whole ContentInfo is DER encoded, and these bytes become the body of smime.p7s.
            byte[] encoded = new ContentInfo(CMSObjectIdentifiers.signedData, signedData)
                    .getEncoded(ASN1Encodable.DER);

            MimeBodyPart sig = new MimeBodyPart();
            sig.setDataHandler(new DataHandler(
                    new ByteArrayDataSource(encoded, DETACHED_SIGNATURE_TYPE)));
            sig.setHeader("Content-Type", DETACHED_SIGNATURE_TYPE);
            sig.setHeader("Content-Disposition", "attachment; filename=\"smime.p7s\"");
            sig.setHeader("Content-Description", "S/MIME Cryptographic Signature");
            // The DER bytes are binary, so base64 transfer encoding keeps the part as text.
            sig.setHeader("Content-Transfer-Encoding", "base64");

            // The micalg parameter names every digest used by the signers, as built by getMicAlg.
            MimeMultipart mm = new MimeMultipart(
                    "signed; protocol=\"application/pkcs7-signature\"; micalg="
                    + getMicAlg(digestOIDs));
            // The content goes first and the signature second, the order multipart/signed
            // requires.
            mm.addBodyPart(signedPart);
            mm.addBodyPart(sig);
            return mm;
        } catch (MessagingException e) {
            // Every failure is wrapped in an SMIMEException that keeps the cause.
            throw new SMIMEException("can't make signed message", e);
        } catch (IOException e) {
            throw new SMIMEException("can't make signed message", e);
        } catch (InvalidKeyException e) {
            throw new SMIMEException("can't sign: " + e.getMessage(), e);
        } catch (SignatureException e) {
            throw new SMIMEException("can't sign: " + e.getMessage(), e);
        }
    }

    /**
     * Lets JavaMail settle the Content-* headers (as saveChanges does on a message) and returns
     * the part as written, with CRLF line ends: the bytes that are both signed and sent.
     */
    private static byte[] canonicalize(MimeBodyPart content)
            throws MessagingException, IOException {
        // A session-less MimeMessage is used only as a scratch object: copying the part's headers
        // in lets saveChanges start from the part's own values.
        MimeMessage msg = new MimeMessage((Session) null);
        msg.setDataHandler(content.getDataHandler());
        for (Enumeration e = content.getAllHeaders(); e.hasMoreElements();) {
            Header hdr = (Header) e.nextElement();
            msg.addHeader(hdr.getName(), hdr.getValue());
        }
        // saveChanges also adds message headers such as MIME-Version and Message-ID. The filter
        // below keeps these out of the part.
        msg.saveChanges();
        for (Enumeration e = msg.getAllHeaders(); e.hasMoreElements();) {
            Header hdr = (Header) e.nextElement();
            // Names are lowercased, so a header such as CONTENT-TYPE is copied back as well.
            if (hdr.getName().toLowerCase().startsWith("content-")) {
                content.setHeader(hdr.getName(), hdr.getValue());
            }
        }
        ByteArrayOutputStream bOut = new ByteArrayOutputStream();
        // A verifier digests the canonical form with CRLF line ends, so the bytes signed must
        // already be in that form, or the messageDigest would not match.
        OutputStream out = new CRLFOutputStream(bOut);
        content.writeTo(out);
        // flush pushes any bytes CRLFOutputStream still holds into bOut before toByteArray reads
        // it.
        out.flush();
        return bOut.toByteArray();
    }

    /**
     * Returns null for an empty list so that SignedData omits the optional field instead of
     * encoding an empty set.
     */
    private static ASN1Set toSet(List list) {
        if (list.isEmpty()) {
            return null;
        }
        ASN1EncodableVector v = new ASN1EncodableVector();
        for (Iterator it = list.iterator(); it.hasNext();) {
            v.add((ASN1Object) it.next());
        }
        return new DERSet(v);
    }

    /**
     * Looks up the DIGESTS row for an OID by linear search, and returns null when no row matches.
     */
    private static String[] getDigest(String digestOID) {
        for (int i = 0; i < DIGESTS.length; i++) {
            if (DIGESTS[i][0].equals(digestOID)) {
                return DIGESTS[i];
            }
        }
        return null;
    }

    private static String getMicAlg(Set digestOIDs) {
        StringBuffer buf = new StringBuffer();
        for (Iterator it = digestOIDs.iterator(); it.hasNext();) {
            if (buf.length() > 0) {
                buf.append(',');
            }
            buf.append(getDigest((String) it.next())[3]);
        }
        // More than one name is quoted because a comma-separated list must be quoted as a header
        // parameter value. A single SHA-1 signer gives micalg=sha1.
        return digestOIDs.size() > 1 ? "\"" + buf + "\"" : buf.toString();
    }

    /**
     * Holds the arguments of one addSigner call until generate turns them into a SignerInfo.
     */
    private static class Signer {
        X509Certificate cert;
        String digestOID;
        AttributeTable signedAttrs;
        AttributeTable unsignedAttrs;
        PrivateKeyActionListener listener;

        Signer(X509Certificate cert, String digestOID, AttributeTable signedAttrs,
                AttributeTable unsignedAttrs, PrivateKeyActionListener listener) {
            this.cert = cert;
            this.digestOID = digestOID;
            this.signedAttrs = signedAttrs;
            this.unsignedAttrs = unsignedAttrs;
            this.listener = listener;
        }

        SignerInfo toSignerInfo(AlgorithmIdentifier digAlg, byte[] content, Provider provider)
                throws NoSuchAlgorithmException, NoSuchProviderException, InvalidKeyException,
                SignatureException, IOException {
            String[] digest = getDigest(digestOID);
            // digest[1] is the JCE name, such as "SHA-256". md is reused below, which works
            // because digest() resets it after each use.
            MessageDigest md = provider == null ? MessageDigest.getInstance(digest[1])
                    : MessageDigest.getInstance(digest[1], provider);

            // These three mandatory attributes are always built here. contentType is data,
            // signingTime is the current time, and messageDigest is the hash of the canonical
            // content.
            ASN1EncodableVector attrs = new ASN1EncodableVector();
            attrs.add(new Attribute(CMSAttributes.contentType,
                    new DERSet(CMSObjectIdentifiers.data)));
            attrs.add(new Attribute(CMSAttributes.signingTime,
                    new DERSet(new Time(new Date()))));
            attrs.add(new Attribute(CMSAttributes.messageDigest,
                    new DERSet(new DEROctetString(md.digest(content)))));
            if (signedAttrs != null) {
                ASN1EncodableVector extra = signedAttrs.toASN1EncodableVector();
                for (int i = 0; i < extra.size(); i++) {
                    Attribute attr = Attribute.getInstance(extra.get(i));
                    DERObjectIdentifier type = attr.getAttrType();
                    // Caller attributes of the three mandatory types are dropped, so they can
                    // neither duplicate nor override the values built above.
                    if (!type.equals(CMSAttributes.contentType)
                            && !type.equals(CMSAttributes.signingTime)
                            && !type.equals(CMSAttributes.messageDigest)) {
                        attrs.add(attr);
                    }
                }
            }
            // This one set object is both hashed and stored in the SignerInfo, so the encoding the
            // token signs is the one a verifier re-encodes.
            ASN1Set signedSet = new DERSet(attrs);

            // the token gets the hash of the signed attributes and signs it as a DigestInfo
            byte[] hash = md.digest(signedSet.getEncoded(ASN1Encodable.DER));
            // The name is built from digest[2], so SHA-256 gives "SHA256withRSA". initSign must
            // come before sign.
            listener.initSign(digest[2] + "withRSA", provider);
            byte[] signature = listener.sign(hash);
            // A null result becomes a SignatureException, so a SignerInfo is never built with an
            // empty signature value.
            if (signature == null) {
                throw new SignatureException("the token returned no signature");
            }
            AppletLogger.log("Signed attributes with " + digest[2] + "withRSA");

            ASN1Set unsignedSet = null;
            // An absent or empty table gives a null unsigned set, which SignerInfo leaves out.
            if (unsignedAttrs != null && unsignedAttrs.size() > 0) {
                unsignedSet = new DERSet(unsignedAttrs.toASN1EncodableVector());
            }
            // The issuer is parsed from the certificate's own encoded principal, so
            // IssuerAndSerialNumber carries its exact DER bytes.
            X500Name issuer = X500Name.getInstance(
                    ASN1Object.fromByteArray(cert.getIssuerX500Principal().getEncoded()));
            // The signature algorithm is rsaEncryption with NULL parameters, and the digest
            // algorithm is given separately in digAlg.
            return new SignerInfo(
                    new SignerIdentifier(new IssuerAndSerialNumber(issuer, cert.getSerialNumber())),
                    digAlg, signedSet,
                    new AlgorithmIdentifier(PKCSObjectIdentifiers.rsaEncryption, DERNull.INSTANCE),
                    new DEROctetString(signature), unsignedSet);
        }
    }
}
