/*
 * Holds applet-wide settings in one shared instance, created by getInstance on its first call
 * because the constructor is private. The defaults are CRL checking over SSL on, SSL port 443 and
 * decrypt-forward on. Each setter simply overwrites its value.
 */
package com.sun.messaging.smime.applet;

import java.io.File;
import java.security.cert.X509Certificate;
import java.util.HashSet;
import java.util.Set;

public class AppletParameters {
    private static AppletParameters instance;

    private boolean crlCheckOverSSL = true;
    private int wmapSSLPort = 443;


    /** The list of additional SSL root certificates to be accepted **/
    private HashSet trustedSSLRootCerts;
    private boolean decryptForward = true;
    private File attachmentSaveDir;

    /**
     * We can add root CA certificates to be trusted for SSL
     */
    public void addRootCertForSSL(X509Certificate cert) {
        // The set is created on the first add, so getTrustedSSLRootCerts returns null until a
        // certificate has been added. Certificates with equal encoded forms are stored only once.
        if (trustedSSLRootCerts == null) {
            trustedSSLRootCerts = new HashSet();
        }
        trustedSSLRootCerts.add(cert);
    }

    public Set getTrustedSSLRootCerts() {
        return trustedSSLRootCerts;
    }

    public void setCrlCheckOverSSL(boolean crlCheckOverSSL) {
        this.crlCheckOverSSL = crlCheckOverSSL;
    }

    public void setWmapSSLPort(int wmapSSLPort) {
        this.wmapSSLPort = wmapSSLPort;
    }

    public void setDecryptForward(boolean decryptForward) {
        this.decryptForward = decryptForward;
    }

    public static AppletParameters getInstance() {
        if (instance == null) {
            instance = new AppletParameters();
        }
        return instance;
    }

    public boolean getCrlCheckOverSSL() {
        return crlCheckOverSSL;
    }

    public int getWmapSSLPort() {
        return wmapSSLPort;
    }

    public boolean isDecryptForward() {
        return decryptForward;
    }

    private AppletParameters() {

    }

    /**
     * Only the attachment directory accessors are synchronized; the directory stays null until it
     * is set.
     */
    public synchronized void setAttachmentSaveDir(File attachmentSaveDir) {
        this.attachmentSaveDir = attachmentSaveDir;
    }


    public synchronized File getAttachmentSaveDir() {
        return attachmentSaveDir;
    }


}
