/*
 * Declares the store-name constants, a close flag and the native entry points that the CAPI token
 * uses to list certificates and to decrypt or sign by certificate alias. Certificate stores and
 * contexts are passed around as int handles.
 */
package com.sun.messaging.smime.security.capi;

public class CAPIBridge
{
    static public final int CERT_CLOSE_STORE_FORCE_FLAG = 1;
    static public final String USER_CERTS = "MY";
    static public final String CA_CERTS = "CA";
    static public final String ROOT_CERTS = "ROOT";
    static public final String SOFTWARE_CERTS = "SPC";

    static public native int CertOpenSystemStore(int hProv, String szStoreName);
    static public native boolean CertCloseStore(int hCertStore, int dwFlags);
    /**
     * Callers pass 0 to get the first context and the previous context to get the next one; a
     * returned 0 ends the walk, and the loops in CardTokenCAPI rely on this.
     */
    static public native int CertEnumCertificatesInStore(int hCertStore, int lastEnum);
    static public native byte[] CertGetCert(int pCertContext);
    static public native String CertGetCertAlias(int pCertContext);
    static public native void CertFreeCertificateContext(int pCertContext);

    static public native byte[] decrypt(String szAlias, String szAlgorithm, byte[] encrypted);
    static public native byte[] signDigest(String szAlias, String szAlgorithm, byte[] digest);
}
