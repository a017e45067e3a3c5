/*
 * Declares callbacks that sign and decrypt with a private key: two init methods take the algorithm
 * and provider, while sign and decrypt take and return raw byte arrays.
 */
package com.sun.messaging.smime.security;

import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.Provider;
import java.security.SignatureException;

import javax.crypto.BadPaddingException;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;

public interface PrivateKeyActionListener 
{
	/**
	 * Takes the provider as a Provider object, whereas initDecrypt takes it as a name string.
	 */
	public void initSign(String sSignatureAlgorithm, Provider JCEProvider)
		throws NoSuchAlgorithmException, NoSuchProviderException, InvalidKeyException;
	
	public void initDecrypt(String sKeyEncryptAlgOID, String sProvider)
		throws NoSuchAlgorithmException, NoSuchProviderException,  InvalidKeyException,
				NoSuchPaddingException, IllegalBlockSizeException;
	
	public byte[] sign(byte[] bytesToSign) throws SignatureException;
	
	public byte[] decrypt(byte[] bytesEncrypted) 
		throws IllegalBlockSizeException, BadPaddingException;
}
