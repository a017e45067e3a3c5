/*
 * Encrypts each write through the key manager and writes only whole-block ciphertext, holding any
 * trailing partial block in the per-path context until the next write or close. Construction
 * replaces any earlier context for the path with a fresh random key and counter. Output length
 * equals input length once close has flushed the held tail.
 */
package com.sun.messaging.smime.applet.tmpstorage;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

/**
 * This class encrypts data and writes it to a temporary file,
 * to be read back with CryptTempFileInputStream.
 */
public class CryptTempFileOutputStream {
    private CryptTempFileKeyMgr km = null;
    private File                f = null;
    private FileOutputStream    fos = null;

    public CryptTempFileOutputStream(java.io.File f)
            throws Exception {
        this.km = CryptTempFileKeyMgr.getInstance(f, true);
        this.f = f;
        this.fos = new FileOutputStream(this.f);
    }

    public CryptTempFileOutputStream(String name)
            throws Exception {
        this(new File(name));
    }

    public void close() throws java.io.IOException, Exception {
        // Encrypts and writes the bytes still held back; skipping close loses them.
        byte[]  leftover = km.encryptFinal(f);
        if (leftover.length > 0) {
            fos.write(leftover);
        }
        fos.close();
    }

    public void write(byte[] b) throws java.io.IOException, Exception {
        this.write(b, 0, b.length);
    }

    public void write(byte[] b, int off, int len) throws java.io.IOException, Exception {
        // The returned ciphertext can be shorter or longer than len: with DESede's 8-byte block,
        // writing 5 bytes writes nothing, and a following 5-byte write writes 8 and holds 2.
        fos.write(km.encrypt(f, b, off, len));
    }

    public void write(int b) throws java.io.IOException, Exception {
        byte[]  single = new byte [1];
        single[0] = (byte)b;
        this.write(single, 0, 1);
    }

    public void flush() throws java.io.IOException {
        try {
            fos.flush();
        } catch (IOException e) {
            throw e;
        }
    }
}
