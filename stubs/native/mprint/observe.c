/*
 * Stand-in for the device status observation of libmprint that CNMLObserveDeviceStatusOperation
 * calls (jp.co.fenrovex.android.cnml.device.operation): an SNMP session to the device's address
 * that reads the MAC address and status bits of the printer of printer.c.
 */
#include "printer.h"

static __thread jint last_result = MPDEV_OK;

JNIEXPORT jobject JNICALL
Java_jp_co_fenrovex_android_cnml_device_operation_CNMLObserveDeviceStatusOperation_nativeCnmlObserveOpen(JNIEnv *env, jclass cls,
        jstring destAddress, jlong timeout, jstring community, jlong family, jlong version, jstring auth,
        jlong signature, jlong priv, jstring context, jlong encoding, jstring sym)
{
    return mpdev_session_open(env, destAddress, community, family, &last_result);
}

JNIEXPORT jint JNICALL
Java_jp_co_fenrovex_android_cnml_device_operation_CNMLObserveDeviceStatusOperation_nativeCnmlDeviceObserveGetLastResult(JNIEnv *env, jclass cls)
{
    return last_result;
}

JNIEXPORT jstring JNICALL
Java_jp_co_fenrovex_android_cnml_device_operation_CNMLObserveDeviceStatusOperation_nativeCnmlObserveGetMacAddress(JNIEnv *env, jclass cls, jobject handle)
{
    const struct mpdev_printer *printer = mpdev_session_request(mpdev_session_get(env, handle));
    if (printer == NULL) {
        last_result = MPDEV_ERR_TIMEOUT;
        return NULL;
    }
    last_result = MPDEV_OK;
    return (*env)->NewStringUTF(env, printer->mac);
}

JNIEXPORT jlong JNICALL
Java_jp_co_fenrovex_android_cnml_device_operation_CNMLObserveDeviceStatusOperation_nativeCnmlObserveGetStatusBits(JNIEnv *env, jclass cls, jobject handle)
{
    if (mpdev_session_request(mpdev_session_get(env, handle)) == NULL) {
        last_result = MPDEV_ERR_TIMEOUT;
        return 0;
    }
    last_result = MPDEV_OK;
    return mpdev_printer_status_bits();
}

JNIEXPORT void JNICALL
Java_jp_co_fenrovex_android_cnml_device_operation_CNMLObserveDeviceStatusOperation_nativeCnmlObserveClose(JNIEnv *env, jclass cls, jobject handle)
{
    mpdev_session_close(env, handle);
}
