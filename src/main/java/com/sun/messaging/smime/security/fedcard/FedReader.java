/*
 * Combines several card readers behind one reader of type "FED". The constructor parses the
 * configuration string into CardParameters, wraps each in a CardConfiguration, asks each for its
 * CardReader, and keeps those that load. FedToken reaches these readers through getReaders. Admin
 * registration and shutdown are forwarded to each kept reader.
 */
package com.sun.messaging.smime.security.fedcard;

import com.sun.messaging.smime.applet.AppletLogger;
import com.sun.messaging.smime.security.cardapi.CardAdmin;
import com.sun.messaging.smime.security.cardapi.CardConfiguration;
import com.sun.messaging.smime.security.cardapi.CardException;
import com.sun.messaging.smime.security.cardapi.CardParameters;
import com.sun.messaging.smime.security.cardapi.CardReader;
import com.sun.messaging.smime.security.cardapi.CardToken;

import java.util.ArrayList;
import java.util.List;

public class FedReader extends CardReader {

    private final CardToken fedToken;
    private final CardReader[] readers;
    private CardAdmin admin;
    
    public FedReader (String configString) throws CardException {
        super("FED");
        
        AppletLogger.log("CardApi: FedReader got configuration string: " + configString);
        FedConfigParser parser;
        
        try {
            parser = new FedConfigParser(configString);
            CardParameters[] configParams = parser.getConfigs();
            
            ArrayList configList = new ArrayList(0);
            
            for (int i = 0; i < configParams.length; i ++) {
                CardConfiguration config;
                config = new CardConfiguration(configParams[i]);
                configList.add(config);
            }
            
            CardConfiguration[] configs = (CardConfiguration[]) configList.toArray(new CardConfiguration[0]);
            
            List readerList = new ArrayList();
            
        // Loading card readers
            for (int i = 0; i < configs.length; i ++) {
                try {
                    // A reader that throws CardException or returns null is skipped, so one
                    // provider that fails to load does not stop the others.
                    CardReader card = configs[i].getCardReader();
                    if (card != null) {
                        AppletLogger.log("CardApi: Loaded reader: " + card.getType());
                        readerList.add(card);
                    }
                }
                catch (CardException e) {
                // skip readers that cannot be loaded
                }
            }
            
            if (readerList.isEmpty()) {
                AppletLogger.log("CardApi: No reader loaded");
                // The catch below also catches this exception, so callers see it wrapped as
                // "Configuration error: ..." like every other failure here.
                throw new CardException("No card reader loaded");
            }
            // readers is assigned before FedToken is built, so the token can call getReaders from
            // its first use.
            readers = (CardReader[]) readerList.toArray(new CardReader[0]);
            
        // set up the fedToken
            fedToken = new FedToken(this);
        }
        catch (Exception e) {
            AppletLogger.log("CardApi: Configuration error: " + e);
            throw new CardException("Configuration error: " + e);
        }
        
        
    }
    
    @Override
    public void registerCardAdmin(CardAdmin cardAdmin) throws CardException {
        admin = cardAdmin;
        
        // The admin goes to each underlying reader; FedToken's own admin field is not set by this
        // call.
        for (int i = 0; i < readers.length; i ++) {
            readers[i].registerCardAdmin(admin);
        }
    }
    
    @Override
    public CardToken getToken() throws CardException {
        return fedToken;
    }
    
    @Override
    public void shutdown() throws CardException {
        // A CardException from one reader propagates at once, and the readers after it get no
        // shutdown call.
        for (int i = 0; i < readers.length; i ++) {
            readers[i].shutdown();
        }
    }
    
    /**
     * Returns the internal array itself, which FedToken shares.
     */
    CardReader[] getReaders() {
        return readers;
    }
    
}
