/*
 * Lets callers register and unregister PrivateKeyActionListener objects for private-key signing
 * and decryption.
 */
package com.sun.messaging.smime.security;

public interface PrivateKeyActor 
{
	public void addPrivateKeyActionListener(PrivateKeyActionListener listener);
	
	public void removePrivateKeyActionListener(PrivateKeyActionListener listener);
}
