/*
 * Decrypts data on the token with an RSA private key, using the CKM_RSA_PKCS mechanism, which is
 * PKCS#1 v1.5 padding. The key must be a P11Key created by the same Token this cipher was built
 * for. One session is borrowed from that Token for the init/decrypt pair and handed back in a
 * finally block.
 */
package com.sun.messaging.smime.security.pkcs11;

import com.sun.messaging.smime.security.pkcs11.wrapper.CK_MECHANISM;
import com.sun.messaging.smime.security.pkcs11.wrapper.PKCS11Constants;
import com.sun.messaging.smime.security.pkcs11.wrapper.PKCS11Exception;

import java.security.InvalidKeyException;
import java.security.PrivateKey;

import javax.crypto.BadPaddingException;

/**
 * RSA cipher implementation. Not a public class.
 *
 */
final class P11RSACipher {

    /**
     * The parent Token.
     */
    private final Token token;

    /**
     * The PKCS#11 mechanism id to be used (CKM_RSA_PKCS).
     */
    private static final long mech = PKCS11Constants.CKM_RSA_PKCS;

    P11RSACipher(Token token) {
        this.token = token;
    }

    byte[] decrypt(PrivateKey key, byte[] encrypted) throws InvalidKeyException,
            PKCS11Exception, BadPaddingException {
        if (!(key instanceof P11Key)) {
            throw new InvalidKeyException("Key must be a P11Key");
        }
        P11Key p11Key = (P11Key) key;
        // This compares identity, so a key from a different Token instance is refused even if it
        // is the same card, because its keyID is an object handle tied to the token that produced
        // it.
        if (p11Key.token != token) {
            throw new InvalidKeyException("Key is not stored on this token");
        }
        // The length cap is checked before any token call, so the output buffer sized from this
        // input below is bounded at 16384 bytes.
        if (encrypted.length > 16384) {
            throw new BadPaddingException("Data too long");
        }
        Session session = null;
        try {
            session = token.getOpSession();
            token.p11.C_DecryptInit(session.id(), new CK_MECHANISM(mech),
                    p11Key.keyID);
            // RSA decryption never yields more bytes than the ciphertext, so a buffer the size of
            // the input is enough; n is the count actually written, e.g. a 256-byte block may
            // decrypt to 32 bytes.
            byte[] outBuffer = new byte[encrypted.length];
            int n = token.p11.C_Decrypt(session.id(), encrypted, 0, encrypted.length,
                    outBuffer, 0, outBuffer.length);
            byte[] dec = new byte[n];
            System.arraycopy(outBuffer, 0, dec, 0, n);
            return dec;
        } finally {
            // This runs even when init or decrypt throws; session is still null here if
            // getOpSession failed.
            token.releaseSession(session);
        }
    }

}
