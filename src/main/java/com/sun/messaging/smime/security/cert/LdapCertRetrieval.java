/*
 * Serves X.509 certificates held in an in-memory Cert array and filters them by subject
 * distinguished name. getCertsBySubject calls retrieve, which returns the array cached in
 * m_arrRetrieved. That array is supplied through setTrustedCerts, usually on the shared instance
 * from getTrustedInstance. When nothing is cached, retrieve only logs a message for the configured
 * access type and leaves the cache null, so a lookup yields an empty array.
 */
package com.sun.messaging.smime.security.cert;

import com.sun.messaging.smime.applet.AppletLogger;
import com.sun.messaging.smime.security.Cert;
import com.sun.messaging.smime.security.ssl.AppletSSLException;

import java.net.MalformedURLException;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Vector;

import javax.security.auth.x500.X500Principal;

public class LdapCertRetrieval 
	implements CertRetrieval 
{

    protected String 		m_host   = null;
    protected int           m_port         = 389;
    protected String[]      m_attributes         = null;
    protected String        m_baseDN = null;
    protected String        m_filter = null;
    protected String		m_issuerSerialAttrName = null;
    protected boolean 		m_bSSL = false;
    protected String		m_sPassword = null;
    protected String		m_sLogin = null;

    /**
     * Retrieved (cached) array of Cert[]
     */
    protected Cert[] 		m_arrRetrieved = null;
    
     
    // used to track what type of Access is being performed
	public static final int LDAP_ACCESS = 0;
	public static final int WMAP_ACCESS = 1;
	public static final int TRUSTEDURL_ACCESS = 2;
	
	protected int m_accessType;




    // keep a trusted instance 
	private static LdapCertRetrieval trusted_instance = null;
    /**
     * Creates one instance with TRUSTEDURL_ACCESS on the first call and returns that same object
     * afterwards, so certificates stored on it through setTrustedCerts are seen by every caller
     * that gets it here.
     */
    public static LdapCertRetrieval getTrustedInstance() {

        if (trusted_instance == null) {

            trusted_instance = new LdapCertRetrieval(TRUSTEDURL_ACCESS);
        }

        return trusted_instance;
    }
    
    // supply trusted certificates
	public void setTrustedCerts(Cert[] cacerts ) {
			// Replaces the cache that retrieve reads. Passing null makes the next retrieve run its
			// access-type branch again. An empty array is non-null, so it stays cached and every
			// subject lookup returns an empty result.
			m_arrRetrieved = cacerts;
	}
    // log with a class prefix
    private void Log(String s) {
        AppletLogger.log("LdapCertRetrieval: "+s);
    }
    
    public LdapCertRetrieval (int accessType) {
        m_accessType = accessType;
    }


	// Constructor
    public LdapCertRetrieval (String ldapUrl, String sLogin, String sPasswd) throws MalformedURLException {
        // The arguments are ignored and m_accessType keeps its default 0, which equals
        // LDAP_ACCESS, so retrieve on this instance takes that branch.
        AppletLogger.log("Called Obsolete LdapCertRetrieval constructor");
    }


    // obtain Cert[] for the arg X.500 Subject Name
    @Override
    public Cert[] getCertsBySubject(String subject) throws AppletSSLException {

           AppletLogger.log("Subject is "+subject);

		// create list for found matching certs	
		ArrayList listFound = new ArrayList();

		// now retrieve cached Cert array 
		Cert[] arrCerts = retrieve();
        Cert[] arrReturn = null;
        // The X500Principal constructor throws IllegalArgumentException for a malformed name,
        // before any certificate is examined.
        X500Principal x500Principal = new X500Principal(subject);
        
        if(arrCerts != null) {

		    // keep only the certs whose subject matches
		    for(int idx = 0; idx < arrCerts.length; idx++) {
			    
			    // examine the cert 
			    X509Certificate x509Cert = arrCerts[idx].getX509Certificate();
			    
			    // compare subject DNs 
			    X500Principal currentX500Principal = x509Cert.getSubjectX500Principal();
			    // X500Principal.equals compares canonical forms, so names differing only in case
			    // or spacing still match; every matching certificate is kept, not only the first.
			    if(x500Principal.equals(currentX500Principal)) {
				    
				    AppletLogger.log("Match! "+arrCerts[idx].getSubjectName());
				    
				    // found matching cert 
				    listFound.add(arrCerts[idx]);
			    }
			    
			    
		    }
		    
		    // assemble return array from list 
		    arrReturn = (Cert[])listFound.toArray(new Cert[listFound.size()]);
        }
        else {
            // none found
            arrReturn = new Cert[0];
        }

		return arrReturn;
    }


    protected Cert[] retrieve() throws AppletSSLException {

        if(m_arrRetrieved == null) {

            Vector vCerts = new Vector();

            if(m_accessType == LDAP_ACCESS) {
                
                AppletLogger.log("LdapCertRetrieval::retrieve for LDAP_ACCESS not supported!!");
            }
            else if(m_accessType == WMAP_ACCESS) {

                AppletLogger.log("LdapCertRetrieval::retrieve for WMAP_ACCESS!!");	
                
            }
            else if(m_accessType == TRUSTEDURL_ACCESS) {

                AppletLogger.log("LdapCertRetrieval::retrieve for TRUSTEDURL_ACCESS!!");	

            }
			else {
                AppletLogger.log("LdapCertRetrieval::retrieve with unknown accesstype: "+m_accessType);	
			}
            
            // None of the branches above adds to vCerts, so this test is false, the cache stays
            // null, and the next call repeats the branch logging.
            if(vCerts.size() > 0) {
                // store retrieved Cert[] for possible re-use as cache
                m_arrRetrieved = (Cert[])vCerts.toArray(new Cert[vCerts.size()]);
            }
            else {
                m_arrRetrieved = null;
            }
                
        }

        return m_arrRetrieved;
    }
    
}
