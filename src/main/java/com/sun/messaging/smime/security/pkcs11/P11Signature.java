/*
 * Produces an RSA signature on the token over a DigestInfo the caller has already hashed and
 * encoded, since CKM_RSA_PKCS only applies PKCS#1 v1.5 padding and does no hashing. Keys are
 * checked to be P11Key objects of this same Token, and one borrowed session covers the
 * C_SignInit/C_Sign pair.
 */
package com.sun.messaging.smime.security.pkcs11;

import com.sun.messaging.smime.security.pkcs11.wrapper.CK_MECHANISM;
import com.sun.messaging.smime.security.pkcs11.wrapper.PKCS11Constants;
import com.sun.messaging.smime.security.pkcs11.wrapper.PKCS11Exception;

import java.security.InvalidKeyException;
import java.security.PrivateKey;

/**
 * Signature implementation class. Signs a pre-computed DigestInfo with an
 * RSA key stored on the token.
 *
 */
public class P11Signature {

    /**
     * The parent Token.
     */
    private final Token token;

    /**
     * The PKCS#11 mechanism id to be used (CKM_RSA_PKCS).
     */
    private static final long mech = PKCS11Constants.CKM_RSA_PKCS;

    P11Signature(Token token) {
        this.token = token;
    }

    byte[] sign(PrivateKey key, byte[] digestInfo) throws InvalidKeyException, PKCS11Exception {
        if (!(key instanceof P11Key)) {
            throw new InvalidKeyException("Key must be a P11Key");
        }
        P11Key p11Key = (P11Key) key;
        if (p11Key.token != token) {
            throw new InvalidKeyException("Key is not stored on this token");
        }
        Session session = null;
        try {
            session = token.getOpSession();
            // Init and sign must run in this order on the same session; C_Sign returns the
            // signature and ends the session's signing operation.
            token.p11.C_SignInit(session.id(), new CK_MECHANISM(mech), p11Key.keyID);
            return token.p11.C_Sign(session.id(), digestInfo);
        } finally {
            // The session goes back to the Token on success and on failure alike; it is null here
            // only if getOpSession threw.
            token.releaseSession(session);
        }
    }

}
