/*
 * Adapts a SunPKCS11 provider to the CardReader API. The constructor builds the provider from the
 * card parameters. getToken wraps the provider's current Token in a PKCS11CardToken and reuses it
 * while it stays valid. shutdown stops the poller, finalizes the library and releases wrapper
 * instances. Token insertion and removal events from the provider are forwarded to the registered
 * CardAdmin.
 */
package com.sun.messaging.smime.security.pkcs11;

import com.sun.messaging.smime.security.cardapi.CardAdmin;
import com.sun.messaging.smime.security.cardapi.CardException;
import com.sun.messaging.smime.security.cardapi.CardParameters;
import com.sun.messaging.smime.security.cardapi.CardReader;
import com.sun.messaging.smime.security.cardapi.CardToken;
import com.sun.messaging.smime.security.pkcs11.wrapper.PKCS11;
import com.sun.messaging.smime.security.pkcs11.wrapper.PKCS11Exception;

import java.io.IOException;
import java.security.GeneralSecurityException;
import java.util.Properties;

/**
 * PKCS#11-based CardReader.
 *
 */
public final class PKCS11CardReader extends CardReader {

    ////////////////////////////////////////////////////////////////////////
    //                             Fields
    ////////////////////////////////////////////////////////////////////////
    private final SunPKCS11 pkcs11;
    private PKCS11CardToken token;
    private CardAdmin admin;
    private CardParameters parameters;
    private boolean avoidInitialize;
    /**
     * This is set only after every shutdown step has succeeded, so a failed shutdown leaves it
     * false and shutdown can be tried again.
     */
    volatile boolean isShutdown;

    /**
     *
     * @param cp
     * @throws IOException
     * @throws GeneralSecurityException
     * @throws CardException
     */
    public PKCS11CardReader(CardParameters cp)
            throws IOException, GeneralSecurityException, CardException {

        super("PKCS#11");
        parameters = cp;
        //load and analyse PKCS#11 config
        Properties params = (Properties) cp.getParameters();
        // The provider name is compared without regard to case, e.g. "mozilla" also sets
        // avoidInitialize, which is passed to SunPKCS11 and later makes shutdown skip C_Finalize.
        if (cp.getProviderName().equalsIgnoreCase("MOZILLA")) {
            avoidInitialize = true;
        } else {
            avoidInitialize = false;
        }

        pkcs11 = new SunPKCS11(avoidInitialize, params,
                new SunPKCS11EventListener(this));
    }

    /**
     *
     * @param admin
     */
    public void registerCardAdmin(CardAdmin admin) {
        // Stored for tokens that getToken creates later, and read by the event listener on each
        // event; a token already cached keeps the admin it was given.
        this.admin = admin;
    }

    /**
     *
     * @return the current card token, or null if none is present
     * @throws CardException
     */
    public synchronized CardToken getToken() throws CardException {
        if (isShutdown) {
            throw new CardException("Reader has been shutdown");
        }

        // A cached token is reused until isValid reports false; then it is dropped and rebuilt
        // from whatever Token the provider returns now, or left null when no card is present.
        if (token != null && token.isValid()) {
            return token;
        }
        token = null;

        Token pToken = pkcs11.getToken();

        if (pToken != null) {
            //successfully got a card token, lets proceed.
            token = new PKCS11CardToken(this, pToken,
                    parameters);
            token.registerCardAdmin(admin);
        }
        return token;
    }

    /**
     *
     * @throws CardException
     */
    public synchronized void shutdown() throws CardException {
        //to make multiple shutdown calls noop if necessary
        if (isShutdown) {
            return;
        }

        try {
            //destroy the poller object by shutting it down
            pkcs11.destroyPoller();

            if (avoidInitialize) {
                // do not finalize
            } else {
                // Matches the constructor: the library is finalized only when it was not opened
                // with avoidInitialize.
                pkcs11.p11.C_Finalize(null);
            }
            PKCS11.releaseAllInstance();
            isShutdown = true;
        } catch (PKCS11Exception p) {

            throw new CardException("Error during shutdown", p);

        }
    }

    //helper class implementing the P11EventListener interface
    private static class SunPKCS11EventListener implements P11EventListener {

        PKCS11CardReader reader;

        SunPKCS11EventListener(PKCS11CardReader reader) {
            this.reader = reader;
        }

        /**
         * Insertion and removal send the same keystore-change report, so the admin has to query
         * the reader again to learn which one happened.
         */
        public void tokenRemoved() {
            reader.admin.reportKeystoreChange();
        }

        public void tokenInserted() {
            reader.admin.reportKeystoreChange();
        }
    }
}
