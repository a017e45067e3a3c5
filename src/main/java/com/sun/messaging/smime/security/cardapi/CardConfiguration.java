package com.sun.messaging.smime.security.cardapi;

import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;

/**
 * Contains class loading metadata for instantiating clients of a CardReader
 */
public class CardConfiguration {

    /**
     * Constructs an configuration with the specified card parameters
     * 
     * @param params
     *            card parameters
     * @throws CardException
     */
    public CardConfiguration(CardParameters params) throws CardException {

        this.params = params;
        // Dereferences params before any check, so a null params fails here with
        // NullPointerException; a null class name is rejected up front.
        if (this.params.getReaderClassName() == null) {
            throw new CardException("Card reader class name is null");
        }
    }

    /**
     * Creates a CardReader based on the parameters set on this configuration
     * 
     * @return newly constructed CardReader
     * @throws CardException
     *             problem instantiating CardReader
     */
    public CardReader getCardReader() throws CardException {
        String readerClassName = params.getReaderClassName();

        // Checked again because the same CardParameters is held by reference and its class name
        // can be set to null after construction.
        if (readerClassName == null) {
            throw new CardException("CardConfiguration was not created"
                    + " with a readerClassName");
        }

        try {

            ClassLoader cl = getClass().getClassLoader();
            Class clazz;

            // A null class loader means the bootstrap loader, so fall back to Class.forName.
            if (cl == null) {
                clazz = Class.forName(readerClassName);
            } else {
                clazz = cl.loadClass(readerClassName);
            }

            // The reader class must have a public constructor taking exactly one CardParameters.
            Constructor cons = clazz.getConstructor(ARGS);

            Object obj = cons.newInstance(new Object[] { params });

            // A class that is not a CardReader throws ClassCastException here, which is wrapped
            // below like other failures.
            return (CardReader) obj;

        } catch (InvocationTargetException e) {

            // Unwraps so the constructor's own exception becomes the cause.
            throw new CardException("Could not obtain card instance", e
                    .getCause());

        } catch (Exception e) {

            throw new CardException("Could not obtain card instance", e);

        } catch (ExceptionInInitializerError e) {

            // A failing static initializer raises an Error, which the Exception clause above does
            // not catch.
            throw new CardException("Could not obtain card instance", e);
        }
    }

    protected final CardParameters params;

    private static final Class[] ARGS = { CardParameters.class };
}
