package com.sun.messaging.smime.security.pkcs11;

import com.sun.messaging.smime.security.pkcs11.wrapper.CK_ATTRIBUTE;

import java.security.PrivateKey;

/**
 * A private key that stays on the token: it carries the token and the key's object handle, and
 * no key material (getEncoded returns null).
 */
class P11Key implements PrivateKey {

    /**
     * Package-visible fields: cipher and signature code read them to check the owning token and to
     * pass the handle.
     */
    final Token token;
    final long keyID;
    private final String algorithm;

    private P11Key(Token token, long keyID, String algorithm) {
        this.token = token;
        this.keyID = keyID;
        this.algorithm = algorithm;
    }

    /**
     * The private key of the object keyID, found through session. The key stays on the token,
     * so its size and attributes are not kept.
     */
    static PrivateKey privateKey(Session session, long keyID, String algorithm, int keyLength,
            CK_ATTRIBUTE[] attributes) {
        return new P11Key(session.token, keyID, algorithm);
    }

    public String getAlgorithm() {
        return algorithm;
    }

    public String getFormat() {
        // Null, matching getEncoded, since there is no key material to encode.
        return null;
    }

    public byte[] getEncoded() {
        return null;
    }

}
