package stubs;

import java.io.FileInputStream;
import java.io.InputStream;
import java.math.BigInteger;
import java.security.KeyStore;
import java.security.PrivateKey;
import java.security.Signature;
import java.security.cert.Certificate;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.List;

import javax.crypto.Cipher;

/**
 * Stand-in for the Windows certificate store that the capibridge library reaches; the stand-in
 * library (stubs/capibridge.c) passes CAPIBridge's natives here. The store is the PKCS#12 file
 * named by the environment variable CAPI_STORE, password CAPI_STORE_PASS. Store "MY" holds each
 * key entry's certificate (alias = the entry's alias), "CA" the other certificates. Handles:
 * store MY = 1, CA = 2, 0 = none; a certificate context is store * 65536 + position + 1.
 */
public class CapiStore {
    private static KeyStore ks;
    private static final List[] stores = new List[3];

    private static KeyStore load() throws Exception {
        KeyStore k = KeyStore.getInstance("PKCS12");
        InputStream in = new FileInputStream(System.getenv("CAPI_STORE"));
        try {
            k.load(in, System.getenv("CAPI_STORE_PASS").toCharArray());
        } finally {
            in.close();
        }
        return ks = k;
    }

    public static int CertOpenSystemStore(int hProv, String name) {
        // Only MY and CA get a handle here, and any other name gives 0, unlike Windows, whose
        // CertOpenSystemStore also opens other system stores such as ROOT; each call also reloads
        // the PKCS#12 file and replaces both lists.
        int h = "MY".equalsIgnoreCase(name) ? 1 : "CA".equalsIgnoreCase(name) ? 2 : 0;
        try {
            KeyStore k = load();
            List my = new ArrayList(), ca = new ArrayList();
            for (Enumeration e = k.aliases(); e.hasMoreElements();) {
                String a = (String) e.nextElement();
                Certificate[] chain = k.getCertificateChain(a);
                if (chain == null) {
                    chain = new Certificate[] {null, k.getCertificate(a)};
                } else {
                    my.add(chain[0]);
                }
                for (int i = 1; i < chain.length; i++) {
                    if (!ca.contains(chain[i])) {
                        ca.add(chain[i]);
                    }
                }
            }
            stores[1] = my;
            stores[2] = ca;
        } catch (Exception exp) {
            exp.printStackTrace();
            return 0;
        }
        return h;
    }

    public static boolean CertCloseStore(int hStore, int flags) {
        return hStore == 1 || hStore == 2;
    }

    public static int CertEnumCertificatesInStore(int hStore, int last) {
        int next = last == 0 ? 0 : (last & 0xffff);
        return next < stores[hStore].size() ? hStore * 65536 + next + 1 : 0;
    }

    private static Certificate cert(int ctx) {
        return (Certificate) stores[ctx >> 16].get((ctx & 0xffff) - 1);
    }

    public static byte[] CertGetCert(int ctx) throws Exception {
        return cert(ctx).getEncoded();
    }

    public static String CertGetCertAlias(int ctx) throws Exception {
        return ks.getCertificateAlias(cert(ctx));
    }

    private static PrivateKey key(String alias) throws Exception {
        return (PrivateKey) load().getKey(alias, System.getenv("CAPI_STORE_PASS").toCharArray());
    }

    /** PKCS#1 v1.5 signature of an MD5 or SHA1 hash (DigestInfo added here). */
    public static byte[] signDigest(String alias, String alg, byte[] hash) throws Exception {
        String info = "SHA1".equalsIgnoreCase(alg) ? "3021300906052b0e03021a05000414"
                : "3020300c06082a864886f70d020505000410";
        Signature sig = Signature.getInstance("NONEwithRSA");
        sig.initSign(key(alias));
        sig.update(new BigInteger(info, 16).toByteArray());
        sig.update(hash);
        return sig.sign();
    }

    public static byte[] decrypt(String alias, String alg, byte[] data) throws Exception {
        Cipher c = Cipher.getInstance("RSA/ECB/PKCS1Padding");
        c.init(Cipher.DECRYPT_MODE, key(alias));
        return c.doFinal(data);
    }
}
