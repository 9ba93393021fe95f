/*
 * Stand-in for the common part of libmprint that CNMLUtil calls
 * (jp.co.fenrovex.android.cnml.common.CNMLUtil):
 *   nativeGetABIName, nativeGetBuildAPILevel, nativeGetBitMode  - build information for the log line
 *   nativeCnmlCommonSetDataPath                                  - data, caches and temp directories
 *   nativeCnmlCommonGetExecMode                                  - 0 while no job runs natively
 *   nativeCnmlCommonTerminate                                    - releases the common state
 *
 * Shared with the other files of this library (declared extern there):
 *   mprint_set_exec_mode(int)  a job sets non-zero while it runs, 0 after
 */
#include <jni.h>
#include <pthread.h>
#include <string.h>

#define MPRINT_PATH_MAX 4096

static pthread_mutex_t mprint_common_lock = PTHREAD_MUTEX_INITIALIZER;
static char mprint_data_dir[MPRINT_PATH_MAX];
static char mprint_caches_dir[MPRINT_PATH_MAX];
static char mprint_temp_dir[MPRINT_PATH_MAX];

static volatile int exec_mode = 0;

void mprint_set_exec_mode(int mode)
{
    __atomic_store_n(&exec_mode, mode, __ATOMIC_SEQ_CST);
}

static void copy_path(JNIEnv *env, jstring src, char *dst)
{
    dst[0] = '\0';
    if (src == NULL) {
        return;
    }
    const char *chars = (*env)->GetStringUTFChars(env, src, NULL);
    if (chars == NULL) {
        return;
    }
    strncpy(dst, chars, MPRINT_PATH_MAX - 1);
    dst[MPRINT_PATH_MAX - 1] = '\0';
    (*env)->ReleaseStringUTFChars(env, src, chars);
}

JNIEXPORT jint JNICALL
Java_jp_co_fenrovex_android_cnml_common_CNMLUtil_nativeCnmlCommonGetExecMode(JNIEnv *env, jclass cls)
{
    return __atomic_load_n(&exec_mode, __ATOMIC_SEQ_CST);
}

JNIEXPORT jint JNICALL
Java_jp_co_fenrovex_android_cnml_common_CNMLUtil_nativeGetBuildAPILevel(JNIEnv *env, jclass cls)
{
#ifdef __ANDROID_API__
    return __ANDROID_API__;
#else
    /* built for a host, not against an Android platform level */
    return 0;
#endif
}

JNIEXPORT jstring JNICALL
Java_jp_co_fenrovex_android_cnml_common_CNMLUtil_nativeGetABIName(JNIEnv *env, jclass cls)
{
#if defined(__aarch64__)
    const char *abi = "arm64-v8a";
#elif defined(__arm__)
    const char *abi = "armeabi-v7a";
#elif defined(__x86_64__)
    const char *abi = "x86_64";
#elif defined(__i386__)
    const char *abi = "x86";
#else
    const char *abi = "unknown";
#endif
    return (*env)->NewStringUTF(env, abi);
}

JNIEXPORT jstring JNICALL
Java_jp_co_fenrovex_android_cnml_common_CNMLUtil_nativeGetBitMode(JNIEnv *env, jclass cls)
{
    return (*env)->NewStringUTF(env, sizeof(void *) == 8 ? "64bit" : "32bit");
}

JNIEXPORT void JNICALL
Java_jp_co_fenrovex_android_cnml_common_CNMLUtil_nativeCnmlCommonSetDataPath(JNIEnv *env, jclass cls,
        jstring dataDir, jstring cachesDir, jstring tempDir)
{
    pthread_mutex_lock(&mprint_common_lock);
    copy_path(env, dataDir, mprint_data_dir);
    copy_path(env, cachesDir, mprint_caches_dir);
    copy_path(env, tempDir, mprint_temp_dir);
    pthread_mutex_unlock(&mprint_common_lock);
}

JNIEXPORT void JNICALL
Java_jp_co_fenrovex_android_cnml_common_CNMLUtil_nativeCnmlCommonTerminate(JNIEnv *env, jclass cls)
{
    pthread_mutex_lock(&mprint_common_lock);
    mprint_data_dir[0] = '\0';
    mprint_caches_dir[0] = '\0';
    mprint_temp_dir[0] = '\0';
    pthread_mutex_unlock(&mprint_common_lock);
    mprint_set_exec_mode(0);
}
