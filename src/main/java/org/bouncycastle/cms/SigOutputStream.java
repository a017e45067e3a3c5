/*
 * Output stream that stores nothing and feeds every byte it receives into a Signature, so data can
 * be streamed into a signature computation. A SignatureException, for example from a Signature
 * that was not initialised, is rethrown as CMSStreamException, so callers only need to handle
 * IOException.
 */
package org.bouncycastle.cms;

import java.io.IOException;
import java.io.OutputStream;
import java.security.Signature;
import java.security.SignatureException;

class SigOutputStream extends OutputStream {
    private final Signature sig;

    SigOutputStream(Signature sig) {
        this.sig = sig;
    }

    public void write(byte[] bytes, int off, int len) throws IOException {
        try {
            sig.update(bytes, off, len);
        } catch (SignatureException e) {
            throw new CMSStreamException("signature problem: " + e, e);
        }
    }

    /**
     * The int is cast to byte, which keeps only its low eight bits, as the OutputStream.write
     * contract requires.
     */
    public void write(int b) throws IOException {
        try {
            sig.update((byte)b);
        } catch (SignatureException e) {
            throw new CMSStreamException("signature problem: " + e, e);
        }
    }
}
