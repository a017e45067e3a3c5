package com.sun.messaging.smime.security.cert;

import com.sun.messaging.smime.applet.exception.CertiaException;
import com.sun.messaging.smime.security.Cert;
import com.sun.messaging.smime.security.ssl.AppletSSLException;

import java.util.Date;

/**
 * Provides methods to dereference a CRL to verify certificate revocation.
 * 
 */
public interface CertCRLCheck {

	/**
	 * Constant for not revoked.
	 */
	public final static int NOTREVOKED = 0;

	/**
	 * Constant for revoked.
	 */
	public final static int REVOKED = 1;

	/**
	 * Constant for revoked undetermined.
	 */
	public final static int UNDETERMINED = 2;

	/**
	 * Constant for no CDP.
	 */
	public final static int NOCDP = 3;

	/**
	 * Validate a certificate against a CRL with the given Date.
	 * 
	 * @param certVerify
	 *            A <code>CertVerify</code> interface.
	 * @param cert
	 *            A <code>Cert</code> object.
	 * @param dateCRL
	 *            A <code>Date</code> object.
	 * @return An integer value.
	 * @exception CertiaException,
	 *                AppletSSLException
	 */
	int validateCertAgainstCRL(CertVerify certVerify, Cert cert, Date dateCRL)
			throws CertiaException, AppletSSLException;

}
