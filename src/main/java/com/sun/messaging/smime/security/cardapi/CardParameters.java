package com.sun.messaging.smime.security.cardapi;

import java.util.Hashtable;
import java.util.Properties;

/**
 * Describes the parameters for a card.
 * 
 * The parameters would describe a card (e.g. the hardware readers), card state
 * (PIN), and any combination of card stats and OS services (e.g. Windows'
 * CAPI).
 * 
 */
public class CardParameters {

	/**
	 * Constructs card parameters of the given provider name.
	 * 
	 * @param providerName
	 *            provider name
	 * 
	 * @throws CardException
	 *             if the provider name is missing
	 */
	public CardParameters(String providerName) throws CardException {
		// A null provider name is rejected, so getProviderName never returns null.
		if (providerName == null)
			throw new CardException("Provider name missing");

		this.providerName = providerName;
		parameters = new Properties();
	}

	/**
	 * Returns the provider name of the card
	 * 
	 * @return provider name
	 */
	public String getProviderName() {
		return providerName;
	}

	/**
	 * Sets the name of the class to be used to retrieve credentials
	 * 
	 * @param readerClassName -
	 *            class name of a CardReader implementation
	 */
	public void setReaderClassName(String readerClassName) {
		// Null is accepted here but later rejected by CardConfiguration.
		this.readerClassName = readerClassName;
	}

	/**
	 * Returns the name of the class to be used to retrieve credentials
	 * 
	 * @return class name of the reader
	 */
	public String getReaderClassName() {
		return this.readerClassName;
	}

	/**
	 * Additional parameters
	 * 
	 * @param name
	 *            parameter name
	 * @param value
	 *            parameter value
	 */
	public void addParameter(String name, String value) {
		// Properties is a Hashtable, so a null name or value throws NullPointerException.
		parameters.setProperty(name, value);
	}

	/**
	 * Returns extended parameters
	 */
	public Hashtable getParameters() {
		// Returns the live map rather than a copy, so callers' changes show up in this object.
		return parameters;
	}

	private String providerName;
	private String readerClassName;
	private Properties parameters;
}
