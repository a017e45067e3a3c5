package com.sun.messaging.smime.security.pkcs11.wrapper;

import java.math.BigInteger;

/**
 * An attribute of a template: its type (CKA_...) and value. C_GetAttributeValue fills pValue in.
 */
public class CK_ATTRIBUTE {

    public long type;
    public Object pValue;

    /**
     * Leaves pValue null, the form used to ask C_GetAttributeValue for a value.
     */
    public CK_ATTRIBUTE(long type) {
        this.type = type;
    }

    public CK_ATTRIBUTE(long type, boolean value) {
        this.type = type;
        pValue = Boolean.valueOf(value);
    }

    public CK_ATTRIBUTE(long type, long value) {
        this.type = type;
        pValue = Long.valueOf(value);
    }

    public CK_ATTRIBUTE(long type, byte[] value) {
        this.type = type;
        pValue = value;
    }

    public byte[] getByteArray() {
        return (byte[]) pValue;
    }

    /**
     * The value read as an unsigned big-endian number, such as CKA_MODULUS.
     */
    public BigInteger getBigInteger() {
        // Signum 1 keeps a set high bit from making the number negative: the single byte 0x80
        // gives 128, not -128.
        return new BigInteger(1, (byte[]) pValue);
    }

}
