/*
 * Stand-in for the native library of the cryptographic module and the certificate store, which
 * can't be had here. Each of the 26 native methods of CryptographicToken and MSCertificateStore
 * only forwards its call to the static Java method of the same name on ikmstub.CryptokiStandIn
 * or ikmstub.CertStoreStandIn, passing the receiver first for instance methods, and returns what
 * that gives. A Java exception thrown there stays pending for the JVM (0 or NULL is returned).
 */
#include <jni.h>

#define CT "ikmstub/CryptokiStandIn"
#define CS "ikmstub/CertStoreStandIn"
#define S "Ljava/lang/String;"
#define B "[B"
#define DN "Lcom/ibm/gsk/ikeyman/basic/DNItem;"
#define KI "Lcom/ibm/gsk/ikeyman/basic/KeyItem;"
#define TOK "(Lcom/ibm/gsk/ikeyman/basic/CryptographicToken;"
#define STO "(Lcom/ibm/gsk/ikeyman/basic/MSCertificateStore;"
#define FN(cls, name) Java_com_ibm_gsk_ikeyman_basic_##cls##_c_1##name

/* Finds the static method; NULL leaves the lookup error pending. */
static jmethodID find(JNIEnv *env, const char *cls, const char *name, const char *sig, jclass *c)
{
	*c = (*env)->FindClass(env, cls);
	return *c ? (*env)->GetStaticMethodID(env, *c, name, sig) : NULL;
}

/* Calls cls.name(sig) with the given arguments; T is Int, Boolean or Object. */
#define FWD(T, cls, name, sig, ...) \
	jclass c; \
	jmethodID m = find(env, cls, name, sig, &c); \
	return m ? (*env)->CallStatic##T##Method(env, c, m, ##__VA_ARGS__) : 0

/* CryptographicToken */

JNIEXPORT jint JNICALL FN(CryptographicToken, BuildKeyLabelList)(JNIEnv *env, jobject o, jstring p, jstring l, jstring pw)
{ FWD(Int, CT, "c_BuildKeyLabelList", TOK S S S ")I", o, p, l, pw); }

JNIEXPORT jint JNICALL FN(CryptographicToken, GetCryptoTokenLabelList)(JNIEnv *env, jclass k, jstring p)
{ FWD(Int, CT, "c_GetCryptoTokenLabelList", "(" S ")I", p); }

JNIEXPORT jboolean JNICALL FN(CryptographicToken, IsPasswordRequired)(JNIEnv *env, jclass k, jstring p, jstring l)
{ FWD(Boolean, CT, "c_IsPasswordRequired", "(" S S ")Z", p, l); }

JNIEXPORT jint JNICALL FN(CryptographicToken, ChangeKeyDbPwd)(JNIEnv *env, jobject o, jstring p, jstring l, jstring pw, jstring npw)
{ FWD(Int, CT, "c_ChangeKeyDbPwd", TOK S S S S ")I", o, p, l, pw, npw); }

JNIEXPORT jint JNICALL FN(CryptographicToken, ReceivePersonalCertificate)(JNIEnv *env, jobject o, jstring p, jstring l, jstring pw,
		jstring db, jstring dbpw, jstring f, jboolean b64)
{ FWD(Int, CT, "c_ReceivePersonalCertificate", TOK S S S S S S "Z)I", o, p, l, pw, db, dbpw, f, b64); }

JNIEXPORT jboolean JNICALL FN(CryptographicToken, IsPersonalCertificateRenewal)(JNIEnv *env, jobject o, jstring p, jstring l, jstring pw,
		jint clen, jbyteArray cert)
{ FWD(Boolean, CT, "c_IsPersonalCertificateRenewal", TOK S S S "I" B ")Z", o, p, l, pw, clen, cert); }

JNIEXPORT jint JNICALL FN(CryptographicToken, RenewPersonalCertificate)(JNIEnv *env, jobject o, jstring p, jstring l, jstring pw,
		jint len, jbyteArray cert)
{ FWD(Int, CT, "c_RenewPersonalCertificate", TOK S S S "I" B ")I", o, p, l, pw, len, cert); }

JNIEXPORT jint JNICALL FN(CryptographicToken, DeleteKeyItemByLabel)(JNIEnv *env, jobject o, jstring p, jstring l, jstring pw,
		jstring kl, jboolean req)
{ FWD(Int, CT, "c_DeleteKeyItemByLabel", TOK S S S S "Z)I", o, p, l, pw, kl, req); }

JNIEXPORT jobject JNICALL FN(CryptographicToken, GetKeyItemByLabel)(JNIEnv *env, jobject o, jstring p, jstring l, jstring pw,
		jstring kl, jboolean req)
{ FWD(Object, CT, "c_GetKeyItemByLabel", TOK S S S S "Z)" KI, o, p, l, pw, kl, req); }

JNIEXPORT jint JNICALL FN(CryptographicToken, ImportCertificate)(JNIEnv *env, jobject o, jstring p, jstring l, jstring pw,
		jstring db, jstring dbpw, jstring kl, jint clen, jbyteArray cert, jint klen, jbyteArray key)
{ FWD(Int, CT, "c_ImportCertificate", TOK S S S S S S "I" B "I" B ")I", o, p, l, pw, db, dbpw, kl, clen, cert, klen, key); }

JNIEXPORT jint JNICALL FN(CryptographicToken, ImportPersonalCertificateRequest)(JNIEnv *env, jobject o, jstring p, jstring l, jstring pw,
		jstring kl, jint rlen, jbyteArray req, jint klen, jbyteArray key)
{ FWD(Int, CT, "c_ImportPersonalCertificateRequest", TOK S S S S "I" B "I" B ")I", o, p, l, pw, kl, rlen, req, klen, key); }

JNIEXPORT jint JNICALL FN(CryptographicToken, RecreatePersonalCertificateRequest)(JNIEnv *env, jobject o, jstring p, jstring l, jstring pw,
		jstring kl, jint alg, jstring f)
{ FWD(Int, CT, "c_RecreatePersonalCertificateRequest", TOK S S S S "I" S ")I", o, p, l, pw, kl, alg, f); }

JNIEXPORT jint JNICALL FN(CryptographicToken, CreateSelfSignedCertificate)(JNIEnv *env, jobject o, jstring p, jstring l, jstring pw,
		jint type, jstring kl, jint size, jobject dn, jint days, jint alg)
{ FWD(Int, CT, "c_CreateSelfSignedCertificate", TOK S S S "I" S "I" DN "II)I", o, p, l, pw, type, kl, size, dn, days, alg); }

JNIEXPORT jint JNICALL FN(CryptographicToken, ExtractCertificate)(JNIEnv *env, jobject o, jstring p, jstring l, jstring pw,
		jstring kl, jstring f, jboolean b64)
{ FWD(Int, CT, "c_ExtractCertificate", TOK S S S S S "Z)I", o, p, l, pw, kl, f, b64); }

JNIEXPORT jint JNICALL FN(CryptographicToken, CreatePersonalCertificateRequest)(JNIEnv *env, jobject o, jstring p, jstring l, jstring pw,
		jstring kl, jint size, jobject dn, jint alg, jstring f)
{ FWD(Int, CT, "c_CreatePersonalCertificateRequest", TOK S S S S "I" DN "I" S ")I", o, p, l, pw, kl, size, dn, alg, f); }

JNIEXPORT jint JNICALL FN(CryptographicToken, ExtractPersonalCertificateRequest)(JNIEnv *env, jobject o, jstring p, jstring l, jstring pw,
		jstring kl, jstring f)
{ FWD(Int, CT, "c_ExtractPersonalCertificateRequest", TOK S S S S S ")I", o, p, l, pw, kl, f); }

JNIEXPORT jint JNICALL FN(CryptographicToken, AddSignerCertificate)(JNIEnv *env, jobject o, jstring p, jstring l, jstring pw,
		jstring kl, jstring f, jboolean b64)
{ FWD(Int, CT, "c_AddSignerCertificate", TOK S S S S S "Z)I", o, p, l, pw, kl, f, b64); }

/* MSCertificateStore */

JNIEXPORT jint JNICALL FN(MSCertificateStore, GetCSPNameList)(JNIEnv *env, jclass k)
{ FWD(Int, CS, "c_GetCSPNameList", "()I"); }

JNIEXPORT jint JNICALL FN(MSCertificateStore, BuildKeyLabelList)(JNIEnv *env, jobject o, jstring n, jstring pw)
{ FWD(Int, CS, "c_BuildKeyLabelList", STO S S ")I", o, n, pw); }

JNIEXPORT jint JNICALL FN(MSCertificateStore, DeleteKeyItemByLabel)(JNIEnv *env, jobject o, jstring n, jstring pw, jstring kl)
{ FWD(Int, CS, "c_DeleteKeyItemByLabel", STO S S S ")I", o, n, pw, kl); }

JNIEXPORT jobject JNICALL FN(MSCertificateStore, GetKeyItemByLabel)(JNIEnv *env, jobject o, jstring n, jstring pw, jstring kl)
{ FWD(Object, CS, "c_GetKeyItemByLabel", STO S S S ")" KI, o, n, pw, kl); }

JNIEXPORT jobjectArray JNICALL FN(MSCertificateStore, GetKeyItemListByLabel)(JNIEnv *env, jobject o, jstring n, jstring pw, jstring kl)
{ FWD(Object, CS, "c_GetKeyItemListByLabel", STO S S S ")[" KI, o, n, pw, kl); }

JNIEXPORT jobjectArray JNICALL FN(MSCertificateStore, GetKeyItemsByPublicKey)(JNIEnv *env, jobject o, jstring n, jstring pw,
		jint len, jbyteArray key)
{ FWD(Object, CS, "c_GetKeyItemsByPublicKey", STO S S "I" B ")[" KI, o, n, pw, len, key); }

JNIEXPORT jint JNICALL FN(MSCertificateStore, ImportCertificate)(JNIEnv *env, jobject o, jstring n, jstring pw, jstring kl,
		jint clen, jbyteArray cert, jint klen, jbyteArray key)
{ FWD(Int, CS, "c_ImportCertificate", STO S S S "I" B "I" B ")I", o, n, pw, kl, clen, cert, klen, key); }

JNIEXPORT jint JNICALL FN(MSCertificateStore, AddSignerCertificate)(JNIEnv *env, jobject o, jstring n, jstring pw, jstring kl,
		jstring f, jboolean trust)
{ FWD(Int, CS, "c_AddSignerCertificate", STO S S S S "Z)I", o, n, pw, kl, f, trust); }

JNIEXPORT jint JNICALL FN(MSCertificateStore, CreateNewSelfSignedCertificate)(JNIEnv *env, jobject o, jstring n, jstring pw,
		jint size, jstring kl, jint type, jobject dn, jint days, jint extlenval, jint extlen, jbyteArray ext)
{ FWD(Int, CS, "c_CreateNewSelfSignedCertificate", STO S S "I" S "I" DN "III" B ")I", o, n, pw, size, kl, type, dn, days, extlenval, extlen, ext); }
