package com.sun.messaging.smime.security.cardapi;

import java.util.ArrayList;
import java.util.List;

/**
 * Represents the logical access/representation of the card. Provider specific
 * required parameters (e.g., DLL path for ActiveCard) can be obtained from
 * CardParameters, CardAdmin, or other APIs that would make sense.
 * 
 * <p>
 * The CardReader don't have a default constructor, and it is up to the
 * <code>CardConfiguration</code> to ensure that the type, misc parameters are
 * valid. The static <code>setConfiguration</code> installs the card readers
 * created from a set of <code>CardConfiguration</code>s (e.g., so an applet can
 * call <code>CardReader.getCards()</code> instead of having to worry about
 * implementation specific details).
 * 
 * <p>
 * Subclasses implement a card reader for the provider that was passed in from
 * the constructor, and delegate any provider-specific functionality to
 * <code>CardToken</code>.
 * 
 * <p>
 * User of this would typically call <code>getCards</code>, <code>getToken</code>
 * and <code>getUserCertificates/getTrustedCertificates</code> to retrieve the
 * needed information, and register a <code>CardAdmin</code> to receive
 * status reports.
 * 
 */
public abstract class CardReader {

    /**
     * The type of this card reader
     * 
     * @param type
     *            type of this reader
     * 
     */
    protected CardReader(String type) {
        // A null type is refused, so getType and toString never see null.
        if (type == null) {
            throw new NullPointerException();
        }
        this.type = type;
    }

    /**
     * Gets the type of this card reader
     * 
     * @return type of card.
     */
    public final String getType() {
        return type;
    }

    /**
     * Returns a human-friendly string representation of this instance
     * 
     * @return displayable string
     */
    public String toString() {
        return type + " CardReader";
    }

    /**
     * Installs the card readers created from the given configurations
     * 
     * @param configs
     *            array of CardConfiguration's
     * @exception CardException
     *                if a card reader could not be created, or no card reader
     *                was configured.
     */
    public static void setConfiguration(CardConfiguration[] configs)
            throws CardException {
        List list = new ArrayList();

        // A null configs array or element throws NullPointerException.
        for (int i = 0; i < configs.length; i++) {
            CardReader card = configs[i].getCardReader();

            // Configurations that yield no reader are skipped. The call fails only if none remain.
            if (card != null) {
                list.add(card);
            }
        }

        if (list.isEmpty()) {
            throw new CardException("No cards configured");
        }

        // Replaces any readers installed before. The field is static, so all users of this class
        // share one set.
        cards = (CardReader[]) list.toArray(new CardReader[0]);
    }

    /**
     * Sets the CardAdmin interface
     * 
     * @param card
     *            the admin interface to use
     * @exception CardException
     *                this card doesn't implement this
     */
    public abstract void registerCardAdmin(CardAdmin card) throws CardException;

    /**
     * Returns a copy of the array of configured card readers.
     * 
     * @return array of configured card readers.
     * @exception CardException
     *                if no cards have been configured.
     */
    public static CardReader[] getCards() throws CardException {
        // Stays null until setConfiguration succeeds once. A failed setConfiguration leaves the
        // earlier set in place.
        if (cards == null) {
            throw new CardException("No cards configured");
        }

        // A copy, so callers cannot replace or reorder the installed readers. The readers
        // themselves are shared.
        return cards.clone();
    }

    /**
     * Converts current state into a token
     * 
     * @return cards that are current available on this system via the card.
     * @exception CardException
     *                if some generic error has occurred.
     */
    public abstract CardToken getToken() throws CardException;

    /**
     * Shutdown this instance. This typically occurs after the client is done
     * with the card (e.g., smime signing).
     * 
     * @exception CardException
     *                if some generic security exception has occurred
     */
    public abstract void shutdown() throws CardException;

    final private String type;
    private static CardReader[] cards;
}
