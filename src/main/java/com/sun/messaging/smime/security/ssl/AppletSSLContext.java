/*
 * Holds one shared set of SSL settings (trusted CA certificates, proxy URLs, a session id, a
 * cookie and two SSL flags) and builds TLS socket factories from them. Callers fill the settings
 * through getInstance and the setters, then call getWmapSSLSocketFactory. That call builds a new
 * SSLContext whose only trust manager is an AppletTrustManager over the stored CA certificates, so
 * the certificates must be set first or the call fails. lastException is static and is written by
 * the trust manager during a handshake, so callers can read a detailed cause after a
 * CertificateException.
 */
package com.sun.messaging.smime.security.ssl;

import com.sun.messaging.smime.applet.AppletLogger;

import java.security.KeyManagementException;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.security.cert.X509Certificate;

import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManager;

public class AppletSSLContext {

    /**
     * Created lazily by getInstance; the private constructor keeps every caller on this one
     * object.
     */
    private static AppletSSLContext instance;
    /**
     * Detail of the last handshake failure; it is set to null after a server chain validates, so a
     * non-null value describes the most recent failure. Both accessors synchronize on the class.
     */
    private static AppletSSLException lastException;
    /**
     * Protocol name passed to SSLContext.getInstance.
     */
    private static String SSL_VERSION = "TLS";
    private String crlProxyUrl;
    private String certProxyUrl;
    private String OCSPProxyUrl;
    private String wmapSID;
    private String Cookie;
    private boolean wmapSslEnabled = true;
    private boolean ldapSslEnabled = true;
    /**
     * Trust anchors for server chains; PKIXRevocationChecker also reads them to skip revocation
     * lookups for root certificates.
     */
    private X509Certificate[] cacerts;

    private AppletSSLContext() {
    }

    public static AppletSSLContext getInstance() {
        if (instance == null) {
            instance = new AppletSSLContext();
        }
        return instance;
    }

    public static synchronized void setLastException(AppletSSLException exception) {
        lastException = exception;
    }

    public static synchronized AppletSSLException getLastException() {
        return  lastException;
    }

    public void setWmapSslEnabled(boolean wmapSslEnabled) {
        this.wmapSslEnabled = wmapSslEnabled;
    }

    public void setLdapSslEnabled(boolean ldapSslEnabled) {
        this.ldapSslEnabled = ldapSslEnabled;
    }

    public void setCrlProxyUrl(String crlProxyUrl) {
        this.crlProxyUrl = crlProxyUrl;
    }

    public void setCertProxyUrl(String certProxyUrl) {
        this.certProxyUrl = certProxyUrl;
    }

    public void setOCSPProxyUrl(String OCSPProxyUrl) {
        this.OCSPProxyUrl = OCSPProxyUrl;
    }

    public void setWmapSID(String wmapSID) {
        this.wmapSID = wmapSID;
    }

    public void setCacerts(X509Certificate[] cacerts) {
        this.cacerts = cacerts;
    }

    public void setCookie(String Cookie) {
        this.Cookie = Cookie;
    }

    public boolean isLdapSslEnabled() {
        return ldapSslEnabled;
    }

    public boolean isWmapSslEnabled() {
        return wmapSslEnabled;
    }

    public String getCrlProxyUrl() {
        return crlProxyUrl;
    }

    public String getCertProxyUrl() {
        return certProxyUrl;
    }

    public String getOCSPProxyUrl() {
        return OCSPProxyUrl;
    }

    public String getWmapSID() {
        return wmapSID;
    }

    public String getCookie() {
        return Cookie;
    }

    public X509Certificate[] getCacerts() {
        return cacerts;
    }

    /**
     * Null or empty cacerts fails at once with code 1, before any JCA lookup. Key managers are
     * null, so the context presents no client certificate. A new AppletTrustManager is made on
     * each call, so the host name is bound to this one context.
     */
    private SSLContext createSSLContext(String hostName, boolean checkCRL) throws AppletSSLException {
        if (cacerts == null || cacerts.length == 0) {
            throw new AppletSSLException(AppletSSLException.CTX_NO_TRUSTED_ROOT_CERT);
        }
        SSLContext ctx = null;
        try {
            ctx = SSLContext.getInstance(SSL_VERSION);
            TrustManager[] tm = new TrustManager[1];
            tm[0] = new AppletTrustManager(cacerts, hostName, checkCRL);
            ctx.init(null, tm, new SecureRandom());
        } catch (NoSuchAlgorithmException e) {
            AppletLogger.log("Error in creating SSL Context", e);
            throw new AppletSSLException(AppletSSLException.CTX_NoSuchAlgorithm_EXP, e);
        } catch (KeyManagementException e) {
            AppletLogger.log("Error in creating SSL Context", e);
            throw new AppletSSLException(AppletSSLException.CTX_KeyManagement_EXP, e);
        }
        return ctx;
    }

    /**
     * CRL checking is off on this path (checkCRL false), so PKIXRevocationChecker is not added to
     * the trust manager.
     */
    public SSLSocketFactory getWmapSSLSocketFactory(String hostName) throws AppletSSLException {
        SSLContext sslCtx = createSSLContext(hostName, false);
        return sslCtx.getSocketFactory();
    }
}
