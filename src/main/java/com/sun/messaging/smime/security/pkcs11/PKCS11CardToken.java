/*
 * Serves one PKCS#11 token to the card API. P11Store supplies certificates and keys, while
 * P11Signature and P11RSACipher do the key operations. Both sign and decrypt go through
 * getPrivateKey, which logs in the first time by asking the CardAdmin for a PIN. Every
 * PKCS11Exception is turned into a CardException. admin is used without a null check, so
 * registerCardAdmin must be called before isValid meets a removed token and before the first key
 * use.
 */
package com.sun.messaging.smime.security.pkcs11;

import com.sun.messaging.smime.applet.AppletLogger;
import com.sun.messaging.smime.security.cardapi.CardAdmin;
import com.sun.messaging.smime.security.cardapi.CardException;
import com.sun.messaging.smime.security.cardapi.CardParameters;
import com.sun.messaging.smime.security.cardapi.CardToken;
import com.sun.messaging.smime.security.pkcs11.wrapper.PKCS11Exception;

import java.security.GeneralSecurityException;
import java.security.InvalidKeyException;
import java.security.PrivateKey;
import java.security.SignatureException;
import java.security.cert.X509Certificate;

import javax.crypto.BadPaddingException;

/**
 * The CardToken of one PKCS#11 Token. Before it first uses a private key it logs in with the PIN
 * that the registered CardAdmin gives; a failed login and a removed token are told to that
 * CardAdmin.
 */
final class PKCS11CardToken extends CardToken {

    private final PKCS11CardReader reader;
    private final Token token;
    private final P11Store store;
    private final P11Signature signature;
    private final P11RSACipher cipher;
    private CardAdmin admin;

    PKCS11CardToken(PKCS11CardReader reader, Token token, CardParameters params)
            throws CardException {
        super(params.getProviderName());
        this.reader = reader;
        this.token = token;
        try {
            // A store failure becomes a CardException, so no PKCS11CardToken is built without a
            // store.
            store = new P11Store(token);
        } catch (GeneralSecurityException e) {
            throw new CardException("Cannot read certificates", e);
        }
        signature = new P11Signature(token);
        cipher = new P11RSACipher(token);
    }

    public void registerCardAdmin(CardAdmin admin) {
        this.admin = admin;
    }

    /**
     * False once the token was removed (told to the CardAdmin) or the reader shut down.
     */
    public boolean isValid() {
        // The removal is reported to the CardAdmin on every isValid call for as long as the token
        // stays invalid, not just once.
        if (!token.valid) {
            admin.reportTokenStatus(false, getProviderName());
        }
        // The result is false if either the token is invalid or the reader has shut down.
        return token.valid && !reader.isShutdown;
    }

    public X509Certificate[] getTrustedCertificates() throws CardException {
        try {
            return store.getTrustedCertificates();
        } catch (PKCS11Exception e) {
            throw new CardException("Cannot read trusted certificates", e);
        }
    }

    public X509Certificate[] getUserCertificates() throws CardException {
        try {
            return store.getX509Certificates();
        } catch (PKCS11Exception e) {
            throw new CardException("Cannot read certificates", e);
        }
    }

    public X509Certificate[] getCertificateChain(X509Certificate cert) throws CardException {
        try {
            return store.getCertificateChain(cert);
        } catch (PKCS11Exception e) {
            throw new CardException("Cannot read certificate chain", e);
        }
    }

    /**
     * Signs hash, the digest named by algorithm (such as SHA1withRSA), as a PKCS#1 DigestInfo.
     */
    public byte[] sign(X509Certificate cert, String algorithm, byte[] hash)
            throws CardException, InvalidKeyException, SignatureException, BadPaddingException {
        try {
            // The private key is fetched first, which may prompt for the PIN, and only then is the
            // hash wrapped by getDigestInfo and signed.
            return signature.sign(getPrivateKey(cert), getDigestInfo(algorithm, hash));
        } catch (PKCS11Exception e) {
            throw new CardException("Signing failed", e);
        }
    }

    public byte[] decrypt(X509Certificate cert, String algorithm, byte[] data)
            throws CardException, InvalidKeyException, BadPaddingException {
        try {
            return cipher.decrypt(getPrivateKey(cert), data);
        } catch (PKCS11Exception e) {
            throw new CardException("Decrypting failed", e);
        }
    }

    /**
     * The key of cert, after logging in with the CardAdmin's PIN if not done yet.
     */
    private PrivateKey getPrivateKey(X509Certificate cert) throws PKCS11Exception, CardException {
        // loggedIn belongs to the shared Token, so the PIN is asked for only until one login
        // succeeds, across every sign and decrypt call.
        if (!token.loggedIn) {
            // The certificate's subject DN is passed with the provider name, so the CardAdmin can
            // show which key wants the PIN.
            String pin = admin.getLogin(getProviderName(),
                    cert.getSubjectDN().getName());
            // A null PIN, as when the user gives none, ends the call here without any login
            // attempt.
            if (pin == null) {
                throw new CardException("No PIN given");
            }
            try {
                token.login(pin.toCharArray());
            } catch (PKCS11Exception e) {
                AppletLogger.log("CardApi: Login failed: " + e.getMessage());
                // A failed login is both logged and reported to the CardAdmin before the
                // CardException reaches the caller.
                admin.reportProviderError(getProviderName(), "Login failed: " + e.getMessage());
                throw new CardException("Login failed", e);
            }
        }
        return store.getPrivateKey(cert);
    }

}
