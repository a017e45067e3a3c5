package com.sun.messaging.smime.security.pkcs11;

/**
 * An open session of a Token; Token.getOpSession hands it out, Token.releaseSession takes it back.
 */
final class Session {

    /**
     * This is the owning Token, which releaseSession gives the session back to.
     */
    final Token token;
    private final long id;

    Session(Token token, long id) {
        this.token = token;
        this.id = id;
    }

    long id() {
        return id;
    }

}
