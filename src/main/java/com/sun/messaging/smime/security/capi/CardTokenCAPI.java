/*
 * Card token that reads certificates from native stores through CAPIBridge and leaves private-key
 * work to native code, addressed by certificate alias. getUserCertificates loads the user store
 * once and maps each parsed X509Certificate to its alias. sign and decrypt look the alias up in
 * that map, so getUserCertificates must run first, and the certificate passed in must equal one it
 * returned. Trusted certificates come from the CA store and are cached as a list. Each load opens
 * a store, walks its contexts until 0, parses each one as X.509 and closes the store in a finally
 * block.
 */
package com.sun.messaging.smime.security.capi;

import com.sun.messaging.smime.applet.AppletLogger;
import com.sun.messaging.smime.security.cardapi.CardAdmin;
import com.sun.messaging.smime.security.cardapi.CardException;
import com.sun.messaging.smime.security.cardapi.CardToken;

import java.io.ByteArrayInputStream;
import java.security.InvalidKeyException;
import java.security.MessageDigest;
import java.security.Signature;
import java.security.SignatureException;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;

public class CardTokenCAPI extends CardToken
{
	/**
	 * Maps each user certificate to its native alias. It is null until getUserCertificates first
	 * succeeds, and sign and decrypt read it.
	 */
	Map 	m_mapCerts;
    List    m_listTrusted;
    /**
     * Key snapshot of m_mapCerts; every call returns this same array instance.
     */
    X509Certificate[] m_arrCerts;
    CardAdmin m_cardAdmin;

	protected CardTokenCAPI(String sProv)
	{
		super(sProv);
	}

    /**
     * Always reports the token as valid; nothing is checked.
     */
    public boolean isValid() throws CardException{
        return true;
	}

    public X509Certificate[] getUserCertificates() throws CardException
	{
    	// Loaded once, so later store changes go unseen. If loadUserCerts throws, the map stays
    	// null and the next call tries again.
    	if (m_mapCerts == null)
    	{
            m_mapCerts = loadUserCerts();
            m_arrCerts = (X509Certificate []) m_mapCerts.keySet().toArray(new X509Certificate[m_mapCerts.size()]);
    	}

		return m_arrCerts;
	}

    public X509Certificate[] getTrustedCertificates() throws CardException
    {
        if ( m_listTrusted == null )
        {
            // Cached after the first load; each call returns a fresh array copied from the list.
            m_listTrusted = loadCerts(CAPIBridge.CA_CERTS);
        }

		return (X509Certificate[])m_listTrusted.toArray(new X509Certificate[m_listTrusted.size()]);
	}

	public byte[] sign(X509Certificate signatureCert, String algorithm, byte[] hash)
						throws CardException, InvalidKeyException, SignatureException, BadPaddingException
	{
        // The alias is null when signatureCert is not a key in the map. If getUserCertificates
        // never ran, the map itself is null and this line throws NullPointerException.
        String sAlias = (String) m_mapCerts.get(signatureCert);
        // Only a digest name reaches native code. "MD5withRSA" gives MD5, "SHA1withRSA" gives
        // SHA1, and any other name, for example "SHA256withRSA", keeps the MD5 default. The hash
        // passed in must already be the digest.
        String sAlg = "MD5";
        if ( algorithm.equalsIgnoreCase("MD5withRSA"))
            sAlg = "MD5";
        else if ( algorithm.equalsIgnoreCase("SHA1withRSA"))
            sAlg = "SHA1";

        return CAPIBridge.signDigest(sAlias, sAlg, hash);
	}

    public byte[] decrypt(X509Certificate encryptionCert, String algorithm, byte[] encryptedData)
					throws CardException, InvalidKeyException, BadPaddingException
    {
        String sAlias = (String) m_mapCerts.get(encryptionCert);
        // The algorithm argument is not used; "RSA" is always passed.
        return CAPIBridge.decrypt(sAlias, "RSA", encryptedData);
    }
	
	public X509Certificate[] getCertificateChain(X509Certificate cert)
						throws CardException
	{
        // The chain holds only the certificate itself; no issuers are looked up.
        return new X509Certificate [] {cert};
	}

	public void registerCardAdmin(CardAdmin tokenAdmin)
	{
        m_cardAdmin = tokenAdmin;
	}

    private Map loadUserCerts() throws CardException
    {
        Map  mapCerts = new HashMap();
        // openStore throws on a 0 handle, so iStore is never 0 past this point.
        int iStore = openStore(CAPIBridge.USER_CERTS);
        try
        {
            int iCertContext=CAPIBridge.CertEnumCertificatesInStore(iStore, 0);
            // An empty store raises CardException instead of returning an empty map.
            if ( iCertContext == 0 )
            {
                throw new CardException("No Certs "+CAPIBridge.USER_CERTS);
            }
            while ( iCertContext != 0 )
            {
                byte [] bytesCert = CAPIBridge.CertGetCert(iCertContext);
                // A context whose bytes come back null is skipped without a log entry.
                if ( bytesCert != null )
                {
                    ByteArrayInputStream bIn = new ByteArrayInputStream(bytesCert);
                    try
                    {
                        CertificateFactory cFactory=CertificateFactory.getInstance("X.509");
                        X509Certificate cert =
                                (X509Certificate) cFactory.generateCertificate(bIn);

                        String sAlias = CAPIBridge.CertGetCertAlias(iCertContext);
                        // Certificates without an alias are logged and left out of the map, so
                        // they cannot be used for signing or decryption.
                        if ( sAlias != null )
                            mapCerts.put(cert, sAlias);
                        else
                            AppletLogger.error("No alias for " + cert.getSubjectDN().toString());
                    }
                    catch(CertificateException exp)
                    {
                        // One certificate that cannot be decoded aborts the whole load; the
                        // finally block still closes the store.
                        throw new CardException("Failed to decode CAPI cert", exp);
                    }
                }
                iCertContext = CAPIBridge.CertEnumCertificatesInStore(iStore,iCertContext);
            }
        }
        finally
        {
            closeStore(iStore);
        }

        return mapCerts;
    }

    private int openStore(String strStore) throws CardException
    {
        // 0 is passed as the provider handle, and a 0 result is treated as failure.
        int iStoreHandle = CAPIBridge.CertOpenSystemStore(0, strStore);
        if ( iStoreHandle == 0 )
        {
            throw new CardException("Failed to open CAPI Cert store: "+strStore);
        }

        return iStoreHandle;
    }

    private void closeStore(int iStore) throws CardException
    {			
        if ( iStore > 0 )
        {
            // A failed close throws from inside a finally block, and by Java rules that exception
            // replaces any exception the load had already thrown.
            if ( !CAPIBridge.CertCloseStore(iStore, CAPIBridge.CERT_CLOSE_STORE_FORCE_FLAG))
            {
                throw new CardException("Failed to close store");
            }
        }
    }

    private void testCert(X509Certificate cert)
    {
        try
        {
            {
 
                Cipher cipher = Cipher.getInstance("RSA/ECB/PKCS1Padding");
                String sToEncrypt = "This is a load of stuff to encrypt";

                cipher.init(Cipher.ENCRYPT_MODE,cert.getPublicKey());
                byte [] bytesEncrypted = cipher.doFinal(sToEncrypt.getBytes());

                byte [] bytesDecrypted = decrypt(cert, "RSA", bytesEncrypted);
                String sDecrypted = new String(bytesDecrypted);
                if ( sDecrypted.equals(sToEncrypt) )
                    System.out.println("Decrypted OK");
                else
                    System.out.println("Decryption failed.");
            }

            {
                String sToSign = "This is load of stuff to sign";
                byte [] bytesToSign = sToSign.getBytes();

                MessageDigest    md = MessageDigest.getInstance("MD5"); 
                byte []         sigHash = md.digest(bytesToSign);
                byte [] bytesSignature = sign(cert, "RSA", sigHash);

                Signature sig = Signature.getInstance("MD5withRSA");
                sig.initVerify(cert.getPublicKey());
                sig.update(bytesToSign);
                if ( sig.verify(bytesSignature))
                {
                    System.out.println("Signature OK");
                }
                else
                    System.out.println("Signature Failed");
            }
        }
    	catch(Exception exp)
    	{
            exp.printStackTrace();
    	}
    }
    
 
    /**
     * Uses the same walk as loadUserCerts but keeps only the parsed certificates, in enumeration
     * order, without aliases and without removing duplicates.
     */
    private List loadCerts(String sStore) throws CardException
    {
        List listCerts = new ArrayList();
        int iStore = openStore(sStore);
        try
        {
            int iCertContext=CAPIBridge.CertEnumCertificatesInStore(iStore, 0);
            if ( iCertContext == 0 )
            {
                throw new CardException("No Certs "+sStore);
            }
            while ( iCertContext != 0 )
            {
                byte [] bytesCert = CAPIBridge.CertGetCert(iCertContext);
                if ( bytesCert != null )
                {
                    ByteArrayInputStream bIn = new ByteArrayInputStream(bytesCert);
                    try
                    {
                        CertificateFactory cFactory=CertificateFactory.getInstance("X.509");
                        X509Certificate cert =
                                (X509Certificate) cFactory.generateCertificate(bIn);
                        listCerts.add(cert);
                    }
                    catch(CertificateException exp)
                    {
                        throw new CardException("Failed to decode CAPI cert", exp);
                    }
                }
                iCertContext = CAPIBridge.CertEnumCertificatesInStore(iStore,iCertContext);
            }
        }
        finally
        {
            closeStore(iStore);
        }

        return listCerts;
    }
}
