package com.sun.messaging.smime.security.pkcs11.wrapper;

/**
 * A mechanism without parameters (CKM_...).
 */
public class CK_MECHANISM {

    public long mechanism;

    /**
     * Only the mechanism code is ever passed on.
     */
    public CK_MECHANISM(long mechanism) {
        this.mechanism = mechanism;
    }

}
