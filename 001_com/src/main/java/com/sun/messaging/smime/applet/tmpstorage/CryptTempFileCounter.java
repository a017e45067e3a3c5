package com.sun.messaging.smime.applet.tmpstorage;

import java.math.BigInteger;
import java.security.SecureRandom;

/**
 * This class is used by CryptTempFile{Input,Output}Stream to
 * generate the CTR for DESEDE encryption.
 */
public class CryptTempFileCounter {
    private BigInteger original = null;
    private BigInteger current = null;

    /**
     * Create the counter.
     * @param rnd The secure random object to use in order to
     * generates the original counter value. This value is kept
     * constant and can (is) used to reset the counter.
     * @param nByte The number of bytes in the counter
     */
    public CryptTempFileCounter(SecureRandom rnd, int nByte) {
        byte[]  b = new byte[nByte];
        rnd.nextBytes(b);
        // The bytes are read as a signed two's-complement number, so the counter may start
        // negative.
        this.original = new BigInteger(b);
        this.current = original;
    }

    /** Reset the counter to its original value */
    void reset() {
        this.current = this.original;
    }

    /** Return the current value. */
    byte[] getCurrent() {
        // toByteArray gives the minimal two's-complement form, so its length can differ from nByte
        // as the value changes.
        return current.toByteArray();
    }

    /** Return the next value. Increment the counter */
    byte[] getNext() {
        // The value returned is the one before the increment, so the first call yields the
        // original value and later calls count up from it.
        BigInteger next = current;
        this.current = this.current.add(BigInteger.ONE);
        return (next.toByteArray());
    }
}
