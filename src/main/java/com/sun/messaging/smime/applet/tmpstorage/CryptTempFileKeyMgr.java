package com.sun.messaging.smime.applet.tmpstorage;

import java.security.NoSuchAlgorithmException;
import java.util.HashMap;

import javax.crypto.NoSuchPaddingException;

/**
 * A keystore used to associate an encryption context with an
 * open java.io.File.
 */
class CryptTempFileKeyMgr {
    private static CryptTempFileKeyMgr	km = null;
    private static final int		KEYSTORE_SIZE = 200;
    private static final String 	cipherAlg = "DESEDE";
    private static final String 	prngAlg = "SHA1PRNG";
    private static HashMap		keyStore = null;
    private static int			blockSize = 0;
                
    private CryptTempFileKeyMgr() {
        keyStore = new HashMap(KEYSTORE_SIZE);
    }

    /**
     * fEncrypt true replaces any context for this path with a fresh key; false rewinds the
     * existing one for reading. Entries are keyed by absolute path and are never removed on close.
     */
    static CryptTempFileKeyMgr getInstance(java.io.File f, boolean fEncrypt)
            throws Exception {
        if (km == null) {
            km = new CryptTempFileKeyMgr();
        }

        CryptTempFileCtx	tfCtx = (CryptTempFileCtx)
					    keyStore.get(f.getAbsolutePath());
        if (fEncrypt) {
            if (tfCtx != null) {
                keyStore.remove(f.getAbsolutePath());
            }
            try {
                tfCtx = new CryptTempFileCtx(CryptTempFileKeyMgr.cipherAlg,
					 CryptTempFileKeyMgr.prngAlg);
            } catch (NoSuchPaddingException e) {
                throw new Exception("Null padding is not supported: " + e.toString());
            } catch (NoSuchAlgorithmException e) {
                throw new Exception("" + CryptTempFileKeyMgr.cipherAlg + " is not supported: " + e.toString());
            }
            // blockSize is static and shared, so it holds the value set by the most recent
            // context.
            CryptTempFileKeyMgr.blockSize = tfCtx.getBlockSize();
            keyStore.put(f.getAbsolutePath(), tfCtx);
        } else {
            if (tfCtx == null) {
                throw new Exception("No encrypted stream found for " + f.getAbsolutePath());
            }
            tfCtx.initDecryption();
        }
        return (km);
    }

    byte[] encrypt(java.io.File f, byte[] pt, int off, int len)
            throws Exception {
        CryptTempFileCtx	tfCtx = (CryptTempFileCtx)
					    keyStore.get(f.getAbsolutePath());
        if (tfCtx == null) {
            throw new Exception("Encrypted data stream is not initialized for " + f.getAbsolutePath());
        }
        byte[]  ct = new byte [0];

        byte    ptLo[] = tfCtx.getLeftoverData();
        // Get the number of bytes we'll insert into the first block
        int     cLo = ptLo.length;
        int     cPt = cLo + len;
        // Get the number of bytes in the full blocks we can process
        int     cCt = (cPt / CryptTempFileKeyMgr.blockSize) * 8;
        ct = new byte[cCt];
        // Offsets of the next pt byte to consume and ct byte to produce
        int     ptOff = off;
        int     ctOff = 0;

        // Generate ct block by block
        int cLeft = cCt;
        while (cLeft >= CryptTempFileKeyMgr.blockSize) {
            // Grab the plaintext for this block
            int cIn = CryptTempFileKeyMgr.blockSize;
            int outOff  = ctOff;

            // Move remaining data from the last call to this one
            if (cLo > 0) {
                System.arraycopy(ptLo, 0, ct, ctOff, cLo);
                cIn -= cLo;
                ctOff += cLo;
                cLo = 0;
            }

            System.arraycopy(pt, ptOff, ct, ctOff, cIn);
            ptOff += cIn;
            ctOff += cIn;

            // Now encrypt in place
            tfCtx.encryptBlock(ct, outOff);
            cLeft -= CryptTempFileKeyMgr.blockSize;
        }

        // Did we have leftovers and did the caller supply more than we can encrypt?
        if (cPt > cCt) {
            // Copy it into a temp buffer and save it until next time
            cLeft = len - ptOff + off;
            byte    ptBlock[] = new byte[cLo + cLeft];
            System.arraycopy(ptLo, 0, ptBlock, 0, cLo);
            System.arraycopy(pt, ptOff, ptBlock, cLo, cLeft);

            tfCtx.putLeftoverData(ptBlock, 0, cLo + cLeft);
        }
        return (ct);
    }

    byte[] encryptFinal(java.io.File f)
            throws Exception {
        CryptTempFileCtx	tfCtx = (CryptTempFileCtx)
					    keyStore.get(f.getAbsolutePath());
        if (tfCtx == null) {
            throw new Exception("Encrypted data stream is not initialized for " + f.getAbsolutePath());
        }

        byte[]  ptLo = tfCtx.getLeftoverData();
        if (ptLo.length > 0) {
            // The final partial block is padded to a full block for encryption, but only its real
            // length is written.
            byte[]  ct = new byte[CryptTempFileKeyMgr.blockSize];
            System.arraycopy(ptLo, 0, ct, 0, ptLo.length);
            tfCtx.encryptBlock(ct, 0);
            System.arraycopy(ct, 0, ptLo, 0, ptLo.length);
        }
        return (ptLo);
    }

    void decrypt(java.io.File f, byte[] ct, int off, int len)
            throws Exception {
        CryptTempFileCtx	tfCtx = (CryptTempFileCtx)
					    keyStore.get(f.getAbsolutePath());
        if (tfCtx == null) {
            throw new Exception("No encrypted stream found for " + f.getAbsolutePath());
        }

        tfCtx.decryptBytes(ct, off, len);
    }
}
