/*
 * Reads the raw file through a FileInputStream and decrypts each chunk in place with the key
 * manager context kept for the file's absolute path, so reading only works on a path an output
 * stream was opened for earlier in this process. Decryption XORs a counter keystream, so any byte
 * count can be read; partial blocks carry over in the shared context.
 */
package com.sun.messaging.smime.applet.tmpstorage;

import java.io.File;
import java.io.FileInputStream;

/**
 * This class reads and decrypts data from a temporary file
 * written by CryptTempFileOutputStream.
 *
 */
public class CryptTempFileInputStream {
    private CryptTempFileKeyMgr km = null;
    private File f = null;
    private FileInputStream fis = null;

    public CryptTempFileInputStream(java.io.File f)
            throws Exception {
        // Throws if no context exists for this path; otherwise resets that context's counter and
        // block offset to the start of the file.
        this.km = CryptTempFileKeyMgr.getInstance(f, false);
        this.f = f;
        this.fis = new FileInputStream(this.f);     
    }

    public CryptTempFileInputStream(String name)
            throws Exception {
        this(new File(name));
    }

    public int available() {
        return 0;
    }

    public void close() throws java.io.IOException {
        fis.close();
    }

    public int read(byte[] b) throws java.io.IOException, Exception {
        return read(b, 0, b.length);
    }

    public int read(byte[] b, int off, int len) throws java.io.IOException, Exception {
        int     cIn = this.fis.read(b, off, len);
        if (cIn >0) {
            km.decrypt(f, b, off, cIn);
        }
        return cIn;
    }

    public int read() throws java.io.IOException, Exception {
        byte[] b = new byte[1];
        int     cIn = read(b, 0, 1);
        // Masking gives 0..255, so a byte of 0xFF never looks like the -1 end-of-stream result.
        return ((cIn < 0) ? cIn : (b[0] & 0xFF));
    }

    /**
     * Skips by reading and decrypting rather than seeking, because the keystream position must
     * advance with every byte; for example, skip(5000) reads 2048, 2048, then 904 bytes, stopping
     * early at end of file.
     */
    public long skip(long len) throws java.io.IOException, Exception {
        byte[] b = new byte[(int)Math.min(2048, len)];
        long    cSkip = 0;
        long    cLeft = len;
        while (cLeft > 0) {
            long mv = Math.min(cLeft, (long)Integer.MAX_VALUE);
            int cIn = Math.min(b.length, (int)mv);

            int cRead = read(b, 0, cIn);
            if (cRead < 0) {
                break;
            }
            cSkip += cRead;
            cLeft -= cRead;
        }

        return cSkip;
    }
}
