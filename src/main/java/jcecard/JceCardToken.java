/*
 * Serves a software key store as a card token. isValid loads the file at the path the CardAdmin
 * gives, unlocked with the CardAdmin's password, caching each key entry's private key and X.509
 * chain under its first certificate and each plain certificate entry in a trusted list. Every
 * public read calls isValid first, so the store is opened on first use and kept once a load
 * succeeds; the cache fields are set together only after the whole store was read. sign and
 * decrypt look up the private key for a certificate and run RSA through the JCE.
 */
package jcecard;

import com.sun.messaging.smime.applet.AppletLogger;
import com.sun.messaging.smime.security.cardapi.CardAdmin;
import com.sun.messaging.smime.security.cardapi.CardException;
import com.sun.messaging.smime.security.cardapi.CardToken;

import java.io.FileInputStream;
import java.security.GeneralSecurityException;
import java.security.InvalidKeyException;
import java.security.KeyStore;
import java.security.PrivateKey;
import java.security.Signature;
import java.security.SignatureException;
import java.security.cert.Certificate;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.List;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;

/**
 * The key store of a JceCardReader. It is opened on first use with the password the CardAdmin
 * gives for the token path; its keys and certificates are kept until the reader shuts down.
 */
public class JceCardToken extends CardToken {

    /**
     * Set by JceCardReader right after construction; while null, isValid reports false.
     */
    private CardAdmin admin;
    /** user certificate -> private key */
    private Hashtable keys;
    /** user certificate -> chain */
    private Hashtable chains;
    /**
     * Certificates of entries that hold no private key.
     */
    private List trusted;

    JceCardToken(String providerName) {
        super(providerName);
    }

    public void registerCardAdmin(CardAdmin admin) {
        this.admin = admin;
    }

    /**
     * Opens the key store if it is not open yet.
     * 
     * @return false if no token path is set
     * @exception CardException
     *                if the key store cannot be opened (e.g. wrong password)
     */
    public synchronized boolean isValid() throws CardException {
        // A non-null keys means the store was loaded; it is not read again by this object.
        if (keys != null) {
            return true;
        }
        // A null or empty path means no store is configured, which is reported as false, not as an
        // error.
        String path = admin == null ? null : admin.getTokenPath(getProviderName());
        if (path == null || path.length() == 0) {
            return false;
        }
        // The path is passed as the alias to getLogin; without a password the load fails and keys
        // stays null, so a later call asks again.
        String password = admin.getLogin(getProviderName(), path);
        if (password == null) {
            throw new CardException("No password for " + path);
        }
        // The same password unlocks the store and each key in it.
        char[] pass = password.toCharArray();
        // Filled in locals so a failure partway leaves the fields null and the next call starts
        // over.
        Hashtable loadedKeys = new Hashtable();
        Hashtable loadedChains = new Hashtable();
        List loadedTrusted = new ArrayList();
        try {
            KeyStore ks = KeyStore.getInstance(KeyStore.getDefaultType());
            FileInputStream in = new FileInputStream(path);
            try {
                ks.load(in, pass);
            } finally {
                in.close();
            }
            for (Enumeration e = ks.aliases(); e.hasMoreElements();) {
                String alias = (String) e.nextElement();
                // For a key entry, element 0 of the chain is the user certificate that keys and
                // chains are indexed by.
                if (ks.isKeyEntry(alias)) {
                    Certificate[] chain = ks.getCertificateChain(alias);
                    // An entry without a chain or with a non-X.509 first certificate is skipped; a
                    // non-X.509 certificate later in the chain makes arraycopy throw
                    // ArrayStoreException, which fails the whole load below.
                    if (chain != null && chain[0] instanceof X509Certificate) {
                        X509Certificate[] x509 = new X509Certificate[chain.length];
                        System.arraycopy(chain, 0, x509, 0, chain.length);
                        // Lookups go through X509Certificate equality, which compares encoded
                        // forms, so an equal certificate object read elsewhere finds the key.
                        loadedKeys.put(x509[0], ks.getKey(alias, pass));
                        loadedChains.put(x509[0], x509);
                    }
                } else if (ks.getCertificate(alias) instanceof X509Certificate) {
                    loadedTrusted.add(ks.getCertificate(alias));
                }
            }
        } catch (Exception e) {
            // Any failure, such as a missing file, a wrong password or an unreadable entry, is
            // logged and becomes a CardException with the cause attached.
            AppletLogger.log("CardApi: Cannot open key store " + path + ": " + e);
            throw new CardException("Cannot open key store " + path, e);
        }
        AppletLogger.log("CardApi: Opened key store " + path + " with " + loadedKeys.size() + " key(s)");
        keys = loadedKeys;
        chains = loadedChains;
        trusted = loadedTrusted;
        return true;
    }

    public synchronized X509Certificate[] getTrustedCertificates() throws CardException {
        // The result is ignored; with no path configured, keys and trusted stay null and an empty
        // array comes back.
        isValid();
        return trusted == null ? new X509Certificate[0]
                : (X509Certificate[]) trusted.toArray(new X509Certificate[0]);
    }

    public synchronized X509Certificate[] getUserCertificates() throws CardException {
        isValid();
        return keys == null ? new X509Certificate[0]
                : (X509Certificate[]) keys.keySet().toArray(new X509Certificate[0]);
    }

    public synchronized X509Certificate[] getCertificateChain(X509Certificate cert) throws CardException {
        isValid();
        X509Certificate[] chain = chains == null ? null : (X509Certificate[]) chains.get(cert);
        if (chain == null) {
            throw new CardException("Certificate not on the token");
        }
        // A copy, so callers cannot change the cached chain.
        return chain.clone();
    }

    private PrivateKey getKey(X509Certificate cert) throws CardException, InvalidKeyException {
        isValid();
        PrivateKey key = keys == null ? null : (PrivateKey) keys.get(cert);
        if (key == null) {
            // An unknown certificate, or no store configured, is reported as InvalidKeyException
            // rather than CardException.
            throw new InvalidKeyException("No key for " + cert.getSubjectX500Principal());
        }
        return key;
    }

    /**
     * Signs the DigestInfo of the given hash (PKCS#1 v1.5); alg is e.g. "SHA256withRSA".
     */
    public byte[] sign(X509Certificate signCert, String alg, byte[] hash) throws CardException,
            InvalidKeyException, SignatureException, BadPaddingException {
        PrivateKey key = getKey(signCert);
        try {
            // NONEwithRSA hashes nothing itself and only applies PKCS#1 v1.5 padding, so the hash
            // is wrapped by getDigestInfo before it is passed in.
            Signature sig = Signature.getInstance("NONEwithRSA");
            sig.initSign(key);
            sig.update(getDigestInfo(alg, hash));
            return sig.sign();
        } catch (InvalidKeyException e) {
            throw e;
        } catch (SignatureException e) {
            throw e;
        } catch (Exception e) {
            throw new CardException("Cannot sign with " + alg, e);
        }
    }

    /**
     * Undoes PKCS#1 v1.5 RSA encryption with the certificate's key; alg is not used.
     */
    public byte[] decrypt(X509Certificate encryptCert, String alg, byte[] data) throws CardException,
            InvalidKeyException, BadPaddingException {
        PrivateKey key = getKey(encryptCert);
        try {
            Cipher cipher = Cipher.getInstance("RSA/ECB/PKCS1Padding");
            cipher.init(Cipher.DECRYPT_MODE, key);
            return cipher.doFinal(data);
        } catch (InvalidKeyException e) {
            throw e;
        } catch (BadPaddingException e) {
            // A wrong key or damaged data shows up as BadPaddingException and is passed on as it
            // is; other JCE failures become CardException.
            throw e;
        } catch (GeneralSecurityException e) {
            throw new CardException("Cannot decrypt", e);
        }
    }
}
