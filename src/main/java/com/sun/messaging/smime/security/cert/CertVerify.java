package com.sun.messaging.smime.security.cert;

import com.sun.messaging.smime.applet.AppletLogger;
import com.sun.messaging.smime.applet.exception.CertiaException;
import com.sun.messaging.smime.security.Cert;
import com.sun.messaging.smime.security.ssl.AppletSSLException;

import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.PublicKey;
import java.security.SignatureException;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.StringTokenizer;
import java.util.Vector;

/**
 * Verifies certificates against the trusted CA certificates obtained from the
 * registered trusted root <code>CertRetrieval</code>s, optionally checking
 * the revocation status with a <code>CertCRLCheck</code>.
 * 
 */
public class CertVerify implements CertVerification {

	/**
	 * Constructor.
	 */
	public CertVerify() {
		super();
		// Marks which constructor ran.
		Log("entered1");
	}

	/**
	 * Constructor that takes in a CertRetrieval.
	 * 
	 * @param retrieval
	 *            A <code>CertRetrieval</code> interface.
	 * @exception CertiaException
	 */
	public CertVerify(CertRetrieval retrieval) throws CertiaException {
		super();
		Log("entered2");
		if (retrieval == null) {
			throw new CertiaException("CertRetrieval interface is null!");
		}
		// verifyCert and findTrustedCert do not read this list; trust lookups use
		// trustedCertRetrieval.
		this.retrieval = new Vector();
		this.retrieval.addElement(retrieval);
	}

	/**
	 * Constructor that takes in an array of CertRetrieval.
	 * 
	 * @param retrieval
	 *            A <code>CertRetrieval</code> array.
	 * @exception CertiaException
	 */
	public CertVerify(CertRetrieval retrieval[]) throws CertiaException {
		super();
		Log("entered3");
		if (retrieval == null) {
			throw new CertiaException("CertRetrieval interface is null!");
		}
		this.retrieval = new Vector();
		for (int i = 0; i < retrieval.length; i++) {
			this.retrieval.addElement(retrieval[i]);
		}
	}
	
	public void Log(String msg) {
		// hh is a 12-hour clock with no AM/PM marker, so 14:05 prints as 02:05.
		SimpleDateFormat sf = new SimpleDateFormat("MM/dd/yyyy hh:mm:ss");
		String strOut = "[" +  sf.format(new Date()) + "] " + msg + "\r\n";
		AppletLogger.log(strOut);
	}
	

	/**
	 * Add a CertRetrieval.
	 * 
	 * @param retrieval
	 *            A <code>CertRetrieval</code> interface.
	 * @exception CertiaException
	 */
	public void addCertRetrieval(CertRetrieval retrieval) throws CertiaException {
		if (retrieval == null) {
			throw new CertiaException("CertRetrieval interface is null!");
		}
		if (this.retrieval == null) {
			this.retrieval = new Vector();
		}
		this.retrieval.addElement(retrieval);
	}

	/**
	 * Remove a CertRetrieval.
	 * 
	 * @param retrieval
	 *            A <code>CertRetrieval</code> interface.
	 * @exception CertiaException
	 */
	public void removeCertRetrieval(CertRetrieval retrieval)
			throws CertiaException {
		if (retrieval == null) {
			throw new CertiaException("CertRetrieval interface is null!");
		}
		if (this.retrieval == null) {
			return;
		}
		this.retrieval.removeElement(retrieval);
	}

	public void setCRLChecker(CertCRLCheck crlcheck) {
		m_crlChecker = crlcheck;
	}

	/**
	 * Verify a certificate.
	 * 
	 * @param certToVerify
	 *            A <code>Cert</code> object to be verify.
	 * @param dateCRL
	 *            A <code>Date</code> to reference the CRL at.
	 * @return status.
	 * @exception CertiaException
	 *                ,AppletSSLException
	 */
	public int verifyCert(Cert certToVerify, Date dateCRL) throws CertiaException,
			AppletSSLException {
		// Stays NOT_VERIFIED when chain checking is off and no CRL checker is set.
		int iResult = NOT_VERIFIED;

		if (bVerifyChain) {
			// check the expiration date
			if (certToVerify.checkValidity()) {
				X509Certificate x509ToVerify = certToVerify
						.getX509Certificate();
				Cert signer = null;
				// Self-signed is decided by case-insensitive name equality alone, not by the
				// signature.
				if (certToVerify.getIssuerName().equalsIgnoreCase(
						certToVerify.getSubjectName())) {

					signer = certToVerify;
				}
				if (signer == certToVerify) {
					// it's a self signed cert - just verify it against itself
					signer = certToVerify;
					iResult = verifyCertSignature(x509ToVerify, signer);

				} else {
					// get the possible signer certs by issuer
					// provide for multiple possible certs to verify against
					Enumeration possibleSigners = findTrustedCert(certToVerify
							.getIssuerName());

					// No candidate issuer gives VERIFY_ERROR. Candidates of which none verifies
					// give VERIFY_FAILED.
					if ((possibleSigners != null)
							&& possibleSigners.hasMoreElements()) {
						iResult = VERIFY_FAILED;
						while (possibleSigners.hasMoreElements()) {
							signer = (Cert) possibleSigners.nextElement();
							Log("Verify user cert against " + signer.getSubjectName());
							// The first candidate that verifies becomes the signer for the checks
							// below.
							if (verifyCertSignature(x509ToVerify, signer) == VERIFIED) {
								iResult = VERIFIED;
								Log(x509ToVerify.getSubjectDN()
										+ " verified against "
										+ signer.getSubjectName());
								break;
							}
						}
					} else {
						iResult = VERIFY_ERROR;
					}
				}
				// check the key usage extension
				if (iResult == VERIFIED && bVerifySignerKeyUsage) {
					// A signer without key usage passes. One with key usage must allow
					// keyCertSign.
					if (signer.getKeyUsage() != null) {
						if (signer.getKeyUsage()[Cert.KEY_CERT_SIGN] == false) {
							iResult = VERIFY_FAILED;
						}
					}
				}
				// check the trust chain
				if (iResult == VERIFIED && bVerifyChain) {
					// Recursion ends at a self-signed certificate or a trusted root.
					if (signer != certToVerify) { // prevent infinite loop
						if (isTrustedRoot(signer)) {
							iResult = VERIFIED;
						} else {
							// Each issuer goes through the same checks, including revocation, in
							// its own call.
							iResult = verifyCert(signer, dateCRL);
							if (iResult == VERIFIED) {
								// A verified intermediate is cached as a trusted root, so later
								// chains stop there.
								addTrustedRoot(signer);
							}
						}
					} else if (!isKnownRoot(certToVerify)) {
						// a self-signed cert must be a known root
						iResult = VERIFY_FAILED;
					}
				}
				// check revocation status
				if (iResult == VERIFIED && m_crlChecker != null) {
					// Revocation is checked only after the signature and chain pass. Its result
					// replaces VERIFIED.
					iResult = checkCertRevoked(certToVerify, dateCRL);
				}

			} else {
				// An expired or not-yet-valid certificate fails without a CRL check.
				iResult = VERIFY_FAILED;
			}

		}

		// even if not verifying the chain, still check revocation status
		else if (m_crlChecker != null) {
			// caller is responsible for verifying the signed certificate
			iResult = checkCertRevoked(certToVerify, dateCRL);
		}

		return iResult;
	}

	/**
	 * Known if it is a trusted root, or equal to a certificate the trusted retrievals return for
	 * its own subject.
	 */
	private boolean isKnownRoot(Cert c) throws AppletSSLException {
		if (isTrustedRoot(c)) {
			return true;
		}
		// findTrustedCert never returns null, so no check is needed.
		Enumeration e = findTrustedCert(c.getSubjectName());
		while (e.hasMoreElements()) {
			if (c.equals(e.nextElement())) {
				return true;
			}
		}
		return false;
	}

	/**
	 * A SignatureException, meaning the signature does not match, gives VERIFY_FAILED. Other
	 * errors are logged and give VERIFY_ERROR.
	 */
	protected int verifyCertSignature(X509Certificate certToVerify, Cert signer) {
		int iVerificationState = NOT_VERIFIED;
		try {
			PublicKey pubKey = signer.getPublicKey();
			certToVerify.verify(pubKey);
			iVerificationState = VERIFIED; // if we got here then it verified
		} catch (NoSuchAlgorithmException e) {
			AppletLogger.log(e);
			iVerificationState = VERIFY_ERROR;
		} catch (InvalidKeyException e) {
			AppletLogger.log(e);
			iVerificationState = VERIFY_ERROR;
		} catch (NoSuchProviderException e) {
			AppletLogger.log(e);
			iVerificationState = VERIFY_ERROR;
		} catch (SignatureException e) {
			iVerificationState = VERIFY_FAILED;
		} catch (CertificateException e) {
			AppletLogger.log(e);
			iVerificationState = VERIFY_ERROR;
		}
		return iVerificationState;
	}

	/**
	 * Find the trusted certificates with the given subject DN.
	 * 
	 * @param dnIssuer
	 *            A dn <code>String</code>.
	 * @exception AppletSSLException
	 */
	protected Enumeration findTrustedCert(String dnIssuer) throws AppletSSLException {
		Log("findTrustedCert called with string " + dnIssuer);
		Vector v = new Vector();
		  
		// Only trustedCertRetrieval is searched. With none registered the enumeration is empty,
		// never null.
		if (trustedCertRetrieval != null) {
			Enumeration e = trustedCertRetrieval.elements();
			while (e.hasMoreElements()) {
				CertRetrieval cr = (CertRetrieval) e.nextElement();
				Cert caCerts[] = cr.getCertsBySubject(dnIssuer); // AppletSSLException
				// A null from a retrieval means no match there.
				if (caCerts == null) {
					continue;
				}
				for (int i = 0; i < caCerts.length; i++) {
					v.addElement(caCerts[i]);
					AppletLogger.log("Found CA cert " + caCerts[i].getSubjectName());
				}
			}
		}
		return v.elements();
	}

	private String getValueFromDN(String sField, String sAllFields) {

		String sFoundValue = null;
		// first check if there are multiple fields
		if (sAllFields.indexOf(",") >= 0) {
			StringTokenizer tokens = new StringTokenizer(sAllFields, ",");

			while (tokens.hasMoreTokens()) {
				// iterate through the tokens to find the associated value
				String sFullField = tokens.nextToken();
				String name_value[] = getField(sFullField);

				if (name_value[0] != null && name_value[0] != null
						&& name_value[0].equalsIgnoreCase(sField)) {
					sFoundValue = name_value[0];
				}
			}
		}
		// just one field, check if = is present
		else if (sAllFields.indexOf("=") >= 0) {
			String name_value[] = getField(sAllFields);

			if (name_value[0] != null && name_value[0] != null
					&& name_value[0].equalsIgnoreCase(sField)) {
				sFoundValue = name_value[0];
			}

		}
		// no = symbol means we just found what we're looking for
		else {
			sFoundValue = sAllFields;
		}
		return sFoundValue;
	}

	// Split the field into name/value pair
	private String[] getField(String sFullField) {
		// For example "CN = a" gives {"CN", "a"}. Missing parts stay null, and only the first two
		// tokens are kept, so "a=b=c" gives {"a", "b"}.
		StringTokenizer tokensField = new StringTokenizer(sFullField, "=");
		String sValues[] = new String[2];
		if (tokensField.hasMoreTokens()) {
			sValues[0] = tokensField.nextToken().trim();
		}
		if (tokensField.hasMoreTokens()) {
			sValues[1] = tokensField.nextToken().trim();
		}
		return sValues;
	}

	/**
	 * Add to trusted roots.
	 * 
	 * @param c
	 *            A trusted root <code>Cert</code>.
	 */
	public void addTrustedRoot(Cert c) {
		if (trustedRoots == null) {
			trustedRoots = new Hashtable();
		}
		// Keyed by the issuer-and-serial bytes turned into a String. A second certificate with the
		// same key replaces the first.
		trustedRoots.put(new String(c.getIssuerAndSerialNumber()), c);
	}

	/**
	 * Adds a source that findTrustedCert searches for issuer candidates.
	 */
	public void addTrustedRoot(CertRetrieval cr) {
		if (trustedCertRetrieval == null) {
			trustedCertRetrieval = new Vector();
		}
		trustedCertRetrieval.addElement(cr);
	}

	/**
	 * Remove from trusted roots.
	 * 
	 * @param c
	 *            A trusted root <code>Cert</code>.
	 */
	public void removeTrustedRoot(Cert c) {
		if (trustedRoots != null) {
			trustedRoots.remove(new String(c.getIssuerAndSerialNumber()));
		}
	}

	public void removeTrustedRoot(CertRetrieval cr) {
		if (trustedCertRetrieval != null) {
			trustedCertRetrieval.removeElement(cr);
		}
	}

	/**
	 * Determines if a certificate is a trusted root.
	 * 
	 * @return A boolean value.
	 */
	public boolean isTrustedRoot(Cert c) {
		// With this flag on, any certificate whose issuer and subject names match is trusted by
		// name alone.
		if (bTrustSelfSigned) {
			if (c.getIssuerName().equalsIgnoreCase(c.getSubjectName())) {
				return true;
			}
		}

		if (trustedRoots != null) {
			Cert tr = (Cert) trustedRoots.get(new String(c
					.getIssuerAndSerialNumber()));
			if (tr != null) {
				// The key matching is not enough: the stored certificate must also equal c.
				if (tr.equals(c)) {
					return true;
				}
			}
		}
		return false;
	}

	/**
	 * Set the verify date flag.
	 * 
	 * @param flag
	 *            A boolean value.
	 */
	public void setVerifyDateFlag(boolean flag) {
		this.bVerifyDate = flag;
	}

	/**
	 * Get the verify date flag.
	 * 
	 * @return A boolean value.
	 */
	public boolean getVerifyDateFlag() {
		return this.bVerifyDate;
	}

	/**
	 * Set the verify signature flag.
	 * 
	 * @param flag
	 *            A boolean value.
	 */
	public void setVerifySignatureFlag(boolean flag) {
		this.bVerifySignature = flag;
	}

	/**
	 * Get the verify signature flag.
	 * 
	 * @return A boolean value.
	 */
	public boolean getVerifySignatureFlag() {
		return this.bVerifySignature;
	}

	/**
	 * Set the verify certificate chain flag.
	 * 
	 * @param flag
	 *            A boolean value.
	 */
	public void setVerifyChainFlag(boolean flag) {
		this.bVerifyChain = flag;
	}

	/**
	 * Get the verify certificate chain flag.
	 * 
	 * @return A boolean value.
	 */
	public boolean getVerifyChainFlag() {
		return this.bVerifyChain;
	}

	/**
	 * Set the verify signer key usage flag.
	 * 
	 * @param flag
	 *            A boolean value.
	 */
	public void setVerifySignerKeyUsageFlag(boolean flag) {
		this.bVerifySignerKeyUsage = flag;
	}

	/**
	 * Get the verify signer key usage flag.
	 * 
	 * @return A boolean value.
	 */
	public boolean getVerifySignerKeyUsageFlag() {
		return this.bVerifySignerKeyUsage;
	}

	/**
	 * Set the trust self-signed certificated flag.
	 * 
	 * @param flag
	 *            A boolean value.
	 */
	public void setTrustSelfSignedFlag(boolean flag) {
		this.bTrustSelfSigned = flag;
	}

	/**
	 * Get the trust self-signed certificated flag.
	 * 
	 * @return A boolean value.
	 */
	public boolean getTrustSelfSignedFlag() {
		return this.bTrustSelfSigned;
	}

	/**
	 * Set the CRL checker.
	 * 
	 * @param crlChecker
	 *            A <code>CertCRLCheck</code>.
	 */
	public void setCheckCRL(CertCRLCheck crlChecker) {
		// Sets the same field as setCRLChecker.
		m_crlChecker = crlChecker;
	}

	/**
	 * Determines whether a CRL checker is set.
	 * 
	 * @return A boolean value.
	 */
	public boolean getCheckCRLFlag() {
		return (m_crlChecker != null) ? true : false;
	}

	/**
	 * Checks if a certificate is revoked.
	 * 
	 * @param certToVerify
	 *            A <code>Cert</code> object.
	 * @param dateCRL
	 *            A <code>Date</code> object.
	 * @exception CertiaException
	 *                ,AppletSSLException
	 */
	public int checkCertRevoked(Cert certToVerify, Date dateCRL)
			throws CertiaException, AppletSSLException {
		int iResult = NOT_VERIFIED;
		// check revocation state, first determine if it's possible
		if (certToVerify.hasDistributionPoints()) {
			if (m_crlChecker != null) {
				switch (m_crlChecker.validateCertAgainstCRL(this, certToVerify,
						dateCRL)) {
				case CertCRL.NOTREVOKED:
					iResult = VERIFIED;
					break;
				case CertCRL.REVOKED:
					iResult = REVOKED;
					break;
				case CertCRL.UNDETERMINED:
					iResult = CRL_UNKNOWN;
					break;
				}
			}
		} else {
			iResult = VERIFIED; // treat as ok if no CRL info is available
		}
		return iResult;
	}

	/**
	 * Defaults: every check is on and self-signed certificates are not trusted.
	 */
	protected boolean bVerifyDate = true;
	protected boolean bVerifySignature = true;
	protected boolean bVerifyChain = true;
	protected boolean bVerifySignerKeyUsage = true;
	protected boolean bTrustSelfSigned = false;

	/**
	 * The CertRetrieval objects for searching of certificates.
	 */
	protected Vector retrieval = null;
	protected Hashtable trustedRoots = null;
	protected Vector trustedCertRetrieval = null;
	protected CertCRLCheck m_crlChecker = null;
}
