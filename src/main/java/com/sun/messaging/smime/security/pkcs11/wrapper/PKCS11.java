/*
 * Adapts the JDK's PKCS#11 wrapper to this package's own types. getInstance keeps one loaded
 * module per path string in a static map, and each public C_ method forwards a single call to the
 * JDK wrapper, rethrowing its exception as this package's PKCS11Exception so callers keep the
 * error code. Attribute templates and mechanisms are copied into the JDK's classes before a call,
 * and C_GetAttributeValue copies the values read back into the caller's template. getInstance must
 * be called first; releaseAllInstance only empties the map, so a later getInstance loads the
 * module again under a new path spelling.
 */
package com.sun.messaging.smime.security.pkcs11.wrapper;

import java.io.File;
import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

import sun.security.pkcs11.wrapper.CK_INFO;

/**
 * A PKCS#11 module, one instance per module path. The JDK's wrapper (module jdk.crypto.cryptoki)
 * does the native calls; its exceptions and attribute templates are converted here.
 */
public class PKCS11 {

    /**
     * Keyed by the module path exactly as the caller passes it, so two spellings of one file give
     * two entries.
     */
    private static final Map instances = new HashMap();
    /**
     * Modules loaded so far. The JDK keeps a module once per path string and calls C_Initialize
     * only when it first loads it, so each load here names the module by a path of its own
     * (dir/./name, dir/././name, ...).
     */
    private static int loaded;

    /**
     * The JDK wrapper instance that every call of this object is forwarded to.
     */
    private final sun.security.pkcs11.wrapper.PKCS11 p11;
    /**
     * Whether this module was loaded without C_Initialize; getInstance reads it to decide whether
     * a cached instance may be reused.
     */
    private final boolean omitInitialize;

    private PKCS11(sun.security.pkcs11.wrapper.PKCS11 p11, boolean omitInitialize) {
        this.p11 = p11;
        this.omitInitialize = omitInitialize;
    }

    /**
     * Loads the module and calls C_Initialize unless omitInitialize, or returns the instance
     * already loaded from that path (unless it was not initialized and now should be).
     */
    public static synchronized PKCS11 getInstance(String modulePath, boolean omitInitialize)
            throws IOException, PKCS11Exception {
        PKCS11 pkcs11 = (PKCS11) instances.get(modulePath);
        // Loads when the path is new, or when the cached module skipped C_Initialize but this
        // caller wants it; an initialized cached module also serves callers who ask to omit
        // initialization. Example: (p, true) then (p, false) loads twice, while (p, false) then
        // (p, true) loads once.
        if (pkcs11 == null || (pkcs11.omitInitialize && !omitInitialize)) {
            File file = new File(modulePath);
            // Inserts one "." directory per earlier load so the JDK sees a path string it has not
            // loaded. Example: with loaded = 2 and /lib/m.so, the first pass gives /lib/./m.so and
            // the second /lib/././m.so; a bare name with no parent is left as it is.
            for (int i = 0; i < loaded && file.getParent() != null; i++) {
                file = new File(new File(file.getParentFile(), "."), file.getName());
            }
            try {
                // The JDK loads the library at that path and looks up its function list through
                // C_GetFunctionList; null passes no initialization arguments.
                pkcs11 = new PKCS11(sun.security.pkcs11.wrapper.PKCS11.getInstance(
                        file.getPath(), "C_GetFunctionList", null, omitInitialize),
                        omitInitialize);
            } catch (sun.security.pkcs11.wrapper.PKCS11Exception e) {
                throw new PKCS11Exception(e);
            }
            // Counted only after a successful load, so a failed load does not lengthen the next
            // path.
            loaded++;
            // Replaces any uninitialized instance cached for this path.
            instances.put(modulePath, pkcs11);
        }
        return pkcs11;
    }

    /**
     * Forgets the loaded modules, so that getInstance loads and initializes them anew.
     */
    public static synchronized void releaseAllInstance() {
        // Only the map is cleared; loaded keeps its count, so the next load of a path gets a fresh
        // spelling and is initialized again. The earlier instances are not finalized here.
        instances.clear();
    }

    /**
     * Entry i of the result carries the type and value of template entry i; C_GetAttributeValue
     * relies on this order to copy values back.
     */
    private static sun.security.pkcs11.wrapper.CK_ATTRIBUTE[] toJdk(CK_ATTRIBUTE[] template) {
        sun.security.pkcs11.wrapper.CK_ATTRIBUTE[] attrs =
                new sun.security.pkcs11.wrapper.CK_ATTRIBUTE[template.length];
        for (int i = 0; i < template.length; i++) {
            attrs[i] = new sun.security.pkcs11.wrapper.CK_ATTRIBUTE(template[i].type,
                    template[i].pValue);
        }
        return attrs;
    }

    private static sun.security.pkcs11.wrapper.CK_MECHANISM toJdk(CK_MECHANISM mechanism) {
        return new sun.security.pkcs11.wrapper.CK_MECHANISM(mechanism.mechanism);
    }

    /**
     * This and each C_ method below forward one call and turn the JDK's exception into this
     * package's PKCS11Exception, which keeps the message and error code.
     */
    public void C_Finalize(Object pReserved) throws PKCS11Exception {
        try {
            p11.C_Finalize(pReserved);
        } catch (sun.security.pkcs11.wrapper.PKCS11Exception e) {
            throw new PKCS11Exception(e);
        }
    }

    public CK_INFO C_GetInfo() throws PKCS11Exception {
        try {
            return p11.C_GetInfo();
        } catch (sun.security.pkcs11.wrapper.PKCS11Exception e) {
            throw new PKCS11Exception(e);
        }
    }

    public long[] C_GetSlotList(boolean tokenPresent) throws PKCS11Exception {
        try {
            return p11.C_GetSlotList(tokenPresent);
        } catch (sun.security.pkcs11.wrapper.PKCS11Exception e) {
            throw new PKCS11Exception(e);
        }
    }

    /**
     * Opens a session without notification callback.
     */
    public long C_OpenSession(long slotID, long flags) throws PKCS11Exception {
        try {
            // The two nulls give no application data and no notification callback.
            return p11.C_OpenSession(slotID, flags, null, null);
        } catch (sun.security.pkcs11.wrapper.PKCS11Exception e) {
            throw new PKCS11Exception(e);
        }
    }

    public void C_Login(long hSession, long userType, char[] pin) throws PKCS11Exception {
        try {
            p11.C_Login(hSession, userType, pin);
        } catch (sun.security.pkcs11.wrapper.PKCS11Exception e) {
            throw new PKCS11Exception(e);
        }
    }

    public void C_FindObjectsInit(long hSession, CK_ATTRIBUTE[] template) throws PKCS11Exception {
        try {
            p11.C_FindObjectsInit(hSession, toJdk(template));
        } catch (sun.security.pkcs11.wrapper.PKCS11Exception e) {
            throw new PKCS11Exception(e);
        }
    }

    public long[] C_FindObjects(long hSession, long maxObjectCount) throws PKCS11Exception {
        try {
            return p11.C_FindObjects(hSession, maxObjectCount);
        } catch (sun.security.pkcs11.wrapper.PKCS11Exception e) {
            throw new PKCS11Exception(e);
        }
    }

    public void C_FindObjectsFinal(long hSession) throws PKCS11Exception {
        try {
            p11.C_FindObjectsFinal(hSession);
        } catch (sun.security.pkcs11.wrapper.PKCS11Exception e) {
            throw new PKCS11Exception(e);
        }
    }

    /**
     * Reads the values of the template's attributes into their pValue.
     */
    public void C_GetAttributeValue(long hSession, long hObject, CK_ATTRIBUTE[] template)
            throws PKCS11Exception {
        // Kept in a local so the values the call fills in can be copied back afterwards.
        sun.security.pkcs11.wrapper.CK_ATTRIBUTE[] attrs = toJdk(template);
        try {
            p11.C_GetAttributeValue(hSession, hObject, attrs);
        } catch (sun.security.pkcs11.wrapper.PKCS11Exception e) {
            throw new PKCS11Exception(e);
        }
        // Reached only when the call succeeded; each template entry's pValue is then replaced by
        // the value read, so callers see results in their own objects.
        for (int i = 0; i < template.length; i++) {
            template[i].pValue = attrs[i].pValue;
        }
    }

    public void C_SignInit(long hSession, CK_MECHANISM mechanism, long hKey)
            throws PKCS11Exception {
        try {
            p11.C_SignInit(hSession, toJdk(mechanism), hKey);
        } catch (sun.security.pkcs11.wrapper.PKCS11Exception e) {
            throw new PKCS11Exception(e);
        }
    }

    public byte[] C_Sign(long hSession, byte[] data) throws PKCS11Exception {
        try {
            return p11.C_Sign(hSession, data);
        } catch (sun.security.pkcs11.wrapper.PKCS11Exception e) {
            throw new PKCS11Exception(e);
        }
    }

    public void C_DecryptInit(long hSession, CK_MECHANISM mechanism, long hKey)
            throws PKCS11Exception {
        try {
            p11.C_DecryptInit(hSession, toJdk(mechanism), hKey);
        } catch (sun.security.pkcs11.wrapper.PKCS11Exception e) {
            throw new PKCS11Exception(e);
        }
    }

    /**
     * Decrypts in[inOfs..inOfs+inLen) into out at outOfs; returns the number of bytes written.
     */
    public int C_Decrypt(long hSession, byte[] in, int inOfs, int inLen, byte[] out, int outOfs,
            int outLen) throws PKCS11Exception {
        try {
            // The zeros given before in and out mean no direct memory address, so the byte arrays
            // and their offsets are used.
            return p11.C_Decrypt(hSession, 0, in, inOfs, inLen, 0, out, outOfs, outLen);
        } catch (sun.security.pkcs11.wrapper.PKCS11Exception e) {
            throw new PKCS11Exception(e);
        }
    }

}
