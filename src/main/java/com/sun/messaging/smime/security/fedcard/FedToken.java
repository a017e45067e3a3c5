/*
 * Presents the tokens of all readers in a FedReader as one token named "FED". The certificate
 * getters ask each valid underlying token for its user certificates and deduplicate them by a key
 * made of the issuer DN name followed by the serial number. They also record in cert2Reader which
 * reader supplied each certificate. getCertificateChain, sign, decrypt and getProviderName rebuild
 * the same key and pass the call to that reader's current token, so a certificate must first have
 * been returned by a getUserCertificates method on this instance. cert2Reader only receives put
 * calls, so its mappings persist across calls.
 */
package com.sun.messaging.smime.security.fedcard;

import com.sun.messaging.smime.applet.AppletLogger;
import com.sun.messaging.smime.security.cardapi.CardAdmin;
import com.sun.messaging.smime.security.cardapi.CardException;
import com.sun.messaging.smime.security.cardapi.CardReader;
import com.sun.messaging.smime.security.cardapi.CardToken;

import java.security.InvalidKeyException;
import java.security.SignatureException;
import java.security.cert.X509CertSelector;
import java.security.cert.X509Certificate;
import java.util.Hashtable;

import javax.crypto.BadPaddingException;

public class FedToken extends CardToken {
    
    private final FedReader fedReader;
    private CardAdmin admin;
    /**
     * Maps issuer-DN-plus-serial strings to the CardReader last recorded for that certificate;
     * only the getUserCertificates methods add entries.
     */
    private Hashtable cert2Reader;
    
    FedToken(FedReader reader) throws CardException {
        super("FED");
        this.fedReader = reader;
        this.cert2Reader = new Hashtable(4);
    }
    
    @Override
    public void registerCardAdmin(CardAdmin admin) {
        // Stores the admin only; it is not passed on to the underlying tokens.
        this.admin = admin;
    }
    
    @Override
    public boolean isValid() throws CardException {
        // check if any one of the token is valid
        CardToken tk;
        boolean isValid = false;
        CardReader[] readers = fedReader.getReaders();
        
        // Returns true as soon as one reader has a non-null token reporting valid; if no reader
        // does, the result is false.
        for (int i = 0; i < readers.length; i ++) {
            tk = readers[i].getToken();
            if (tk != null && tk.isValid() == true) {
                isValid = true;
                break;
            }
        }
        
        return isValid;
    }
    
// TODO
    @Override
    public X509Certificate[] getTrustedCertificates() throws CardException {
        throw new CardException("This method has not been implemented in FedToken. TODO!");
    }
    
// TODO
    public X509Certificate[] getTrustedCertificates(String providerName) throws CardException {
        throw new CardException("This method has not been implemented in FedToken. TODO!");
    }
    
    @Override
    public X509Certificate[] getUserCertificates() throws CardException {
        AppletLogger.log("CardApi: Retrieving all user certs");
        Hashtable allCerts = new Hashtable(3);
        CardToken tk;
        X509Certificate[] certs;
        CardReader[] readers = fedReader.getReaders();
        AppletLogger.log("CardApi: Readers: " + readers.length);
        
        for (int i = 0; i < readers.length; i++) {
            tk = readers[i].getToken();
            // Readers whose token is null or invalid are skipped, so a removed card contributes
            // nothing rather than failing the call.
            if (tk != null && tk.isValid() == true) {
                AppletLogger.log("CardApi: Retrieving user certs from: " + tk.getProviderName());
                certs = tk.getUserCertificates();
                for (int j = 0; j < certs.length; j++) {
                    // For issuer "CN=CA" and serial 12 the key is "CN=CA12". The same certificate
                    // on two readers gives one key, and within a call the first reader in array
                    // order keeps it.
                    String uniqueId = certs[j].getIssuerDN().getName() + certs[j].getSerialNumber().toString();
                    if (allCerts.containsKey(uniqueId) == false) {
                        allCerts.put(uniqueId, certs[j]);
                        // allCerts is local but cert2Reader is not, so a later call in which
                        // another reader reports this certificate first replaces the mapping.
                        cert2Reader.put(uniqueId, readers[i]);
                        AppletLogger.log("CardApi: Got cert: " + certs[j].getSubjectDN().getName() + " " + certs[j].getSerialNumber().toString());
                    }
                }
            }
        }
        // Hashtable values come back in no defined order, so the result does not follow reader
        // order.
        return (X509Certificate[]) allCerts.values().toArray(new X509Certificate[0]);
    }
    
    public X509Certificate[] getUserCertificates(X509CertSelector selector, String providerName) throws CardException {
        
        // providerName must be non-empty, and selector must be non-null once any token returns
        // certificates, since match is called on it.
        if (providerName == null || providerName.length() == 0) {
            throw new CardException("Invalid provider name");
        }
        
        AppletLogger.log("CardApi: Prefered token provider: " + providerName);
        Hashtable userCerts = new Hashtable(1);
        CardToken tk;
        X509Certificate[] certs;
        CardReader[] readers = fedReader.getReaders();
        AppletLogger.log("CardApi: Readers: " + readers.length);
        
        for (int i = 0; i < readers.length; i ++) {
            
            tk = readers[i].getToken();
            
            // First pass: only tokens whose provider name equals providerName exactly,
            // case-sensitive, are searched.
            if (tk == null || tk.getProviderName().equals(providerName) == false) {
                continue;
            }
            
            if (tk != null && tk.isValid() == true) {
                AppletLogger.log("CardApi: Retrieving user certs from: " + tk.getProviderName());
                certs = tk.getUserCertificates();
                for (int j = 0; j < certs.length; j++) {
                    if (selector.match(certs[j])) {
                        String uniqueId = certs[j].getIssuerDN().getName() + certs[j].getSerialNumber().toString();
                        if (userCerts.containsKey(uniqueId) == false) {
                            userCerts.put(uniqueId, certs[j]);
                            cert2Reader.put(uniqueId, readers[i]);
                            AppletLogger.log("CardApi: Got cert: " + certs[j].getSubjectDN().getName() + " " + certs[j].getSerialNumber().toString());
                        }
                    }
                }
            }
        }
        
        // A match from the preferred provider ends the search here; other providers are consulted
        // only when it yields nothing.
        if (userCerts.size() > 0) {
            return (X509Certificate[]) userCerts.values().toArray(new X509Certificate[0]);
        }
        
    // no matching cert from the preferred provider. Try the other tokens
        for (int i = 0; i < readers.length; i ++) {
            tk = readers[i].getToken();
            
            // Second pass skips null or invalid tokens and the preferred provider, which was
            // already searched; userCerts is empty on entry, so deduplication is only among the
            // fallback tokens.
            if (tk == null || !(tk != null && tk.isValid() == true) || tk.getProviderName().equals(providerName) == true) {
                continue;
            }
            
            AppletLogger.log("CardApi: Retrieving user certs from: " + tk.getProviderName());
            certs = tk.getUserCertificates();
            for (int j = 0; j < certs.length; j++) {
                if (selector.match(certs[j])) {
                    String uniqueId = certs[j].getIssuerDN().getName() + certs[j].getSerialNumber().toString();
                    if (userCerts.containsKey(uniqueId) == false) {
                        userCerts.put(uniqueId, certs[j]);
                        cert2Reader.put(uniqueId, readers[i]);
                        AppletLogger.log("CardApi: Got cert: " + certs[j].getSubjectDN().getName() + " " + certs[j].getSerialNumber().toString());
                    }
                }
            }
        }
        
        if (userCerts.size() > 0) {
            return (X509Certificate[]) userCerts.values().toArray(new X509Certificate[0]);
        }
        
        // No match anywhere gives an empty array, not an exception.
        return new X509Certificate[0];
    }
    
    @Override
    public X509Certificate[] getCertificateChain(X509Certificate cert) throws CardException {
        String uniqueId = cert.getIssuerDN().getName() + cert.getSerialNumber().toString();
        // Uses the same key as getUserCertificates; a certificate never listed by this token has
        // no entry and is rejected.
        CardReader reader = (CardReader) cert2Reader.get(uniqueId);
        if (reader == null) {
            throw new CardException("Cannot find the reader of the credential.");
        }
        
        CardToken token = reader.getToken();
        // The token is fetched again from the reader, so a card removed after its certificates
        // were listed is caught here.
        if (token == null || token.isValid() == false) {
            throw new CardException("The credential has been removed");
        }
        
        return token.getCertificateChain(cert);
        
    }
        
    @Override
    public byte[] sign(X509Certificate signatureCert, String algorithm, byte[] hash) throws CardException, InvalidKeyException, SignatureException, BadPaddingException {
        String uniqueId = signatureCert.getIssuerDN().getName() + signatureCert.getSerialNumber().toString();
        
        AppletLogger.log("CardApi: Signing with cert: " + signatureCert.getSubjectDN().getName() + " " + signatureCert.getSerialNumber().toString());
        
        CardReader reader = (CardReader) cert2Reader.get(uniqueId);
        if (reader == null) {
            AppletLogger.log("CardApi: Cannot find reader that contains: " + signatureCert.getSubjectDN().getName() + " " + signatureCert.getSerialNumber().toString());
            throw new CardException("Cannot find the reader of the credential.");
        }
        
        AppletLogger.log("CardApi: find reader");
        CardToken token = reader.getToken();
        if (token == null || token.isValid() == false) {
            AppletLogger.log("CardApi: No valid token");
            throw new CardException("No valid token");
        }
        
        AppletLogger.log("CardApi: Signing with provider: " + token.getProviderName());
        
        // Algorithm and hash pass through unchanged; the underlying token produces the signature.
        return token.sign(signatureCert, algorithm, hash);
        
    }
    
    @Override
    public byte[] decrypt(X509Certificate encryptionCert, String algorithm, byte[] encryptedData) throws CardException, InvalidKeyException, BadPaddingException {
        String uniqueId = encryptionCert.getIssuerDN().getName() + encryptionCert.getSerialNumber().toString();
        
        AppletLogger.log("CardApi: Decrypting with cert: " + encryptionCert.getSubjectDN().getName() + " " + encryptionCert.getSerialNumber().toString());
        
        CardReader reader = (CardReader) cert2Reader.get(uniqueId);
        if (reader == null) {
            AppletLogger.log("CardApi: Cannot find reader that has: " + encryptionCert.getSubjectDN().getName() + " " + encryptionCert.getSerialNumber().toString());
            throw new CardException("Cannot find the reader of the credential.");
        }
        
        AppletLogger.log("CardApi: find reader");
        CardToken token = reader.getToken();
        if (token == null || token.isValid() == false) {
            AppletLogger.log("CardApi: No valid token");
            throw new CardException("No valid token");
        }
        
        AppletLogger.log("CardApi: Decrypting with provider: " + token.getProviderName());
        
        // Routed the same way as sign: recorded reader, then its current valid token.
        return token.decrypt(encryptionCert, algorithm, encryptedData);
        
    }
    
    public String getProviderName(X509Certificate cert) throws CardException {
        String uniqueId = cert.getIssuerDN().getName() + cert.getSerialNumber().toString();
        
        // Unlike sign and decrypt, there is no check for a missing entry here, so callers must
        // pass a certificate that this token returned earlier.
        CardReader reader = (CardReader) cert2Reader.get(uniqueId);
        
        CardToken token = reader.getToken();
        
        return token.getProviderName();
    }
    
    public void shutdown() throws CardException {
        // Shuts down every reader of the FedReader, not only the token this object represents.
        fedReader.shutdown();
    }
    
}
