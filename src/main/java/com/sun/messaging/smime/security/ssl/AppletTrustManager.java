/*
 * Decides whether to accept a server certificate chain for SSL contexts built by AppletSSLContext.
 * The constructor turns the CA certificates into PKIX trust anchors, turns off built-in revocation
 * and, when asked, adds PKIXRevocationChecker. checkServerTrusted first compares the expected host
 * name with the leaf certificate's CN, then runs PKIX path validation. Each failure stores a
 * detailed AppletSSLException in AppletSSLContext before throwing, and a success clears it.
 */
package com.sun.messaging.smime.security.ssl;

import com.sun.messaging.smime.applet.X509CertWrapper;

import java.security.InvalidAlgorithmParameterException;
import java.security.NoSuchAlgorithmException;
import java.security.cert.CertPath;
import java.security.cert.CertPathValidator;
import java.security.cert.CertPathValidatorException;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.security.cert.PKIXParameters;
import java.security.cert.TrustAnchor;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.HashSet;

import javax.net.ssl.X509TrustManager;

public class AppletTrustManager implements X509TrustManager {

    private CertPathValidator certValidator;
    private PKIXParameters pkixParams;
    private final String hostName;

    public AppletTrustManager(X509Certificate[] cacerts, String hostName, boolean crlCheck) {
        this.hostName = hostName;
        HashSet trustedCaSet = new HashSet();
        for (int i = 0; i < cacerts.length; i++) {
            // Each certificate becomes an anchor with no name constraints (null); duplicate
            // anchors collapse into one in the set.
            TrustAnchor trustAnchor = new TrustAnchor(cacerts[i], null);
            trustedCaSet.add(trustAnchor);
        }
        try {
            pkixParams = new PKIXParameters(trustedCaSet);
            // Built-in revocation is off so that, when crlCheck is true, only
            // PKIXRevocationChecker decides revocation.
            pkixParams.setRevocationEnabled(false);
            if (crlCheck) {
                pkixParams.addCertPathChecker(new PKIXRevocationChecker());
            }
            certValidator = CertPathValidator.getInstance("PKIX");
        } catch (InvalidAlgorithmParameterException e) {
            System.out.println(e.getMessage());
        } catch (NoSuchAlgorithmException e) {
            System.out.println(e.getMessage());
        }
    }

    @Override
    public void checkClientTrusted(X509Certificate[] cert, String authType) {
    }

    @Override
    public void checkServerTrusted(X509Certificate[] chain, String authType)
            throws CertificateException {
        // The leaf is taken as chain[0], because JSSE passes server chains leaf first.
        X509Certificate serverCert = chain[0];
        String serverHostName = X509CertWrapper.getSubjectDNValue(serverCert, "CN");
        // The match is exact apart from case: a wildcard CN such as *.example.com does not match
        // mail.example.com.
        if (!hostName.equalsIgnoreCase(serverHostName)) {
            AppletSSLException sslExp = new AppletSSLException(
                    "Cannot verify SSL Server hostname\r\n\r\nHostname of the URL: " + hostName + "\r\nHostname on the certificate: " + serverHostName);
            AppletSSLContext.setLastException(sslExp);
            throw new CertificateException("Cannot verify SSL Server host name");
        }
        ArrayList<X509Certificate> certs = new ArrayList<X509Certificate>();
        for (int i = 0; i < chain.length; i ++) {
            certs.add(chain[i]);
        }
        CertificateFactory cf = CertificateFactory.getInstance("X.509");
        // The list keeps the received order, so the CertPath runs from the leaf toward the root,
        // as PKIX validation expects.
        CertPath certPath = cf.generateCertPath(certs);
        try {
            certValidator.validate(certPath, pkixParams);
        } catch (CertPathValidatorException e) {
            AppletSSLException sslExp = new AppletSSLException("Cannot verify SSL Server: " + e.getMessage());
            AppletSSLContext.setLastException(sslExp);
            throw new CertificateException(e.getMessage());
        } catch (InvalidAlgorithmParameterException e) {
            AppletSSLException sslExp = new AppletSSLException("Cannot verify SSL Server: " + e.getMessage());
            AppletSSLContext.setLastException(sslExp);
            throw new CertificateException(e.getMessage());
        }
        // Clears any earlier failure so that a stale message is not reported after a successful
        // handshake.
        AppletSSLContext.setLastException(null);
    }

    @Override
    public X509Certificate[] getAcceptedIssuers() {
        return new X509Certificate[0];
    }

}
