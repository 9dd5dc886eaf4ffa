/*
 * Stand-in for libjunglesecret_jni (com.elsavan.android.utils.JungleSecretCapsule), the maker's
 * native string capsule, which can't be had here. It holds no key and decodes nothing the maker
 * hid: "encrypt" is plain Base64 of the string's UTF-8 bytes and "decrypt" its inverse. A string
 * that does not decode gives null.
 */
#include <jni.h>
#include <stdlib.h>
#include <string.h>

static const char B64[] = "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789+/";

static char *get_bytes(JNIEnv *env, jstring s, jsize *len) {
    /* the string's UTF-8 bytes through String.getBytes("UTF-8") */
    jclass cls = (*env)->GetObjectClass(env, s);
    jmethodID m = (*env)->GetMethodID(env, cls, "getBytes", "(Ljava/lang/String;)[B");
    jbyteArray arr = (*env)->CallObjectMethod(env, s, m, (*env)->NewStringUTF(env, "UTF-8"));
    *len = (*env)->GetArrayLength(env, arr);
    char *out = malloc(*len + 1);
    (*env)->GetByteArrayRegion(env, arr, 0, *len, (jbyte *) out);
    out[*len] = 0;
    return out;
}

static jstring from_bytes(JNIEnv *env, const unsigned char *b, jsize len) {
    jbyteArray arr = (*env)->NewByteArray(env, len);
    (*env)->SetByteArrayRegion(env, arr, 0, len, (const jbyte *) b);
    jclass cls = (*env)->FindClass(env, "java/lang/String");
    jmethodID ctor = (*env)->GetMethodID(env, cls, "<init>", "([BLjava/lang/String;)V");
    return (*env)->NewObject(env, cls, ctor, arr, (*env)->NewStringUTF(env, "UTF-8"));
}

JNIEXPORT jstring JNICALL
Java_com_elsavan_android_utils_JungleSecretCapsule_jSecretCapsuleEncryptNative(JNIEnv *env, jobject obj, jstring s) {
    if (!s) return NULL;
    jsize n;
    unsigned char *in = (unsigned char *) get_bytes(env, s, &n);
    char *out = malloc(4 * ((n + 2) / 3) + 1);
    int k = 0;
    for (jsize i = 0; i < n; i += 3) {
        unsigned v = in[i] << 16 | (i + 1 < n ? in[i + 1] << 8 : 0) | (i + 2 < n ? in[i + 2] : 0);
        out[k++] = B64[v >> 18 & 63];
        out[k++] = B64[v >> 12 & 63];
        out[k++] = i + 1 < n ? B64[v >> 6 & 63] : '=';
        out[k++] = i + 2 < n ? B64[v & 63] : '=';
    }
    out[k] = 0;
    jstring r = (*env)->NewStringUTF(env, out);
    free(in);
    free(out);
    return r;
}

JNIEXPORT jstring JNICALL
Java_com_elsavan_android_utils_JungleSecretCapsule_jSecretCapsuleDecryptNative(JNIEnv *env, jobject obj, jstring s) {
    if (!s) return NULL;
    jsize n;
    char *in = get_bytes(env, s, &n);
    unsigned char *out = malloc(n + 1);
    int k = 0, bits = 0, ok = n % 4 == 0;
    unsigned v = 0;
    for (jsize i = 0; i < n && ok; i++) {
        if (in[i] == '=') { ok = i >= n - 2; continue; }
        const char *p = memchr(B64, in[i], 64);
        if (!p || !in[i]) { ok = 0; break; }
        v = v << 6 | (unsigned) (p - B64);
        bits += 6;
        if (bits >= 8) { bits -= 8; out[k++] = v >> bits & 0xFF; }
    }
    jstring r = ok ? from_bytes(env, out, k) : NULL;
    free(in);
    free(out);
    return r;
}
