package com.sun.messaging.smime.security.cardapi;

import java.security.PrivateKey;
import java.security.cert.X509Certificate;

/**
 * Holds a private key and associated certificate chain
 */
public class CardCredential {

	/**
	 * Constructs a credential
	 * 
	 * @param privKey
	 *            private key
	 * @param certs
	 *            certificate chain in increasing sequence of 'trust' (i.e. (0 ..
	 *            root cert))
	 */
	public CardCredential(PrivateKey privKey, X509Certificate[] certs) {

		// A null key or chain gives NullPointerException. An empty chain or a null first entry
		// gives IllegalArgumentException. Later entries are not checked.
		if (privKey == null || certs == null) {
			throw new NullPointerException();
		}

		if (certs.length == 0 || certs[0] == null) {
			throw new IllegalArgumentException();
		}

		privateKey = privKey;
		// The caller's array is kept as is, not copied.
		this.certs = certs;

	}

	/**
	 * X509Certificate and PrivateKey must be matched
	 * 
	 * @return private key
	 */
	PrivateKey getPrivateKey() {
		// Package-private, so only classes in cardapi can read the key.
		return privateKey;
	}

	/**
	 * Returns a copy of the certificate chain.
	 * 
	 * @return certificate chain.
	 */
	public X509Certificate[] getCertificates() {
		// A shallow copy: a new array holding the same certificate objects.
		return certs.clone();
	}

	/**
	 * Returns the user certificate. Equivalent to certs[0] in getCertificates().
	 * 
	 * @return the user certificate
	 */
	public X509Certificate getUserCertificate() {
		return certs[0];
	}

	/**
	 * Returns a human-friendly string representation of this instance
	 * 
	 * @return displayable string representative of a certificate chain
	 */
	public String toString() {
		// For example "RSA private key and 2 certificate(s):" followed by one CRLF-indented
		// subject per certificate.
		String s = privateKey.getAlgorithm() + " private key and " + certs.length
				+ " certificate(s):";
		for (int i = 0; i < certs.length; i++) {
			s += "\r\n  " + certs[i].getSubjectX500Principal();
		}
		return s;
	}

	private final PrivateKey privateKey;
	private final X509Certificate[] certs;
}
