package com.sun.messaging.smime.security.cert;

import com.sun.messaging.smime.security.Cert;
import com.sun.messaging.smime.security.ssl.AppletSSLException;

/**
 * Provides an interface to retrieve certificates based on subject DN.
 * 
 */
public interface CertRetrieval {

	/**
	 * Return an array of certificates based on the given subject DN String.
	 * 
	 * @param strSubject
	 *            A <code>String</code> object.
	 * @return An array of <code>Cert</code> objects.
	 * @exception AppletSSLException
	 */
	public Cert[] getCertsBySubject(String strSubject) throws AppletSSLException;

}
