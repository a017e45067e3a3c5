package com.sun.messaging.smime.security.fedcard;

import com.sun.messaging.smime.applet.AppletLogger;
import com.sun.messaging.smime.security.cardapi.CardParameters;

import java.util.Hashtable;
import java.util.Vector;

/**
 * Parses a string such as "CAC:a=1;b=2;CAPI:c=3" into one CardParameters per provider, in order of
 * appearance. Each "provider:" starts an entry, and each "key=value;" adds a parameter to it.
 */
class FedConfigParser {
    
    private static final Hashtable readerMap = new Hashtable(4);
    
    static {
        // An unknown provider name yields a null reader class name, which is still set on the
        // parameters.
        readerMap.put("JCE","jcecard.JceCardReader");
        readerMap.put("CAC","com.sun.messaging.smime.security.pkcs11.PKCS11CardReader");
        readerMap.put("CAPI","com.sun.messaging.smime.security.capi.CardReaderCAPI");
        readerMap.put("MOZILLA","com.sun.messaging.smime.security.pkcs11.PKCS11CardReader");
    }
    
    private Vector configList;
    
    public FedConfigParser(String config) throws Exception {
        
        if (config == null) {
            throw new NullPointerException();
        }
        
        configList = new Vector(0);
        
        // State 0 looks for the next provider name ending at ':'; state 1 reads key=value pairs
        // until the next provider or the end of the string.
        int state = 0;
        int cBeg = 0;
        int cEnd = 0;
        
        boolean fEnd = false;
        CardParameters pc = null;
        
        while (fEnd == false) {
            
            // Looking for the next ':' to determine the provider and get the class name by the provider
            if (state == 0) {
                // Flushes the previous provider's parameters before starting the next one.
                if (pc != null) {
                    configList.addElement(pc);
                    pc = null;
                }
                
                // When no ':' is left, parsing ends; text after the last parameter without a ':'
                // is ignored.
                if ((cEnd = config.indexOf(':', cBeg)) != -1) {
                    pc = new CardParameters(config.substring(cBeg, cEnd));
                    
                    pc.setReaderClassName((String) readerMap.get(pc.getProviderName()));
                    
                    cBeg = cEnd + 1;
                    
                    // some ':' is found, looking for '=' next to find the parameter id
                    state = 1;
                }
                else {
                    // no further provider
                    fEnd = true;
                }
            }
            // looking for the next '=' to get the key and ';' to get the value of the parameter
            else if (state == 1) {
                int cEndPara = config.indexOf(';', cBeg);
                int cParaSep = config.indexOf('=', cBeg);
                
                int cIdSep = config.indexOf(':', cBeg);
                
                if (cIdSep != -1) {
                    // A missing ';' or '=' is treated as lying just past the ':', so a ':' that
                    // comes before both ends the current provider. For "A:x=1;B:y=2" at "B:", ':'
                    // is at 1 while '=' is at 3, so state goes back to 0.
                    int ccEndPara = (cEndPara != -1) ? cEndPara : (cIdSep + 1);
                    int ccParaSep = (cParaSep != -1) ? cParaSep : (cIdSep + 1);
                    
                    if (cIdSep < ccEndPara && cIdSep < ccParaSep) {
                    // reach the end of configuration for one provider. Go back to 0 again.
                        state = 0;
                        continue;
                    }
                }
                
                // With no '=' and no ';' left, the current provider is added and parsing stops; an
                // empty tail such as "A:" adds A with no parameters.
                if (cParaSep == -1 && cEndPara == -1) {
                // It is the end of this configuration and the end of all configurations
                    configList.addElement(pc);
                    fEnd = true;
                    break;
                }
                else if (cEndPara == -1) {
                // It is the end of the config.
                    cEndPara = config.length();
                    // The loop should be terminated if nothing is changed
                    fEnd = true;
                }
                else if (cParaSep == -1) {
                // No '=' here. It is a bad format of config
                    AppletLogger.log("CardApi: Cannot parse configuration at index " + cBeg + ": " + config);
                    throw new Exception("Cannot parse configuration at index " + cBeg + ": " + config);
                }
                
                // A ';' before the '=' skips that segment without reporting an error, so
                // "A:junk;k=v;" keeps only k.
                if (cEndPara < cParaSep) {
                    // Cannot parse correctly here.
                    cBeg = cEndPara + 1;
                }
                else {
                    
                    pc.addParameter(config.substring(cBeg, cParaSep), 
                    config.substring(cParaSep + 1, cEndPara));
                    
                    AppletLogger.log("CardApi: Added configuration: " + config.substring(cBeg, cParaSep) + " " + 
                    config.substring(cParaSep + 1, cEndPara));
                    
                    cBeg = cEndPara + 1;
                    
                    // Only the final pair, which has no ';', reaches here; it is added now because
                    // the loop stops before state 0 could add it.
                    if (fEnd) {
                        // last parameter of the last configuration
                        configList.addElement(pc);
                    }
                }

            }
            
        }
        
    }
    
    /**
     * Returns an empty array rather than null when nothing was parsed.
     */
    public CardParameters[] getConfigs() {
        if (configList.size() > 0) {
            return (CardParameters[]) configList.toArray(new CardParameters[0]);
        }
        
        return new CardParameters[0];
        
    }
    
}
