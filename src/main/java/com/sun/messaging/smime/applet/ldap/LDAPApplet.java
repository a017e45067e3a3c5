/*
 * Decides whether a certificate is acceptable in up to two stages, then reports any failure
 * through shared last-error fields. The caller builds the object, configures it with the setters,
 * calls verifyCert and then reads getLastErrorNumber and getLastErrorMsgText. In the first stage,
 * CertVerify is run with one LDAP retrieval per configured certificate server plus a trusted-root
 * retrieval. The second stage, a CRL check, runs only if the first one passed. When chain
 * verification is off, bVerified stays false and the CRL stage is skipped, so verifyCert returns
 * false. Every log line gets the current error number and text appended.
 */
package com.sun.messaging.smime.applet.ldap;

import com.sun.messaging.smime.applet.AppletConstants;
import com.sun.messaging.smime.applet.AppletLogger;
import com.sun.messaging.smime.applet.exception.CertiaException;
import com.sun.messaging.smime.applet.util.Logger;
import com.sun.messaging.smime.security.Cert;
import com.sun.messaging.smime.security.cert.CertCRLCheck;
import com.sun.messaging.smime.security.cert.CertRetrieval;
import com.sun.messaging.smime.security.cert.CertVerification;
import com.sun.messaging.smime.security.cert.CertVerify;
import com.sun.messaging.smime.security.cert.LdapCertRetrieval;
import com.sun.messaging.smime.security.ssl.AppletSSLException;

import java.io.File;
import java.util.Enumeration;
import java.util.List;
import java.util.Vector;

/** 
 * LDAPApplet
 * Verifies certificates against the configured LDAP servers,
 * optionally checking the chain and the CRL.
 */
public class LDAPApplet
{
    private boolean	m_bInBrowser = false;
    private boolean	m_bLogging = false;
    
    /**
     * Overwritten by each failure and never reset on success, so after a successful call these may
     * still describe an earlier failure.
     */
    private String	m_strLastErrorMsgText = "";
    private int		m_nLastErrorNumber = 0;

    /**
     * Set only when logging is enabled; Log reads it only in that case.
     */
    private String 	m_strLogFile = null;
    
    private String 	m_strVersion = null;

    private Vector 	m_vTrustedLdapServer = null;
    /**
     * Must be non-null whenever chain verification is on, since verifyCert enumerates it. Each
     * element is cast to a String LDAP URL.
     */
    private Vector 	m_vCertLdapServer = null;
    /**
     * With the default false, verifyCert always returns false.
     */
    private boolean   m_bVerifyChain = false;
    
    public static final int TYPE_TRUSTED = 1;
    public static final int TYPE_CERT	= 2;

    /**
     * These credentials are passed to every LdapCertRetrieval that verifyCert creates.
     */
    private String  m_logindn = "";
    private String  m_loginpw = "";
    /**
     * Null disables the CRL stage; verifyCert casts its verifier to CertVerify for this checker.
     */
    private CertCRLCheck m_crlChecker = null;
    private String userCertFilter;

    private final static String LDAP_CERT_SEARCH_FAILURE_MSG = "LDAP cert search failed: ";

    public LDAPApplet( boolean bInBrowser, boolean bLogging, String logindn, String loginpw)
    {
    	m_bInBrowser = bInBrowser;
    	m_bLogging = bLogging;
        m_logindn = logindn;
        m_loginpw = loginpw;
    	if (m_bLogging == true)
    	{
    		// The log file is put inside java.io.tmpdir, with or without a trailing separator.
    		m_strLogFile = new File(System.getProperty("java.io.tmpdir"), "ldapapplet.log").getPath();
    	}
    	// On a new object the appended error state reads "[0, ]".
    	Log("Creating LDAPApplet object [" + bInBrowser + "]");
    }

    public void setVerifyChain(boolean bVerifyChain)
    {
    	m_bVerifyChain = bVerifyChain;
    }

    public void setUserCertFilter(final String userCertFilter)
    {
        this.userCertFilter = userCertFilter;
    }

    public void setCheckCRL(CertCRLCheck checker)
    {
        m_crlChecker = checker;
    }

    public void setTrustedLdapServer(Vector vTrustedLdapServer)
    {
    	m_vTrustedLdapServer = vTrustedLdapServer;
    }

    public void setCertLdapServer(Vector vCertLdapServer)
    {
    	m_vCertLdapServer = vCertLdapServer;
    }

	/**
	 * getCertificateFromLDAP
	 * Not supported; logs an error and returns null.
	 */        
    public List getCertificateFromLDAP( String email, String crlRequestURL)
    {
        LogError("getCertificateFromLDAP: not supported");
        return null;
    }	
    /**
     * verifyCert
     * This method verifies a certificate
     * @param    x509    certificate to verify
     * @param    email   address used in error messages
     *
     * @return     true if the certificate was verified.
     */
    public boolean verifyCert( Cert x509, String email) throws AppletSSLException
    {
    	boolean bVerified = false;
    	CertVerification cv = new CertVerify();
        // Key-usage checking of the signer is turned off for this verifier.
        cv.setVerifySignerKeyUsageFlag(false);

        // verify the certificate chain if requested
    	if (m_bVerifyChain == true)
    	{
        	Log("verifyCert: Verifying the certificate chain");
        
        	Log("verifyCert: Loading LDAP List");
        	Enumeration e = m_vCertLdapServer.elements();
			while( e.hasMoreElements())
			{
				String strLdap = (String)e.nextElement();
	        	Log("verifyCert: Creating CertRetrieval for LDAP: " + strLdap);
				// A failure for one server is recorded and the loop goes on, so the remaining
				// servers are still added.
				try
				{
    				CertRetrieval cr = new LdapCertRetrieval(strLdap, m_logindn, m_loginpw);
    				cv.addCertRetrieval(cr);
    			}
    			catch(Exception e2)
    			{
    				m_nLastErrorNumber = AppletConstants.CODE_LDAP_ADD_CERT2;
    				m_strLastErrorMsgText = "Exception encountered adding certificate ldap server for " + email;
					LogError("verifyCert: Exception encountered: " + e2.getMessage());
    			}
    		}
       
        	Log("verifyCert: Loading Trusted List");
			try
			{
    			// If loading trusted roots fails, the error is recorded but chain verification is
    			// still attempted.
    			CertRetrieval cr = LdapCertRetrieval.getTrustedInstance();
    			cv.addTrustedRoot(cr);
    		}
    		catch(Exception e3)
    		{
    			m_nLastErrorNumber = AppletConstants.CODE_LDAP_ADD_CERT1;
    			m_strLastErrorMsgText = "Exception encountered adding certificate ldap server for " + email;
				LogError("verifyCert: Exception encountered: " + e3.getMessage());
    		}
        
        	Log("verifyCert: Verifying the certificate");
			try
			{
				// Any status other than VERIFIED is reported with the revoked-certificate code and
				// text.
				int stat = cv.verifyCert( x509, null);
				if (stat == CertVerification.VERIFIED)
				{
            		Log("verifyCert: Certificate chain verified");
            		bVerified = true;
				}
				else
				{
            		m_nLastErrorNumber = AppletConstants.CODE_REVOKED_CERT2;
    				m_strLastErrorMsgText = "Certificate was revoked for " + email;
	            	Log("verifyCert: Certificate chain was invalid for " + email);
				}
			}
			catch( Exception e4)
			{
				// An exception from verification leaves bVerified false, and this code replaces
				// any error recorded earlier in the call.
				m_nLastErrorNumber = AppletConstants.CODE_CERT_CHN_VERIF;
    			m_strLastErrorMsgText = "Exception encountered verifying certificate chain for " + email;
	            LogError("verifyCert: Exception encountered: " + e4.getMessage());
			}
		}
		
		// verify the certificate against the crl if requested
    	if (m_crlChecker != null && bVerified == true)
    	{
    		// only a clean CRL check marks the certificate as verified
    		bVerified = false;
    		// Reached only after the chain stage has succeeded; the CRL result decides the final
    		// answer.
    		Log("verifyCert: Checking Certificate against CRL");
    		try
    		{
    			// The cast holds because cv was created as a CertVerify above.
    			int status = m_crlChecker.validateCertAgainstCRL((CertVerify)cv, x509, null);
    			// A status other than these three leaves bVerified false without recording an
    			// error.
    			switch (status)
    			{
    				case CertCRLCheck.NOTREVOKED:
    					Log("verifyCert: The certificate was not in the CRL");
    					bVerified = true;
    					break;
    				case CertCRLCheck.REVOKED:
    					m_nLastErrorNumber = AppletConstants.CODE_REVOKED_CERT1;
    					m_strLastErrorMsgText = "Certificate was revoked for " + email;
    					LogError ("verifyCert: Certificate was revoked for " + email);
    					break;
    				case CertCRLCheck.UNDETERMINED:
    					m_nLastErrorNumber = AppletConstants.CODE_UNVERIF_CRL_SIGN;
    					m_strLastErrorMsgText = "Unable to verify signature for CRL, status undetermined " + email;
    					LogError ("verifyCert: Unable to verify signature for CRL, status undetermined " + email);
    					break;
    			}
    		}
    		catch (CertiaException e5)
    		{
    			// The failure is classified by the exact message text, so any change to the
    			// thrower's wording moves it to the generic branch.
    			if (e5.getMessage().equals("Parsing LDAP URL failed") == true)
    			{
    				m_nLastErrorNumber = AppletConstants.CODE_LDAP_URL_PARSE_FAIL2;
    				m_strLastErrorMsgText = "Failed to parse LDAP Server URL for CRL verification";
    				LogError( "verifyCert: (" + m_nLastErrorNumber + ") " + m_strLastErrorMsgText);
    			}
    			else if (e5.getMessage().equals("Failed to connect to LDAP Server") == true)
    			{
    				m_nLastErrorNumber = AppletConstants.CODE_LDAP_CONN_FAIL2;
    				m_strLastErrorMsgText = "Failed to connect to LDAP Server for CRL verification";
    				LogError( "verifyCert: (" + m_nLastErrorNumber + ") " + m_strLastErrorMsgText);
    			}
    			else
    			{
    				m_nLastErrorNumber = AppletConstants.CODE_CERT_VALIDATION;
    				m_strLastErrorMsgText = "Certificate validation failed for " + email;
    				LogError ("verifyCert: Exception encountered: " + e5.getMessage());
    			}
    		}
    	}
    	
        return bVerified;
    }	
	
	private Cert[] getCert(String ldapserver, String email)
	{
		return null;
	}

	/**
	 * getLastErrorNumber
	 * this function returns the last error number
	 *
	 * @return	int - the last error number
	 */
	public int getLastErrorNumber()
	{
		return m_nLastErrorNumber;
	}

	/**
	 * getLastErrorMsgText
	 * this function returns the last error message text
	 *
	 * @return	String - the last error message text
	 */
	public String getLastErrorMsgText()
	{
		return m_strLastErrorMsgText;
	}

	private void Log( String msg)
	{
		if (m_bLogging == true)
		{
			// Builds a new Logger for each message, writing to m_strLogFile.
			Logger log = new Logger(m_strLogFile, m_bInBrowser);
				
			// The appended error state may be left over from an earlier call, because it is never
			// cleared.
			msg += "[" + getLastErrorNumber() + ", " + getLastErrorMsgText() + "]";
			log.logString( msg);
		}
	}

	private void LogError( String msg)
	{
		// Adds the same error suffix as Log.
		msg += "[" + getLastErrorNumber() + ", " + getLastErrorMsgText() + "]";

		// errors are logged whether or not logging is enabled
		AppletLogger.log(msg);
	}
    
}
