package com.sun.messaging.smime.security.cardapi;

/**
 * Manipulates Card settings
 */
public interface CardAdmin {
	
	/** CAPI reader type */
	public static final String PROVIDER_CAPI = "CAPI";
	
	/** NSS reader type */
	public static final String PROVIDER_NSS = "NSS";
	
	/** ActiveCard reader type */
	public static final String PROVIDER_ACTIVECARD = "ActiveCard";
	
	/** NetSign reader type */
	public static final String PROVIDER_NETSIGN = "NetSign";	

    /**
     * Returns the user's log-in credentials, which is typically a pin number
     * 
     * @param providerName
     *            name of the provider
     * @param alias
     *            the certificate's alias
     * @return the credential
     */
    String getLogin(String providerName, String alias);

    /**
     * Returns the path of the DLL that the given provider should use
     * 
     * @param providerName
     *              The name of the provider that request configuration 
     *              information
     * @return
     *              The DLL path
     */
    String getDllPath(String providerName);
    
    /**
     * Returns the path of the token that the given provider should use
     * 
     * @param providerName
     *              The name of the provider that request configuration 
     *              information
     * @return
     *              The token path
     */
    String getTokenPath(String providerName);
    
    /**
     * Informs the Admin interface when a provider reports an error
     * 
     * @param provider
     *            provider name
     * @param error
     *            error message
     */
    void reportProviderError(String provider, String error);

    /**
     * Informs the Admin interface when the status of a card has changed
     * 
     * @param isInserted
     *            if true, the card has been inserted
     * @param readerName
     *            name of the provider reader that reported the new state
     */
    void reportTokenStatus(boolean isInserted, String readerName);

    /**
     * Informs the Admin interface that the KeyStore has been changed
     */
    void reportKeystoreChange();

}
