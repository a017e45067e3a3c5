/*
 * PKIX path checker that asks a CRL service for the revocation status of each certificate that is
 * not a configured root. It reads the trusted roots, the CRL proxy URL and the session id from the
 * AppletSSLContext singleton, so these must be set before validation runs. Any result other than
 * not revoked, and any lookup failure, ends validation with a CertPathValidatorException.
 */
package com.sun.messaging.smime.security.ssl;

import com.sun.messaging.smime.applet.exception.CertiaException;
import com.sun.messaging.smime.applet.wmap.WMAPCrlCheck;
import com.sun.messaging.smime.security.Cert;
import com.sun.messaging.smime.security.cert.CertCRLCheck;

import java.security.cert.CertPathValidatorException;
import java.security.cert.Certificate;
import java.security.cert.PKIXCertPathChecker;
import java.security.cert.X509Certificate;
import java.util.Calendar;
import java.util.Collection;
import java.util.HashSet;
import java.util.Set;

public class PKIXRevocationChecker extends PKIXCertPathChecker {

    /**
     * Only reverse checking is supported, so a request for forward checking is rejected.
     */
    public void init(boolean forward) throws CertPathValidatorException {
        if (forward) {
           throw new CertPathValidatorException();
        }
    }

    public boolean isForwardCheckingSupported() {
        return false;
    }

    public Set getSupportedExtensions() {
        HashSet set = new HashSet();
        set.add("2.5.29.31");
        return set;
    }

    /**
     * A certificate equal to a configured root returns at once with no lookup. Others are checked
     * at the current time: NOTREVOKED passes, while REVOKED and every other value, UNDETERMINED
     * included, fail validation.
     */
    public void check(Certificate cert, Collection unresolvedCritExts) throws
            CertPathValidatorException {
        // Trusted root certificates are not checked for revocation
        X509Certificate trustedRoots[] = AppletSSLContext.getInstance().getCacerts();
        for (int i = 0; i < trustedRoots.length; i++) {
            if (cert.equals(trustedRoots[i])) {
                return;
            }
        }
        String wmapUrl = AppletSSLContext.getInstance().getCrlProxyUrl();
        String sid = AppletSSLContext.getInstance().getWmapSID();
        WMAPCrlCheck wmapCrlChecker = new WMAPCrlCheck(wmapUrl, sid);
        if (!(cert instanceof X509Certificate)) {
            throw new CertPathValidatorException("Certificate is not X509");
        }
        Cert certiaCert = null;
        int ret = CertCRLCheck.UNDETERMINED;
        try {
            certiaCert = new Cert((X509Certificate)cert);
            try {
                ret = wmapCrlChecker.validateCertAgainstCRL(null, certiaCert, Calendar.getInstance().getTime());
            } catch (AppletSSLException e) {
                // The service error is reported with a fixed message; the AppletSSLException
                // detail is not passed on.
                throw new CertPathValidatorException("Cannot check server certificate revocation status");
            }
            switch (ret) {
                case CertCRLCheck.NOTREVOKED:
                    break;
                case CertCRLCheck.REVOKED:
                    throw new CertPathValidatorException("Certificate Revoked");
                default:
                    throw new CertPathValidatorException("Certificate revocation status unknown");
            }
        } catch (CertiaException e) {
            throw new CertPathValidatorException(e);
        }
    }

}
