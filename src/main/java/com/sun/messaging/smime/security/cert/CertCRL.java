package com.sun.messaging.smime.security.cert;

import com.sun.messaging.smime.applet.AppletLogger;
import com.sun.messaging.smime.applet.exception.CertiaException;
import com.sun.messaging.smime.applet.util.Logger;
import com.sun.messaging.smime.security.Cert;

import java.io.BufferedInputStream;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLEncoder;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.PublicKey;
import java.security.SignatureException;
import java.security.cert.CRLException;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.security.cert.X509CRL;
import java.util.ArrayList;
import java.util.Date;
import java.util.Enumeration;
import java.util.List;

/**
 * Performs certificate validation against a CRL.
 * This uses the certificate's CRLDistributionPoints extension data to determine
 * the URL of the appropriate CRL, and makes an HTTP request to a CRL server to
 * retrieve the CRL.
 * 
 */
public class CertCRL implements CertCRLCheck {

	/**
	 * Constructor.
	 * 
	 * @param crlRequestURL
	 *            URL of the CRL server.
	 * 
	 */
	public CertCRL(String crlRequestURL) {
		// Base URL of a CRL-fetching service. Each distribution point is sent to it as the crlurl
		// parameter, not fetched directly.
		m_crlRequestURL = crlRequestURL;
	}

	public int validateCertAgainstCRL(CertVerify certVerify, Cert cert,
			Date dateCRL) throws CertiaException {
		// Stays NOTREVOKED only if every point yields a verified, current CRL that does not list
		// the certificate.
		int status = NOTREVOKED;

		try {
			// Getting CRLDistributionPoints URLs
			List listSupported = new ArrayList();
			// Only these schemes are asked for. All of them go through the same HTTP service.
			listSupported.add("http");
			listSupported.add("https");
			listSupported.add("ldap");
			List dpURLs = cert.getDistributionPointURLs(listSupported);

			X509CRL crl = null;
			if (dpURLs.size() > 0) {
				// Every point is tried. An UNDETERMINED from one is not cleared by a later good
				// CRL; REVOKED returns at once.
				for (int i = 0; i < dpURLs.size(); i++) {
					// iterate through the URLs until we get a CRL
					// check the signature on the CRL before checking for
					// revocation
					// check all supported methods.
					try {
						crl = getCRLFromHTTP((String) dpURLs.get(i));
					} catch (Exception e) {
						// unreachable or bad data: go on to the remaining points
						AppletLogger.log(e);
						status = UNDETERMINED;
						crl = null;
					}
					if (crl != null) {
						Enumeration possibleSigners = certVerify
								.findTrustedCert(crl.getIssuerDN().toString());
						boolean bSignatureValid = false;
						if (possibleSigners != null) {
							// The first trusted certificate whose key verifies the CRL is taken.
							// Failures with the others are ignored.
							while (possibleSigners.hasMoreElements()
									&& !bSignatureValid) {
								Cert signer = (Cert) possibleSigners
										.nextElement();
								try {
									PublicKey pubKey = signer.getPublicKey();
									crl.verify(pubKey);
									bSignatureValid = true;
								} catch (NoSuchAlgorithmException e) {
								} catch (InvalidKeyException e) {
								} catch (NoSuchProviderException e) {
								} catch (SignatureException e) {
								}
							}
						}
						if (bSignatureValid) {
							Logger.log("Valid CRL found, checking for revoked certificate");
							if (crl.isRevoked(cert.getX509Certificate())) {
								Logger.log("Certificate has been revoked.");
								return REVOKED;
							}
							// A CRL without nextUpdate counts as current.
							if (crl.getNextUpdate() != null
									&& crl.getNextUpdate().before(new Date())) {
								// past its next update, it cannot show a later revocation
								status = UNDETERMINED;
							} else {
								AppletLogger.log("Cert has not been revoked");
							}
						} else {
							status = UNDETERMINED;
							Logger.log("Unable to verify signature for CRL from "
									+ crl.getIssuerDN());
						}
					}
				}
			} else {
				// NOCDP: the certificate names no distribution point with a supported scheme.
				status = NOCDP;
			}
		} catch (Exception e) {
			// Anything else, such as a failure from findTrustedCert, becomes a CertiaException.
			e.printStackTrace();
			AppletLogger.log(e);
			throw new CertiaException(e.getMessage());
		}
		return status;
	}

	private X509CRL getCRLFromHTTP(String crlURL)
			throws MalformedURLException, IOException, CRLException,
			CertificateException {
		// The point URL is form-encoded, so ':' becomes %3A and '/' becomes %2F.
		URL url = new URL(m_crlRequestURL + "?crlurl="
				+ URLEncoder.encode(String.valueOf(crlURL), "UTF-8"));
		URLConnection urlConn = url.openConnection();
		ByteArrayOutputStream baos = new ByteArrayOutputStream();
		BufferedInputStream in = new BufferedInputStream(urlConn
				.getInputStream());
		int iRead = 0;
		// The whole response is held in memory before it is parsed.
		while ((iRead = in.read()) >= 0) {
			baos.write(iRead);
		}
		in.close();
		baos.flush();
		baos.close();

		ByteArrayInputStream bIn = new ByteArrayInputStream(baos.toByteArray());

		CertificateFactory cFactory = CertificateFactory.getInstance("X.509");
		return (X509CRL) cFactory.generateCRL(bIn);
	}

	private String m_crlRequestURL;

}
