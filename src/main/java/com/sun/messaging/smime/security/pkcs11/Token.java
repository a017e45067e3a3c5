package com.sun.messaging.smime.security.pkcs11;

import com.sun.messaging.smime.security.pkcs11.wrapper.PKCS11;
import com.sun.messaging.smime.security.pkcs11.wrapper.PKCS11Constants;
import com.sun.messaging.smime.security.pkcs11.wrapper.PKCS11Exception;

import java.util.ArrayList;
import java.util.List;

/**
 * The token in one slot of a SunPKCS11 module. Sessions are kept open once opened, because a
 * login holds only while the application has a session open on the token.
 */
final class Token implements PKCS11Constants {

    final SunPKCS11 provider;
    final PKCS11 p11;
    private final long slotID;
    private final List sessions = new ArrayList();
    /**
     * Cleared by the provider's poller when the token is taken out.
     */
    volatile boolean valid = true;
    boolean loggedIn;

    Token(SunPKCS11 provider, long slotID) {
        this.provider = provider;
        this.p11 = provider.p11;
        this.slotID = slotID;
    }

    /**
     * An idle session, or a new one if all are taken.
     */
    synchronized Session getOpSession() throws PKCS11Exception {
        if (sessions.isEmpty()) {
            // The new session is not in the list until it is released, so the pool grows to the
            // most sessions ever in use at once. Sessions are never closed here.
            return new Session(this, p11.C_OpenSession(slotID, CKF_SERIAL_SESSION));
        }
        // Takes the last one, so the session released most recently is reused first.
        return (Session) sessions.remove(sessions.size() - 1);
    }

    /**
     * Gives a session back; null (none was taken) is ignored.
     */
    synchronized void releaseSession(Session session) {
        if (session != null) {
            sessions.add(session);
        }
    }

    /**
     * Logs the user in. A user logged in already (by another part of the application) counts as
     * a success.
     */
    synchronized void login(char[] pin) throws PKCS11Exception {
        // Uses a pooled session; the finally block returns it even when C_Login throws, so a
        // failed login does not shrink the pool.
        Session session = getOpSession();
        try {
            p11.C_Login(session.id(), CKU_USER, pin);
        } catch (PKCS11Exception e) {
            if (e.getErrorCode() != CKR_USER_ALREADY_LOGGED_IN) {
                throw e;
            }
        } finally {
            releaseSession(session);
        }
        // Set only after C_Login succeeded or reported an existing login; any other error leaves
        // loggedIn unchanged.
        loggedIn = true;
    }

}
