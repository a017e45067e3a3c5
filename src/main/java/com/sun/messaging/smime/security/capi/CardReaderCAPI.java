/*
 * Card reader for the CAPI provider: it creates one CardTokenCAPI when constructed and, when a
 * CardAdmin registers, loads the native library behind CAPIBridge before passing the admin on to
 * the token. The library's directory is the one the admin reports for this provider if there is
 * one. Otherwise it is the temp directory, after dllHandler.loadLibraryFileFromCAB is called with
 * that path. m_bLoadedDLL keeps the load to at most one success per reader.
 */
package com.sun.messaging.smime.security.capi;

import com.sun.messaging.smime.applet.AppletLogger;
import com.sun.messaging.smime.applet.util.dllHandler;
import com.sun.messaging.smime.security.cardapi.CardAdmin;
import com.sun.messaging.smime.security.cardapi.CardException;
import com.sun.messaging.smime.security.cardapi.CardParameters;
import com.sun.messaging.smime.security.cardapi.CardReader;
import com.sun.messaging.smime.security.cardapi.CardToken;

import java.io.File;

public class CardReaderCAPI extends CardReader
{
    private final CardTokenCAPI m_token;
    private CardAdmin m_admin;
    private CardParameters m_params;
    /**
     * Set only after System.load succeeds, so a failed load is tried again on the next
     * registerCardAdmin call.
     */
    private boolean m_bLoadedDLL = false;

    public CardReaderCAPI(CardParameters params)
    {
        super (params.getProviderName());
        m_params = params;
        AppletLogger.log("Using CAPI card provider");
        m_token = new CardTokenCAPI(params.getProviderName());
    }
    
    public CardToken getToken()
    {
    	return m_token;
    }

    /**
     * Nothing is held open here, because the token opens and closes each store within a single
     * load.
     */
    public void shutdown() throws CardException
    {
    }

    public void registerCardAdmin(CardAdmin tokenAdmin) throws CardException
    {
        m_admin = tokenAdmin;
       
        if(!m_bLoadedDLL)
        {
            /*
             *  loadLibrary uses java.library.path. We need more control. We
             *  have the absolute path of the DLL
             *
             */
            String sLibPath = m_admin.getDllPath(m_params.getProviderName());
            // The file name comes from the "library" entry of the provider parameters and is
            // joined to whichever directory is chosen below.
            String sDll = (String)m_params.getParameters().get("library");
            File dllPath = null;
            if(sLibPath != null)
            {
                dllPath = new File(sLibPath, sDll);
            }
            else
            {
                dllPath = new File ( System.getProperty("java.io.tmpdir"), sDll );
                dllHandler dll = new dllHandler();
                dll.loadLibraryFileFromCAB(dllPath);
            }
            AppletLogger.log("Load Capi DLL from "+ dllPath.getAbsolutePath());

            // Checked first so that a missing or unreadable file gives a CardException naming the
            // full path, instead of an error from System.load.
            if( dllPath.exists() && dllPath.canRead() )
            {
                try {
                	// Every native method in CAPIBridge throws UnsatisfiedLinkError until this
                	// call has succeeded.
                	System.load( dllPath.getAbsolutePath() );
                }
                catch (Throwable e) {
                    AppletLogger.log("DLL Load failed:"+e.getMessage());
                    throw new CardException("DLL Load failed:"+e.getMessage());
                }
            	AppletLogger.log("Loaded Capi DLL");
                m_bLoadedDLL = true;
	       	}
            else
            {
                AppletLogger.error("Failed to load Capi DLL");
                throw new CardException("DLL Load failed: cannot read " + dllPath.getAbsolutePath());
            }
        }

        if(m_token != null)
        {
            m_token.registerCardAdmin(tokenAdmin);
        }
    }
}
