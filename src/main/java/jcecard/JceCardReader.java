package jcecard;

import com.sun.messaging.smime.security.cardapi.CardAdmin;
import com.sun.messaging.smime.security.cardapi.CardException;
import com.sun.messaging.smime.security.cardapi.CardParameters;
import com.sun.messaging.smime.security.cardapi.CardReader;
import com.sun.messaging.smime.security.cardapi.CardToken;

/**
 * Card reader of a software key store (PKCS#12 or the JDK's default type) whose path the
 * CardAdmin names.
 */
public class JceCardReader extends CardReader {

    private final CardParameters parameters;
    private CardAdmin admin;
    private JceCardToken token;

    public JceCardReader(CardParameters cp) {
        super("JCE");
        parameters = cp;
    }

    public void registerCardAdmin(CardAdmin admin) {
        this.admin = admin;
    }

    public synchronized CardToken getToken() throws CardException {
        // One token per reader, created on first use and reused, so the key store is read once
        // until shutdown.
        if (token == null) {
            token = new JceCardToken(parameters.getProviderName());
            // The admin is passed only when the token is created; a later registerCardAdmin does
            // not reach an existing token.
            token.registerCardAdmin(admin);
        }
        return token;
    }

    /**
     * Forgets the opened key store; the next getToken opens it again.
     */
    public synchronized void shutdown() throws CardException {
        // Nothing is closed; the keys and certificates go with the dropped token.
        token = null;
    }
}
