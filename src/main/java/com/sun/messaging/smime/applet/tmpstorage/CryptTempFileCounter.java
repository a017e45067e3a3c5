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
        // Kept positive with bit 8*nByte-2 set and 2^(8*nByte-3) values of room above it, so
        // toByteArray always gives nByte bytes, one cipher block.
        this.original = new BigInteger(1, b).shiftRight(3).setBit(8 * nByte - 2);
        this.current = original;
    }

    /** Reset the counter to its original value */
    void reset() {
        this.current = this.original;
    }

    /** Return the current value. */
    byte[] getCurrent() {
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
