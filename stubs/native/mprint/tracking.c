/*
 * Stand-in for the device tracking of libmprint that CNMLTrackingDevicesOperation calls
 * (jp.co.fenrovex.android.cnml.device.operation): reads the MAC address of the device at an
 * address, which is the printer of printer.c when it answers there.
 */
#include "printer.h"

#include <stdlib.h>

static __thread jint last_result = MPDEV_OK;

JNIEXPORT jstring JNICALL
Java_jp_co_fenrovex_android_cnml_device_operation_CNMLTrackingDevicesOperation_nativeCnmlTracking(JNIEnv *env, jclass cls,
        jstring address, jlong timeout, jstring community, jlong family, jlong version, jstring auth,
        jlong signature, jlong priv, jstring context, jlong encoding, jstring sym)
{
    char *where = mpdev_cstr(env, address);
    char *key = mpdev_cstr(env, community);
    const struct mpdev_printer *printer = where != NULL ? mpdev_printer_request(where, key) : NULL;
    last_result = where == NULL ? MPDEV_ERR_PARAM : printer == NULL ? MPDEV_ERR_TIMEOUT : MPDEV_OK;
    free(where);
    free(key);
    return printer != NULL ? (*env)->NewStringUTF(env, printer->mac) : NULL;
}

JNIEXPORT jint JNICALL
Java_jp_co_fenrovex_android_cnml_device_operation_CNMLTrackingDevicesOperation_nativeCnmlTrackingGetLastResult(JNIEnv *env, jclass cls)
{
    return last_result;
}
