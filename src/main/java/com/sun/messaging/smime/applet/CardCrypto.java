/*
 * Performs private-key signing and decryption for PrivateKeyActionListener, either on a CardToken
 * or through the JCE. The constructor used fixes the path. The certificate constructor leaves the
 * key null, so each operation is passed to the card with the stored certificate and algorithm. The
 * key constructor leads to a JCE Signature or Cipher instead. initSign must run before sign, and
 * initDecrypt before decrypt, because they record the algorithm and, on the JCE path, create the
 * engine the later call uses.
 */
package com.sun.messaging.smime.applet;

import com.sun.messaging.smime.security.PrivateKeyActionListener;
import com.sun.messaging.smime.security.cardapi.CardToken;

import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.PrivateKey;
import java.security.Provider;
import java.security.Signature;
import java.security.SignatureException;
import java.security.cert.X509Certificate;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;

public class CardCrypto implements PrivateKeyActionListener  {
    
    /**
     * A null m_key is the switch every method tests to choose the card path.
     */
    CardToken m_card;
    PrivateKey m_key;
    X509Certificate m_cert;
    
    Signature m_signature;
    Cipher   m_cipher;
    String m_sAlgSigning;
     String m_sAlgCrypto;
    
    public CardCrypto(X509Certificate cert, CardToken card){
        m_cert = cert;
        m_card = card;
        AppletLogger.log("Using Card API");
    }
    
    /**
     * On the JCE path m_cert stays null; the card is stored, but the shown methods never call it
     * on this path.
     */
    public CardCrypto(PrivateKey key, CardToken card){
        m_key = key;
        m_card = card;
        AppletLogger.log("Using JCE");
    }
    
    @Override
    public void initSign(String sAlg, Provider provider) throws NoSuchAlgorithmException, 
            InvalidKeyException, NoSuchProviderException { 
        m_sAlgSigning = sAlg;
        
        AppletLogger.log("init sign with " + sAlg + " prov = " + provider );
        if (m_key == null) {
            AppletLogger.log("Using CardApi nothing to init");
        } else {
            
            // A null Provider falls back to the default provider lookup, whereas initDecrypt
            // passes its provider name straight to Cipher.getInstance.
            if (provider != null) { 
                m_signature = Signature.getInstance(sAlg, provider);
            } else {
                m_signature = Signature.getInstance(sAlg);
            }
            m_signature.initSign(m_key);
        }
    }
    
    @Override
    public  void initDecrypt(String sAlg, String sProvider)
            throws NoSuchAlgorithmException, NoSuchProviderException, 
            InvalidKeyException, NoSuchPaddingException,IllegalBlockSizeException {
        
        AppletLogger.log("init decrypt with " + sAlg + " prov = " + sProvider );
        
        m_sAlgCrypto = sAlg;
        
        if (m_key == null) {
            AppletLogger.log("Using CardApi nothing to init");
        } else {
            m_cipher =  Cipher.getInstance(sAlg, sProvider); 
            m_cipher.init(Cipher.DECRYPT_MODE, m_key); 
        }
        
    }


    @Override
    public byte[] sign(byte[] bytesDigest) throws SignatureException {
        byte[] arrsigned = null;
        if (m_key == null) {
           try {
                AppletLogger.log("Sign " + Integer.toString(bytesDigest.length) + " bytes ");
                arrsigned = m_card.sign(m_cert, m_sAlgSigning, bytesDigest);
           } catch (Exception exp) {
               // Card failures are logged and swallowed, so sign returns null instead of throwing.
               AppletLogger.log(exp);
           }
        } else {
            m_signature.update(bytesDigest);
            // Signature.sign resets the object to its state just after initSign, so repeated sign
            // calls reuse the same key and algorithm.
            arrsigned =  m_signature.sign();
        }
        return arrsigned;
    }
    
    @Override
    public byte[] decrypt(byte[] bytesEncrypted ) throws IllegalBlockSizeException, BadPaddingException{
        AppletLogger.log("Decrypt " + Integer.toString(bytesEncrypted.length) + " bytes ");
       byte[] arrdecrypted = null;
       
        if (m_key == null) {
           try {
                arrdecrypted = m_card.decrypt(m_cert, m_sAlgCrypto, bytesEncrypted); 
           } catch (Exception exp) {
               // As in sign, a card failure is logged and decrypt returns null.
               AppletLogger.log(exp);
           }
        } else {
           arrdecrypted = m_cipher.doFinal(bytesEncrypted);  
        }
        return arrdecrypted;
    }
}
