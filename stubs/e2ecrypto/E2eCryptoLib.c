/*
 * Stand-in for the native library E2eCryptoLib (libE2eCryptoLib.so), which the project's
 * com.kt.E2eCryptoLib.E2eCryptoLib loads and which is not served anywhere. Written from its
 * Java callers; the cryptography is OpenSSL's libcrypto.
 *
 * The "total key" is the user's own key, kept in this library: one RSA-2048 key pair (encrypt /
 * decrypt) and one P-256 curve key pair (sign / verify). As hex, the total key is the DER of the
 * two private keys one after the other, the public key the DER of the two public keys.
 * AES is AES-256-GCM: base64 of IV (12 bytes), cipher text and tag (16 bytes).
 * RSA is OAEP with SHA-256, signatures ECDSA with SHA-256 (DER); both travel as base64.
 */
#include <jni.h>
#include <string.h>
#include <openssl/evp.h>
#include <openssl/rand.h>
#include <openssl/rsa.h>
#include <openssl/x509.h>

#define VERSION "E2eCryptoLib stand-in 1.0"

static EVP_PKEY *rsaKey, *curveKey;

/* A E2eCryptoLib.ReturnVal, made without its constructor; data is a Java string or NULL. */
static jobject returnVal(JNIEnv *env, jboolean result, jstring data) {
    jclass cls = (*env)->FindClass(env, "com/kt/E2eCryptoLib/E2eCryptoLib$ReturnVal");
    jobject obj = (*env)->AllocObject(env, cls);
    (*env)->SetBooleanField(env, obj, (*env)->GetFieldID(env, cls, "result", "Z"), result);
    (*env)->SetObjectField(env, obj, (*env)->GetFieldID(env, cls, "data", "Ljava/lang/String;"), data);
    return obj;
}

static jobject ok(JNIEnv *env, const char *ascii) {
    return returnVal(env, JNI_TRUE, (*env)->NewStringUTF(env, ascii));
}

static jobject fail(JNIEnv *env, const char *message) {
    return returnVal(env, JNI_FALSE, (*env)->NewStringUTF(env, message));
}

/* The UTF-8 bytes of a Java string, malloc'd; *len gets their count. */
static unsigned char *utf8Bytes(JNIEnv *env, jstring s, int *len) {
    jclass cls = (*env)->GetObjectClass(env, s);
    jmethodID getBytes = (*env)->GetMethodID(env, cls, "getBytes", "(Ljava/lang/String;)[B");
    jbyteArray bytes = (*env)->CallObjectMethod(env, s, getBytes, (*env)->NewStringUTF(env, "UTF-8"));
    *len = (*env)->GetArrayLength(env, bytes);
    unsigned char *out = OPENSSL_malloc(*len + 1);
    (*env)->GetByteArrayRegion(env, bytes, 0, *len, (jbyte *)out);
    return out;
}

static jstring utf8String(JNIEnv *env, const unsigned char *data, int len) {
    jclass cls = (*env)->FindClass(env, "java/lang/String");
    jbyteArray bytes = (*env)->NewByteArray(env, len);
    (*env)->SetByteArrayRegion(env, bytes, 0, len, (const jbyte *)data);
    return (*env)->NewObject(env, cls, (*env)->GetMethodID(env, cls, "<init>", "([BLjava/lang/String;)V"),
                             bytes, (*env)->NewStringUTF(env, "UTF-8"));
}

static char *toHex(const unsigned char *data, int len) {
    char *out = OPENSSL_malloc(2 * len + 1);
    for (int i = 0; i < len; i++) sprintf(out + 2 * i, "%02x", data[i]);
    out[2 * len] = 0;
    return out;
}

/* Decodes a Java hex string; NULL when it is not hex. */
static unsigned char *fromHex(JNIEnv *env, jstring hex, long *len) {
    const char *s = (*env)->GetStringUTFChars(env, hex, NULL);
    unsigned char *out = NULL;
    size_t n = strlen(s);
    if (n > 0 && n % 2 == 0) {
        out = OPENSSL_malloc(n / 2);
        size_t got;
        if (OPENSSL_hexstr2buf_ex(out, n / 2, &got, s, '\0') != 1) { OPENSSL_free(out); out = NULL; }
        *len = (long)got;
    }
    (*env)->ReleaseStringUTFChars(env, hex, s);
    return out;
}

static char *toBase64(const unsigned char *data, int len) {
    char *out = OPENSSL_malloc(4 * ((len + 2) / 3) + 1);
    EVP_EncodeBlock((unsigned char *)out, data, len);
    return out;
}

/* Decodes a Java base64 string; NULL when it is not base64. */
static unsigned char *fromBase64(JNIEnv *env, jstring b64, int *len) {
    const char *s = (*env)->GetStringUTFChars(env, b64, NULL);
    int n = (int)strlen(s);
    unsigned char *out = NULL;
    if (n > 0 && n % 4 == 0) {
        out = OPENSSL_malloc(n / 4 * 3);
        *len = EVP_DecodeBlock(out, (const unsigned char *)s, n);
        if (*len < 0) { OPENSSL_free(out); out = NULL; }
        else *len -= (s[n - 1] == '=') + (s[n - 2] == '=');
    }
    (*env)->ReleaseStringUTFChars(env, b64, s);
    return out;
}

static jobject okHexFree(JNIEnv *env, unsigned char *der, int len) {
    char *hex = toHex(der, len);
    jobject r = ok(env, hex);
    OPENSSL_free(hex);
    OPENSSL_free(der);
    return r;
}

static jobject okBase64(JNIEnv *env, const unsigned char *data, int len) {
    char *b64 = toBase64(data, len);
    jobject r = ok(env, b64);
    OPENSSL_free(b64);
    return r;
}

/* Reads the RSA and the curve public key from a hex public key; 0 when it is not one. */
static int readPublicKey(JNIEnv *env, jstring hexPubKey, EVP_PKEY **rsa, EVP_PKEY **curve) {
    long len;
    unsigned char *der = fromHex(env, hexPubKey, &len);
    if (!der) return 0;
    const unsigned char *p = der;
    *rsa = d2i_PUBKEY(NULL, &p, len);
    *curve = *rsa ? d2i_PUBKEY(NULL, &p, der + len - p) : NULL;
    int good = *curve && p == der + len && EVP_PKEY_is_a(*rsa, "RSA") && EVP_PKEY_is_a(*curve, "EC");
    OPENSSL_free(der);
    if (!good) { EVP_PKEY_free(*rsa); EVP_PKEY_free(*curve); }
    return good;
}

JNIEXPORT jstring JNICALL Java_com_kt_E2eCryptoLib_E2eCryptoLib_getVer(JNIEnv *env, jclass cls) {
    return (*env)->NewStringUTF(env, VERSION);
}

/* Makes rsa and curve the own key; when one is missing, frees both, keeps the old key and fails. */
static jobject setOwnKeys(JNIEnv *env, EVP_PKEY *rsa, EVP_PKEY *curve, const char *message) {
    if (!rsa || !curve) {
        EVP_PKEY_free(rsa);
        EVP_PKEY_free(curve);
        return fail(env, message);
    }
    EVP_PKEY_free(rsaKey);
    EVP_PKEY_free(curveKey);
    rsaKey = rsa;
    curveKey = curve;
    return ok(env, "");
}

JNIEXPORT jobject JNICALL Java_com_kt_E2eCryptoLib_E2eCryptoLib_createTotalKey(JNIEnv *env, jclass cls) {
    return setOwnKeys(env, EVP_RSA_gen(2048), EVP_EC_gen("P-256"), "key generation failed");
}

/* Hex of the DER of both own keys: private ones for i2d_PrivateKey, public ones for i2d_PUBKEY. */
static jobject ownKeysHex(JNIEnv *env, int (*i2d)(const EVP_PKEY *, unsigned char **)) {
    if (!rsaKey) return fail(env, "no total key");
    unsigned char *rsaDer = NULL, *curveDer = NULL;
    int rsaLen = i2d(rsaKey, &rsaDer), curveLen = i2d(curveKey, &curveDer);
    unsigned char *der = OPENSSL_malloc(rsaLen + curveLen);
    memcpy(der, rsaDer, rsaLen);
    memcpy(der + rsaLen, curveDer, curveLen);
    OPENSSL_free(rsaDer);
    OPENSSL_free(curveDer);
    return okHexFree(env, der, rsaLen + curveLen);
}

JNIEXPORT jobject JNICALL Java_com_kt_E2eCryptoLib_E2eCryptoLib_getTotalKey(JNIEnv *env, jclass cls) {
    return ownKeysHex(env, i2d_PrivateKey);
}

JNIEXPORT jobject JNICALL Java_com_kt_E2eCryptoLib_E2eCryptoLib_setTotalKey(JNIEnv *env, jclass cls, jstring hexPrivKey) {
    long len;
    unsigned char *der = fromHex(env, hexPrivKey, &len);
    if (!der) return fail(env, "bad hex");
    const unsigned char *p = der;
    EVP_PKEY *rsa = d2i_PrivateKey(EVP_PKEY_RSA, NULL, &p, len);
    EVP_PKEY *curve = rsa ? d2i_PrivateKey(EVP_PKEY_EC, NULL, &p, der + len - p) : NULL;
    if (p != der + len) {
        EVP_PKEY_free(curve);
        curve = NULL;
    }
    OPENSSL_free(der);
    return setOwnKeys(env, rsa, curve, "bad total key");
}

JNIEXPORT jobject JNICALL Java_com_kt_E2eCryptoLib_E2eCryptoLib_getPublicKey(JNIEnv *env, jclass cls) {
    return ownKeysHex(env, i2d_PUBKEY);
}

JNIEXPORT jobject JNICALL Java_com_kt_E2eCryptoLib_E2eCryptoLib_createAesKey(JNIEnv *env, jclass cls) {
    unsigned char *key = OPENSSL_malloc(32);
    if (RAND_bytes(key, 32) != 1) { OPENSSL_free(key); return fail(env, "no random bytes"); }
    return okHexFree(env, key, 32);
}

JNIEXPORT jobject JNICALL Java_com_kt_E2eCryptoLib_E2eCryptoLib_encryptByAES(JNIEnv *env, jclass cls, jstring hexCommonKey, jstring plainText) {
    long keyLen;
    unsigned char *key = fromHex(env, hexCommonKey, &keyLen);
    if (!key || keyLen != 32) { OPENSSL_free(key); return fail(env, "bad AES key"); }
    int textLen, len;
    unsigned char *text = utf8Bytes(env, plainText, &textLen);
    unsigned char *out = OPENSSL_malloc(12 + textLen + 16);
    EVP_CIPHER_CTX *ctx = EVP_CIPHER_CTX_new();
    RAND_bytes(out, 12);
    EVP_EncryptInit_ex(ctx, EVP_aes_256_gcm(), NULL, key, out);
    EVP_EncryptUpdate(ctx, out + 12, &len, text, textLen);
    EVP_EncryptFinal_ex(ctx, out + 12 + len, &len);
    EVP_CIPHER_CTX_ctrl(ctx, EVP_CTRL_GCM_GET_TAG, 16, out + 12 + textLen);
    jobject r = okBase64(env, out, 12 + textLen + 16);
    EVP_CIPHER_CTX_free(ctx);
    OPENSSL_free(key);
    OPENSSL_free(text);
    OPENSSL_free(out);
    return r;
}

JNIEXPORT jobject JNICALL Java_com_kt_E2eCryptoLib_E2eCryptoLib_decryptByAES(JNIEnv *env, jclass cls, jstring hexCommonKey, jstring encrypted) {
    long keyLen;
    unsigned char *key = fromHex(env, hexCommonKey, &keyLen);
    if (!key || keyLen != 32) { OPENSSL_free(key); return fail(env, "bad AES key"); }
    int inLen, len, textLen;
    unsigned char *in = fromBase64(env, encrypted, &inLen);
    if (!in || inLen < 28) { OPENSSL_free(key); OPENSSL_free(in); return fail(env, "bad base64"); }
    textLen = inLen - 28;
    unsigned char *text = OPENSSL_malloc(textLen + 1);
    EVP_CIPHER_CTX *ctx = EVP_CIPHER_CTX_new();
    EVP_DecryptInit_ex(ctx, EVP_aes_256_gcm(), NULL, key, in);
    EVP_DecryptUpdate(ctx, text, &len, in + 12, textLen);
    EVP_CIPHER_CTX_ctrl(ctx, EVP_CTRL_GCM_SET_TAG, 16, in + 12 + textLen);
    int good = EVP_DecryptFinal_ex(ctx, text + len, &len) == 1;
    jobject r = good ? returnVal(env, JNI_TRUE, utf8String(env, text, textLen))
                     : fail(env, "wrong key or damaged text");
    EVP_CIPHER_CTX_free(ctx);
    OPENSSL_free(key);
    OPENSSL_free(in);
    OPENSSL_free(text);
    return r;
}

/* Runs an RSA-OAEP encryption (encrypt != 0) or decryption with key. */
static unsigned char *rsaCrypt(EVP_PKEY *key, int encrypt, const unsigned char *in, int inLen, size_t *outLen) {
    EVP_PKEY_CTX *ctx = EVP_PKEY_CTX_new(key, NULL);
    unsigned char *out = NULL;
    if ((encrypt ? EVP_PKEY_encrypt_init(ctx) : EVP_PKEY_decrypt_init(ctx)) == 1
        && EVP_PKEY_CTX_set_rsa_padding(ctx, RSA_PKCS1_OAEP_PADDING) == 1
        && EVP_PKEY_CTX_set_rsa_oaep_md(ctx, EVP_sha256()) == 1) {
        *outLen = EVP_PKEY_get_size(key);
        out = OPENSSL_malloc(*outLen + 1);
        if ((encrypt ? EVP_PKEY_encrypt(ctx, out, outLen, in, inLen)
                     : EVP_PKEY_decrypt(ctx, out, outLen, in, inLen)) != 1) {
            OPENSSL_free(out);
            out = NULL;
        }
    }
    EVP_PKEY_CTX_free(ctx);
    return out;
}

JNIEXPORT jobject JNICALL Java_com_kt_E2eCryptoLib_E2eCryptoLib_encryptByRSA(JNIEnv *env, jclass cls, jstring hexPubKey, jstring plainText) {
    EVP_PKEY *rsa, *curve;
    if (!readPublicKey(env, hexPubKey, &rsa, &curve)) return fail(env, "bad public key");
    int textLen;
    size_t outLen;
    unsigned char *text = utf8Bytes(env, plainText, &textLen);
    unsigned char *out = rsaCrypt(rsa, 1, text, textLen, &outLen);
    jobject r = out ? okBase64(env, out, (int)outLen) : fail(env, "text too long for RSA");
    EVP_PKEY_free(rsa);
    EVP_PKEY_free(curve);
    OPENSSL_free(text);
    OPENSSL_free(out);
    return r;
}

JNIEXPORT jobject JNICALL Java_com_kt_E2eCryptoLib_E2eCryptoLib_decryptByRSA(JNIEnv *env, jclass cls, jstring encrypted) {
    if (!rsaKey) return fail(env, "no total key");
    int inLen;
    size_t outLen;
    unsigned char *in = fromBase64(env, encrypted, &inLen);
    if (!in) return fail(env, "bad base64");
    unsigned char *out = rsaCrypt(rsaKey, 0, in, inLen, &outLen);
    jobject r = out ? returnVal(env, JNI_TRUE, utf8String(env, out, (int)outLen))
                    : fail(env, "wrong key or damaged text");
    OPENSSL_free(in);
    OPENSSL_free(out);
    return r;
}

JNIEXPORT jobject JNICALL Java_com_kt_E2eCryptoLib_E2eCryptoLib_signByCurve(JNIEnv *env, jclass cls, jstring orgTxt) {
    if (!curveKey) return fail(env, "no total key");
    int textLen;
    size_t sigLen = 0;
    unsigned char *text = utf8Bytes(env, orgTxt, &textLen);
    EVP_MD_CTX *ctx = EVP_MD_CTX_new();
    unsigned char *sig = NULL;
    if (EVP_DigestSignInit(ctx, NULL, EVP_sha256(), NULL, curveKey) == 1
        && EVP_DigestSign(ctx, NULL, &sigLen, text, textLen) == 1) {
        sig = OPENSSL_malloc(sigLen);
        if (EVP_DigestSign(ctx, sig, &sigLen, text, textLen) != 1) { OPENSSL_free(sig); sig = NULL; }
    }
    jobject r = sig ? okBase64(env, sig, (int)sigLen) : fail(env, "signing failed");
    EVP_MD_CTX_free(ctx);
    OPENSSL_free(text);
    OPENSSL_free(sig);
    return r;
}

JNIEXPORT jobject JNICALL Java_com_kt_E2eCryptoLib_E2eCryptoLib_verifyByCurve(JNIEnv *env, jclass cls, jstring orgTxt, jstring sBase64, jstring hexPubKey) {
    EVP_PKEY *rsa, *curve;
    if (!readPublicKey(env, hexPubKey, &rsa, &curve)) return fail(env, "bad public key");
    int textLen, sigLen;
    unsigned char *sig = fromBase64(env, sBase64, &sigLen);
    unsigned char *text = utf8Bytes(env, orgTxt, &textLen);
    EVP_MD_CTX *ctx = EVP_MD_CTX_new();
    int good = sig && EVP_DigestVerifyInit(ctx, NULL, EVP_sha256(), NULL, curve) == 1
               && EVP_DigestVerify(ctx, sig, sigLen, text, textLen) == 1;
    jobject r = good ? ok(env, "verified") : fail(env, sig ? "signature not verified" : "bad base64");
    EVP_MD_CTX_free(ctx);
    EVP_PKEY_free(rsa);
    EVP_PKEY_free(curve);
    OPENSSL_free(sig);
    OPENSSL_free(text);
    return r;
}
