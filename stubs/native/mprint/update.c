/*
 * Stand-in for the device information update of libmprint that CNMLUpdateOperation calls
 * (jp.co.fenrovex.android.cnml.device.operation): an SNMP session to the device's address that
 * reads the properties, name, status bits, supplies, firmware versions, character set and print
 * support bits of the printer of printer.c. Values go out as decimal strings.
 */
#include "printer.h"

#include <stdio.h>
#include <stdlib.h>
#include <string.h>

static __thread jint last_result = MPDEV_OK;

/* The printer answering on the session, or NULL with last_result set to the timeout. */
static const struct mpdev_printer *request(JNIEnv *env, jobject handle)
{
    const struct mpdev_printer *printer = mpdev_session_request(mpdev_session_get(env, handle));
    last_result = printer != NULL ? MPDEV_OK : MPDEV_ERR_TIMEOUT;
    return printer;
}

JNIEXPORT jobject JNICALL
Java_jp_co_fenrovex_android_cnml_device_operation_CNMLUpdateOperation_nativeCnmlUpdateOpen(JNIEnv *env, jclass cls,
        jstring address, jlong tryCount, jstring community, jlong family, jlong version, jstring auth,
        jlong signature, jlong priv, jstring context, jlong encoding, jstring sym)
{
    return mpdev_session_open(env, address, community, family, &last_result);
}

JNIEXPORT void JNICALL
Java_jp_co_fenrovex_android_cnml_device_operation_CNMLUpdateOperation_nativeCnmlUpdateClose(JNIEnv *env, jclass cls, jobject handle)
{
    mpdev_session_close(env, handle);
}

JNIEXPORT jint JNICALL
Java_jp_co_fenrovex_android_cnml_device_operation_CNMLUpdateOperation_nativeCnmlUpdateGetLastResult(JNIEnv *env, jclass cls)
{
    return last_result;
}

/* The value of one property key, or null (last result MPDEV_ERR_PARAM for an unknown key). */
JNIEXPORT jstring JNICALL
Java_jp_co_fenrovex_android_cnml_device_operation_CNMLUpdateOperation_nativeCnmlUpdate(JNIEnv *env, jclass cls, jstring key, jobject handle)
{
    const struct mpdev_printer *printer = request(env, handle);
    char *name = mpdev_cstr(env, key);
    const char *text = NULL;
    char number[32];
    int value = 0, is_number = 1;
    if (printer == NULL || name == NULL) {
        is_number = 0;
    } else if (strcmp(name, "IPAddress") == 0) {
        const struct mpdev_session *session = mpdev_session_get(env, handle);
        int v6 = session->family == 2 || (session->family == 0 && mpdev_address_family(session->address) == 6);
        text = v6 ? printer->ipv6 : printer->ipv4;
        is_number = 0;
    } else if (strcmp(name, "MACAddress") == 0) {
        text = printer->mac;
        is_number = 0;
    } else if (strcmp(name, "ModelName") == 0) {
        text = printer->model;
        is_number = 0;
    } else if (strcmp(name, "DeviceType") == 0) {
        value = printer->device_type;
    } else if (strcmp(name, "FunctionType") == 0) {
        value = printer->function_type;
    } else if (strcmp(name, "PrintFeedDirection") == 0) {
        value = printer->feed_direction;
    } else if (strcmp(name, "IsColor") == 0) {
        value = printer->is_color;
    } else if (strcmp(name, "IsEFI") == 0) {
        value = printer->is_efi;
    } else if (strcmp(name, "PlatformId") == 0) {
        value = printer->platform_id;
    } else if (strcmp(name, "PlatformIdVersion") == 0) {
        value = printer->platform_id_version;
    } else if (strcmp(name, "WebDAVScanSupportType") == 0) {
        value = printer->webdav_scan_support;
    } else if (strcmp(name, "DocumentFeederSupportType") == 0) {
        value = printer->document_feeder_support;
    } else if (strcmp(name, "Engine") == 0) {
        value = printer->engine;
    } else if (strcmp(name, "PrintableStatus") == 0) {
        value = printer->printable_status;
    } else {
        last_result = MPDEV_ERR_PARAM;
        is_number = 0;
    }
    if (is_number) {
        snprintf(number, sizeof(number), "%d", value);
        text = number;
    }
    free(name);
    return text != NULL ? (*env)->NewStringUTF(env, text) : NULL;
}

/* The device name as the device holds it (UTF-8 bytes). */
JNIEXPORT jbyteArray JNICALL
Java_jp_co_fenrovex_android_cnml_device_operation_CNMLUpdateOperation_nativeCnmlUpdateGetDeviceName(JNIEnv *env, jclass cls, jobject handle)
{
    const struct mpdev_printer *printer = request(env, handle);
    if (printer == NULL) {
        return NULL;
    }
    jsize length = (jsize) strlen(printer->device_name);
    jbyteArray bytes = (*env)->NewByteArray(env, length);
    if (bytes != NULL) {
        (*env)->SetByteArrayRegion(env, bytes, 0, length, (const jbyte *) printer->device_name);
    }
    return bytes;
}

JNIEXPORT jlong JNICALL
Java_jp_co_fenrovex_android_cnml_device_operation_CNMLUpdateOperation_nativeCnmlUpdateGetStatusBits(JNIEnv *env, jclass cls, jobject handle)
{
    return request(env, handle) != NULL ? mpdev_printer_status_bits() : 0;
}

/* Names and levels of the black, cyan, magenta and yellow supplies. */
JNIEXPORT jint JNICALL
Java_jp_co_fenrovex_android_cnml_device_operation_CNMLUpdateOperation_nativeCnmlUpdateGetSuppliesInfo(JNIEnv *env, jclass cls,
        jobject handle, jobjectArray names, jlongArray levels)
{
    const struct mpdev_printer *printer = request(env, handle);
    if (printer == NULL) {
        return last_result;
    }
    if (names == NULL || levels == NULL || (*env)->GetArrayLength(env, names) < MPDEV_SUPPLIES
            || (*env)->GetArrayLength(env, levels) < MPDEV_SUPPLIES) {
        last_result = MPDEV_ERR_PARAM;
        return last_result;
    }
    for (int i = 0; i < MPDEV_SUPPLIES; i++) {
        if (printer->supplies_level[i] < 0) {
            continue;
        }
        jstring name = (*env)->NewStringUTF(env, printer->supplies_name[i]);
        (*env)->SetObjectArrayElement(env, names, i, name);
        (*env)->DeleteLocalRef(env, name);
        jlong level = printer->supplies_level[i];
        (*env)->SetLongArrayRegion(env, levels, i, 1, &level);
    }
    return last_result;
}

/* {main firmware version, its name, controller platform version, its name}. */
JNIEXPORT jobjectArray JNICALL
Java_jp_co_fenrovex_android_cnml_device_operation_CNMLUpdateOperation_nativeCnmlUpdateGetVersionInfo(JNIEnv *env, jclass cls,
        jobject handle, jboolean admin)
{
    const struct mpdev_printer *printer = request(env, handle);
    if (printer == NULL) {
        return NULL;
    }
    const char *entries[4] = {
        printer->main_version, printer->main_name, printer->controller_version, printer->controller_name
    };
    jclass string_class = (*env)->FindClass(env, "java/lang/String");
    jobjectArray result = (*env)->NewObjectArray(env, 4, string_class, NULL);
    for (int i = 0; result != NULL && i < 4; i++) {
        jstring entry = (*env)->NewStringUTF(env, entries[i]);
        (*env)->SetObjectArrayElement(env, result, i, entry);
        (*env)->DeleteLocalRef(env, entry);
    }
    if (result == NULL) {
        last_result = MPDEV_ERR_MEMORY;
    }
    return result;
}

JNIEXPORT jlong JNICALL
Java_jp_co_fenrovex_android_cnml_device_operation_CNMLUpdateOperation_nativeCnmlUpdateGetLocalizationCharacterSet(JNIEnv *env, jclass cls, jobject handle)
{
    const struct mpdev_printer *printer = request(env, handle);
    return printer != NULL ? printer->charset : 0;
}

JNIEXPORT jint JNICALL
Java_jp_co_fenrovex_android_cnml_device_operation_CNMLUpdateOperation_nativeCnmlUpdateGetPrintSupportTypeBits(JNIEnv *env, jclass cls, jobject handle)
{
    const struct mpdev_printer *printer = request(env, handle);
    return printer != NULL ? printer->print_support_bits : 0;
}
