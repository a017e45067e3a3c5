package com.sun.messaging.smime.security.cert;

import com.sun.messaging.smime.applet.exception.CertiaException;
import com.sun.messaging.smime.security.Cert;
import com.sun.messaging.smime.security.ssl.AppletSSLException;

import java.util.Date;

/**
 * Provides the interface for certificate verification.
 * 
 * 
 */
public interface CertVerification {

	/**
	 * Constant for not verified.
	 */
	public final static int NOT_VERIFIED = 0;

	/**
	 * Constant for verified.
	 */
	public final static int VERIFIED = 1;

	/**
	 * Constant for verified failed.
	 */
	public final static int VERIFY_FAILED = 2;

	/**
	 * Constant for verified error.
	 */
	public final static int VERIFY_ERROR = 3;

	/**
	 * Constant for revoked.
	 */
	public final static int REVOKED = 4;

	/**
	 * Constant for CRL error.
	 */
	public final static int CRL_ERROR = 5;

	/**
	 * Constant for CRL unknown.
	 */
	public final static int CRL_UNKNOWN = 6;

	/**
	 * Codes run 0 to 7 with no gaps, so a new status should take 8.
	 */
	public final static int EMAIL_MISMATCH = 7;

	/**
	 * Add a CertRetrieval interface implementation.
	 * 
	 * @param retrieval
	 *            A <code>CertRetrieval</code> interface.
	 * @exception CertiaException
	 */
	public void addCertRetrieval(CertRetrieval retrieval) throws CertiaException;

	/**
	 * Remove a CertRetrieval interface.
	 * 
	 * @param retrieval
	 *            A <code>CertRetrieval</code> interface.
	 * @exception CertiaException
	 */
	public void removeCertRetrieval(CertRetrieval retrieval)
			throws CertiaException;

	/**
	 * Verify a certificate.
	 * 
	 * @param cert
	 *            A <code>Cert</code> object to be verify.
	 * @param dateCRL
	 *            A <code>Date</code> to reference the CRL at.
	 * @return status An integer.
	 * @exception CertiaException,
	 *                AppletSSLException
	 */
	public int verifyCert(Cert cert, Date dateCRL) throws CertiaException,
			AppletSSLException;

	/**
	 * Add to trusted roots.
	 * 
	 * @param root
	 *            A trusted root <code>Cert</code>.
	 */
	public void addTrustedRoot(Cert root);

	/**
	 * Add to trusted roots.
	 * 
	 * @param retrieval
	 *            A <code>CertRetrieval</code> of trusted roots.
	 */
	public void addTrustedRoot(CertRetrieval retrieval);

	/**
	 * Remove from trusted roots.
	 * 
	 * @param root
	 *            A trusted root <code>Cert</code>.
	 */
	public void removeTrustedRoot(Cert root);

	/**
	 * Remove from trusted roots.
	 * 
	 * @param retrieval
	 *            A <code>CertRetrieval</code> of trusted roots.
	 */
	public void removeTrustedRoot(CertRetrieval retrieval);

	/**
	 * Determines if a certificate is a trusted root.
	 * 
	 * @return A boolean value.
	 */
	public boolean isTrustedRoot(Cert root);

	/**
	 * Set the verify date flag.
	 * 
	 * @param flag
	 *            A boolean value.
	 */
	public void setVerifyDateFlag(boolean flag);

	/**
	 * Get the verify date flag.
	 * 
	 * @return A boolean value.
	 */
	public boolean getVerifyDateFlag();

	/**
	 * Set the verify signature flag.
	 * 
	 * @param flag
	 *            A boolean value.
	 */
	public void setVerifySignatureFlag(boolean flag);

	/**
	 * Get the verify signature flag.
	 * 
	 * @return A boolean value.
	 */
	public boolean getVerifySignatureFlag();

	/**
	 * Set the verify certificate chain flag.
	 * 
	 * @param flag
	 *            A boolean value.
	 */
	public void setVerifyChainFlag(boolean flag);

	/**
	 * Get the verify certificate chain flag.
	 * 
	 * @return A boolean value.
	 */
	public boolean getVerifyChainFlag();

	/**
	 * Set the verify signer key usage flag.
	 * 
	 * @param flag
	 *            A boolean value.
	 */
	public void setVerifySignerKeyUsageFlag(boolean flag);

	/**
	 * Get the verify signer key usage flag.
	 * 
	 * @return A boolean value.
	 */
	public boolean getVerifySignerKeyUsageFlag();

	/**
	 * Set the trust self-signed certificate flag.
	 * 
	 * @param flag
	 *            A boolean value.
	 */
	public void setTrustSelfSignedFlag(boolean flag);

	/**
	 * Get the trust self-signed certificate flag.
	 * 
	 * @return A boolean value.
	 */
	public boolean getTrustSelfSignedFlag();

	/**
	 * Set the CRL checker.
	 * 
	 * @param crlChecker
	 *            A <code>CertCRLCheck</code> interface.
	 */
	public void setCheckCRL(CertCRLCheck crlChecker);

	/**
	 * Determines whether a CRL checker is set.
	 * 
	 * @return A boolean value.
	 */
	public boolean getCheckCRLFlag();

	/**
	 * Checks if a certificate is revoked.
	 * 
	 * @param cert
	 *            A <code>Cert</code> object.
	 * @param dateCRL
	 *            A <code>Date</code> object.
	 * @exception CertiaException
	 *                ,AppletSSLException
	 */
	public int checkCertRevoked(Cert cert, Date dateCRL)
			throws CertiaException, AppletSSLException;
}
