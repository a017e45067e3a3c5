package com.sun.messaging.smime.applet.tmpstorage;

import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;

import javax.crypto.Cipher;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.spec.SecretKeySpec;

/**
 * This class maintains the key, key gen., cipher, counter states
 * for CryptTempFile{Input,Output}Stream instance. See
 * CryptTempFileKeyMgr.
 */
public class CryptTempFileCtx {
    private Cipher                eCipher = null;        
    private Cipher                dCipher = null;
    private int                   blockSize = 0;

    private SecretKeySpec         key  = null;
    private CryptTempFileCounter  eCounter = null;
    private CryptTempFileCounter  dCounter = null;

    // Keep the trailing bytes (< blockSize) that haven't yet
    // been encrypted
    private byte                  eLeftover[];
    private int                   ceLeftover;

    // Decryption offset in the current block
    private int                   dOff;

    /**
     * Create an encryption context for the given cipher and
     * PRNG algorithms, with a freshly generated random key
     */
    public CryptTempFileCtx(String cipherAlg, String prngAlg)
            throws InvalidKeyException, NoSuchAlgorithmException, NoSuchPaddingException {

        this.eCipher = Cipher.getInstance(cipherAlg);
        this.blockSize = this.eCipher.getBlockSize();
        this.dCipher = Cipher.getInstance(cipherAlg);

        // DESEDE takes three block-sized key parts; e.g. an 8-byte block gives 8 + 16 = 24 bytes
        // of key material.
        int keyMaterialLength = blockSize + ("DESEDE".equals(cipherAlg) ? 2 * blockSize : 0);
        SecureRandom rnd = SecureRandom.getInstance(prngAlg);
        byte     keyMaterial[] = new byte[keyMaterialLength];
        rnd.nextBytes(keyMaterial);

        this.key = new SecretKeySpec(keyMaterial, eCipher.getAlgorithm());
        this.eCipher.init(Cipher.ENCRYPT_MODE, this.key);

        this.eCounter = new CryptTempFileCounter(rnd, blockSize);

        // Start encryption from the counter's original value
        this.eCounter.reset();

        this.eLeftover = new byte[blockSize];
        this.ceLeftover = 0;

        // Both directions share one counter object, so decryption resets and then reuses the same
        // sequence that encryption produced.
        this.dCounter = this.eCounter;
    }

    /**
     * Prepare for decryption: init the key stream cipher and
     * reset the counter to its original value
     */
    void initDecryption()
            throws InvalidKeyException {
        // In counter mode the pad comes from encrypting the counter, so decryption also runs the
        // cipher in ENCRYPT_MODE.
        this.dCipher.init(Cipher.ENCRYPT_MODE, this.key);
        this.dCounter.reset();

        // Set the offset of the decrypt cipher in the current block
        this.dOff = 0;
    }

    int getBlockSize() {
        return (this.eCipher.getBlockSize());
    }

    /** Encrypt one block of pt in place, starting at off */
    void encryptBlock(byte[] pt, int off) {
        dumpByteArray("Plaintext", pt, off, blockSize);

        // Each call consumes one counter value, so blocks must be encrypted in stream order for
        // decryption to line up.
        byte    ctr[] = eCounter.getNext();
        dumpByteArray("Counter", ctr, 0, ctr.length);
        byte    ct[] = eCipher.update(ctr);
        dumpByteArray("Pad", ct, 0, ct.length);

        for (int ii=0; ii<blockSize; ii++) {
            pt[ii+off] ^= ct[ii];
        }

        dumpByteArray("Ciphertext", pt, off, blockSize);
    }

    byte[] getLeftoverData() {
        byte[]  out = new byte[ceLeftover];
        if (ceLeftover > 0) {
            System.arraycopy(eLeftover, 0, out, 0, ceLeftover);
        }
        // Taking the leftover empties the buffer; the caller must put back whatever it does not
        // encrypt.
        ceLeftover = 0;
        return out;
    }

    void putLeftoverData(byte[] b, int off, int len) throws Exception {
        // The buffer holds at most one block, and more than that is rejected.
        if ((len + ceLeftover) > blockSize) {
            throw new Exception("Leftover data length exceeds eCipher block size");
        }
        System.arraycopy(b, off, eLeftover, ceLeftover, len);
        ceLeftover += len;
    }

    /** Decrypt ct[off:off+len] in place, continuing any partial block */
    void decryptBytes(byte[] ct, int off, int len) {
        // Set the current location in the (potentially partial block)
        // we're decrypting and the number of bytes left.
        int     left = len;

        if (this.dOff > 0) {
            // We have a partial block to decrypt first
            byte            b[] = new byte[blockSize];
            int             pOff = this.dOff;
            // Only the bytes that fit in the rest of the open block are taken; e.g. dOff 5, block
            // 8 and len 10 give cMove 3.
            int             cMove = Math.min((this.blockSize-this.dOff), len);
            
            System.arraycopy(ct, off, b, dOff, cMove);
            this.dOff = (this.dOff + cMove) % this.blockSize;
            // The counter advances only once the partial block is complete; otherwise the same pad
            // is reused for the next bytes of that block.
            decryptBlock(b, 0, (this.dOff == 0));
            System.arraycopy(b, pOff, ct, off, cMove);
            off += cMove;
            left -= cMove;
        }

        // Now decrypt blocks
        while (left >= this.blockSize) {
            decryptBlock(ct, off, true);
            off += this.blockSize;
            left -= this.blockSize;
        }

        // If we get here and left > 0, we have a trailing partial
        // block. Decrypt it and save the decryption offset in the
        // dOff field
        if (left > 0) {
            byte        b[] = new byte[blockSize];

            System.arraycopy(ct, off, b, 0, left);
            // The counter stays put so the next call can finish this block with the same pad.
            decryptBlock(b, 0, false);
            System.arraycopy(b, 0, ct, off, left);
            // Records where the next call must resume within the open block.
            this.dOff = left;
        }
    }

    void decryptBlock(byte[] b, int off, boolean updateCounter) {
        dumpByteArray("Ciphertext", b, off, blockSize);

        byte    ctr[] = updateCounter ? dCounter.getNext() : dCounter.getCurrent();
        dumpByteArray("Counter", ctr, 0, ctr.length);

        byte    ct[] = dCipher.update(ctr);
        dumpByteArray("Pad", ct, 0, ct.length);

        for (int ii=0; ii<blockSize; ii++) {
            b[off+ii] ^= ct[ii];
        }

        dumpByteArray("Plaintext", b, off, blockSize);
    }

    /** Debug hook for b[off:off+len]; does nothing */
    void dumpByteArray(String message, byte[] b, int off, int len) {
    }
}
