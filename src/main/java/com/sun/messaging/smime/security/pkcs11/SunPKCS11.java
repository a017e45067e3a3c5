package com.sun.messaging.smime.security.pkcs11;

import com.sun.messaging.smime.security.cardapi.CardException;
import com.sun.messaging.smime.security.pkcs11.wrapper.PKCS11;
import com.sun.messaging.smime.security.pkcs11.wrapper.PKCS11Exception;

import java.io.IOException;
import java.util.Properties;

import sun.security.pkcs11.wrapper.CK_INFO;

/**
 * The PKCS#11 module named by the "library" parameter and the token it holds. A poller thread
 * tells the listener when a token is inserted or removed, until destroyPoller.
 */
final class SunPKCS11 {

    private static final long POLL_INTERVAL = 1000;

    final PKCS11 p11;
    final CK_INFO p11Info;
    private final P11EventListener listener;
    private final Thread poller;
    private volatile boolean polling = true;
    private Token token;

    /**
     * Loads the module, and initializes it unless avoidInitialize (then whoever loaded it first
     * has done so).
     */
    SunPKCS11(boolean avoidInitialize, Properties params, P11EventListener listener)
            throws IOException {
        String library = params.getProperty("library");
        if (library == null) {
            throw new ConfigurationException("No library given");
        }
        try {
            p11 = PKCS11.getInstance(library, avoidInitialize);
            // C_GetInfo is called right after loading, so a module that cannot answer fails here
            // as a ConfigurationException.
            p11Info = p11.C_GetInfo();
        } catch (PKCS11Exception e) {
            throw new ConfigurationException("Cannot use PKCS#11 module " + library, e);
        }
        this.listener = listener;
        // The listener is assigned before the thread starts, so poll always sees it set.
        poller = new Thread("PKCS#11 token poller") {
            public void run() {
                poll();
            }
        };
        // As a daemon, the poller never keeps the JVM alive.
        poller.setDaemon(true);
        poller.start();
    }

    /**
     * The token of the first slot that holds one, or null if no slot does.
     */
    synchronized Token getToken() throws CardException {
        if (token == null) {
            try {
                // Passing true lists only slots holding a token. Only the first is used, and it is
                // kept until the poller clears it on removal.
                long[] slots = p11.C_GetSlotList(true);
                if (slots.length > 0) {
                    token = new Token(this, slots[0]);
                }
            } catch (PKCS11Exception e) {
                throw new CardException("Cannot list the slots", e);
            }
        }
        return token;
    }

    private boolean isTokenPresent() {
        try {
            return p11.C_GetSlotList(true).length > 0;
        } catch (PKCS11Exception e) {
            // A failing query counts as no token, so it is seen as a removal.
            return false;
        }
    }

    private void poll() {
        // The state is read before the loop, so a token present at start gives no tokenInserted.
        boolean present = isTokenPresent();
        while (polling) {
            try {
                Thread.sleep(POLL_INTERVAL);
            } catch (InterruptedException e) {
                break;
            }
            boolean now = isTokenPresent();
            // polling is checked again after the sleep, so no event is sent once destroyPoller has
            // cleared it.
            if (polling && now != present) {
                present = now;
                if (present) {
                    listener.tokenInserted();
                } else {
                    // The lock is shared with getToken, so after removal the next getToken opens a
                    // new Token. The old one is marked invalid for its CardToken.
                    synchronized (this) {
                        if (token != null) {
                            token.valid = false;
                            token = null;
                        }
                    }
                    listener.tokenRemoved();
                }
            }
        }
    }

    /**
     * Stops the poller and waits until its thread has ended.
     */
    void destroyPoller() {
        polling = false;
        // The interrupt ends the sleep, so join does not wait out the poll interval.
        poller.interrupt();
        try {
            poller.join();
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }

}
