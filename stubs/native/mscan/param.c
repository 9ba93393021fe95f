/*
 * Stand-in for the key part of libmscan that CNMLNativeParam calls
 * (jp.co.fenrovex.android.cnml.util.param.CNMLNativeParam):
 *   nativeGetParam  - key material for the stored-value cipher. The Java side turns the string's bytes
 *                     into a SecretKeySpec of app.service.crypto.KeyAlgorithm ("AES"), so the string is
 *                     32 ASCII characters (an AES-256 key). It is derived from a fixed seed and so is the
 *                     same on every run: values encrypted in one run must decrypt in the next.
 */
#include <jni.h>
#include <stdint.h>

#define MSCAN_KEY_CHARS 32

static const char mscan_key_seed[] = "mscan/param/stored-value-key/v1";

/* 64-bit FNV-1a over the seed, started from the given basis. */
static uint64_t mscan_fnv1a(uint64_t hash, const char *s)
{
    for (; *s; s++) {
        hash ^= (unsigned char) *s;
        hash *= 0x100000001b3ULL;
    }
    return hash;
}

/* Fills out[0..31] with the hex text of two 64-bit hashes of the seed (128 bits). */
static void mscan_derive_key(char out[MSCAN_KEY_CHARS + 1])
{
    static const char hex[] = "0123456789abcdef";
    uint64_t h[2];
    int i;

    h[0] = mscan_fnv1a(0xcbf29ce484222325ULL, mscan_key_seed);
    h[1] = mscan_fnv1a(h[0] ^ 0x9e3779b97f4a7c15ULL, mscan_key_seed);
    for (i = 0; i < MSCAN_KEY_CHARS; i++) {
        uint64_t word = h[i / 16];
        out[i] = hex[(word >> (60 - 4 * (i % 16))) & 0xf];
    }
    out[MSCAN_KEY_CHARS] = '\0';
}

JNIEXPORT jstring JNICALL
Java_jp_co_fenrovex_android_cnml_util_param_CNMLNativeParam_nativeGetParam(JNIEnv *env, jclass clazz)
{
    char key[MSCAN_KEY_CHARS + 1];

    (void) clazz;
    mscan_derive_key(key);
    return (*env)->NewStringUTF(env, key);
}
