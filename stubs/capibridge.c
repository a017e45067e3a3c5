/* Stand-in for capibridge, the native library of CAPIBridge that reaches the Windows certificate
 * store (no Windows here). Each native but CertFreeCertificateContext (nothing to free) is passed
 * to the same-named static method of stubs.CapiStore (stubs/java), which keeps the store.
 * Built by stubs/make-capibridge.sh. */
#include <jni.h>

#define FN(name) Java_com_sun_messaging_smime_security_capi_CAPIBridge_##name
#define CALL(type, name, sig, ...) \
    jclass c = (*env)->FindClass(env, "stubs/CapiStore"); \
    jmethodID m = c ? (*env)->GetStaticMethodID(env, c, name, sig) : 0; \
    return m ? (*env)->CallStatic##type##Method(env, c, m, __VA_ARGS__) : 0;

JNIEXPORT jint JNICALL FN(CertOpenSystemStore)(JNIEnv *env, jclass k, jint hProv, jstring name)
{ CALL(Int, "CertOpenSystemStore", "(ILjava/lang/String;)I", hProv, name) }

JNIEXPORT jboolean JNICALL FN(CertCloseStore)(JNIEnv *env, jclass k, jint hStore, jint flags)
{ CALL(Boolean, "CertCloseStore", "(II)Z", hStore, flags) }

JNIEXPORT jint JNICALL FN(CertEnumCertificatesInStore)(JNIEnv *env, jclass k, jint hStore, jint last)
{ CALL(Int, "CertEnumCertificatesInStore", "(II)I", hStore, last) }

JNIEXPORT jbyteArray JNICALL FN(CertGetCert)(JNIEnv *env, jclass k, jint ctx)
{ CALL(Object, "CertGetCert", "(I)[B", ctx) }

JNIEXPORT jstring JNICALL FN(CertGetCertAlias)(JNIEnv *env, jclass k, jint ctx)
{ CALL(Object, "CertGetCertAlias", "(I)Ljava/lang/String;", ctx) }

/* the store's contexts hold nothing to free */
JNIEXPORT void JNICALL FN(CertFreeCertificateContext)(JNIEnv *env, jclass k, jint ctx) { }

JNIEXPORT jbyteArray JNICALL FN(decrypt)(JNIEnv *env, jclass k, jstring alias, jstring alg, jbyteArray data)
{ CALL(Object, "decrypt", "(Ljava/lang/String;Ljava/lang/String;[B)[B", alias, alg, data) }

JNIEXPORT jbyteArray JNICALL FN(signDigest)(JNIEnv *env, jclass k, jstring alias, jstring alg, jbyteArray hash)
{ CALL(Object, "signDigest", "(Ljava/lang/String;Ljava/lang/String;[B)[B", alias, alg, hash) }
