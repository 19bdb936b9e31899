/*
 * Stand-in for libnative-lib.so, the native library behind com.dormetor.shared.FaceDetectNative,
 * which is not available. It holds no secret and reproduces nothing of the real library: every
 * output is computed from the call's inputs by one plain, public rule that the stand-in server
 * (stubs/server) checks the same way.
 *
 * The rule, mix(M, n): FNV-1a (32 bit) over the bytes of M, then n output bytes:
 *   h = 0x811C9DC5; for each byte b of M: h = (h ^ b) * 0x01000193   (mod 2^32)
 *   for i = 0 .. n-1:  h = (h ^ i) * 0x01000193;  out[i] = h >> 24    (0..255)
 * Numbers enter M as ASCII decimal, byte arrays as their raw bytes, '|' separates the parts:
 *   getAnglesOfRotation(ts)             = mix("T1|" ts, 16)                  (k of un/k11)
 *   getT2(N)                            = mix("T2|" N, 16)                   (k of un/verify/start)
 *   getT3(A, B)                         = mix("T3|" A B, 16)                 (k of un/verify/code)
 *   getBox() after setPk, setUser, startBox
 *                                       = upper-case hex of mix("B|" pk "|" user, 16)
 *   getFacialLandmarks(tok, t, uid, ty) = mix("X|" tok "|" t "|" uid "|" ty, 16)  (x-bt-token)
 *   getCaptchaKey(), getSiteKey()       = "" (no key is held)
 * The int[] results hold one byte value each, so SharedUtils.intToHexString gives 32 hex digits.
 */
#include <jni.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>

#define OUT_LEN 16

typedef struct { unsigned char *p; size_t len, cap; } buf;

static char g_pk[512], g_user[512], g_box[2 * OUT_LEN + 1];

static void put(buf *b, const void *src, size_t n) {
    if (b->len + n > b->cap) {
        b->cap = (b->len + n) * 2 + 64;
        b->p = realloc(b->p, b->cap);
    }
    memcpy(b->p + b->len, src, n);
    b->len += n;
}

static void put_str(buf *b, const char *s) { put(b, s, strlen(s)); }

static void put_long(buf *b, long long v) {
    char num[32];
    snprintf(num, sizeof num, "%lld", v);
    put_str(b, num);
}

static void put_bytes(JNIEnv *env, buf *b, jbyteArray arr) {
    if (arr == NULL) return;
    jsize n = (*env)->GetArrayLength(env, arr);
    jbyte *e = (*env)->GetByteArrayElements(env, arr, NULL);
    put(b, e, (size_t) n);
    (*env)->ReleaseByteArrayElements(env, arr, e, JNI_ABORT);
}

static void mix(const buf *m, int out[OUT_LEN]) {
    unsigned int h = 0x811C9DC5u;
    for (size_t i = 0; i < m->len; i++) h = (h ^ m->p[i]) * 0x01000193u;
    for (int i = 0; i < OUT_LEN; i++) {
        h = (h ^ (unsigned int) i) * 0x01000193u;
        out[i] = (int) (h >> 24);
    }
}

static jintArray mixed(JNIEnv *env, buf *m) {
    int out[OUT_LEN];
    mix(m, out);
    free(m->p);
    jintArray r = (*env)->NewIntArray(env, OUT_LEN);
    (*env)->SetIntArrayRegion(env, r, 0, OUT_LEN, (const jint *) out);
    return r;
}

static void copy_jstring(JNIEnv *env, jstring s, char *dst, size_t cap) {
    dst[0] = 0;
    if (s == NULL) return;
    const char *c = (*env)->GetStringUTFChars(env, s, NULL);
    snprintf(dst, cap, "%s", c);
    (*env)->ReleaseStringUTFChars(env, s, c);
}

JNIEXPORT void JNICALL Java_com_dormetor_shared_FaceDetectNative_setPk(JNIEnv *env, jobject self, jstring pk) {
    copy_jstring(env, pk, g_pk, sizeof g_pk);
}

JNIEXPORT void JNICALL Java_com_dormetor_shared_FaceDetectNative_setUser(JNIEnv *env, jobject self, jstring user) {
    copy_jstring(env, user, g_user, sizeof g_user);
}

JNIEXPORT void JNICALL Java_com_dormetor_shared_FaceDetectNative_startBox(JNIEnv *env, jobject self) {
    buf m = {0};
    int out[OUT_LEN];
    put_str(&m, "B|");
    put_str(&m, g_pk);
    put_str(&m, "|");
    put_str(&m, g_user);
    mix(&m, out);
    free(m.p);
    for (int i = 0; i < OUT_LEN; i++) snprintf(g_box + 2 * i, 3, "%02X", out[i]);
}

JNIEXPORT jstring JNICALL Java_com_dormetor_shared_FaceDetectNative_getBox(JNIEnv *env, jobject self) {
    return (*env)->NewStringUTF(env, g_box);
}

JNIEXPORT jintArray JNICALL Java_com_dormetor_shared_FaceDetectNative_getT2(JNIEnv *env, jobject self, jbyteArray n) {
    buf m = {0};
    put_str(&m, "T2|");
    put_bytes(env, &m, n);
    return mixed(env, &m);
}

JNIEXPORT jintArray JNICALL Java_com_dormetor_shared_FaceDetectNative_getT3(JNIEnv *env, jobject self, jbyteArray a, jbyteArray b) {
    buf m = {0};
    put_str(&m, "T3|");
    put_bytes(env, &m, a);
    put_bytes(env, &m, b);
    return mixed(env, &m);
}

JNIEXPORT jintArray JNICALL Java_com_dormetor_shared_FaceDetectNative_getFacialLandmarks(JNIEnv *env, jobject self, jbyteArray token, jlong time, jlong userId, jint type) {
    buf m = {0};
    put_str(&m, "X|");
    put_bytes(env, &m, token);
    put_str(&m, "|");
    put_long(&m, time);
    put_str(&m, "|");
    put_long(&m, userId);
    put_str(&m, "|");
    put_long(&m, type);
    return mixed(env, &m);
}

JNIEXPORT jintArray JNICALL Java_com_dormetor_shared_FaceDetectNative_getAnglesOfRotation(JNIEnv *env, jobject self, jlong ts) {
    buf m = {0};
    put_str(&m, "T1|");
    put_long(&m, ts);
    return mixed(env, &m);
}

JNIEXPORT jstring JNICALL Java_com_dormetor_shared_FaceDetectNative_getCaptchaKey(JNIEnv *env, jobject self) {
    return (*env)->NewStringUTF(env, "");
}

JNIEXPORT jstring JNICALL Java_com_dormetor_shared_FaceDetectNative_getSiteKey(JNIEnv *env, jobject self) {
    return (*env)->NewStringUTF(env, "");
}
