/*
 * Stand-in for the printer queries of libmprint made before and around printing
 * (jp.co.fenrovex.android.cnml.print.device.operation), answered by the printer of printer.c:
 *   CNMLPrintUpdateDeviceOptionOperation: nativeCnopGetPrinterInfo (0 when the printer answers),
 *       nativeCnopGetUserAuthenticationSupportType (2 user authentication when the printer has
 *       user accounts, 0 none; -1 when no printer answers)
 *   CNMLPrintCheckUserAuthenticationInfoOperation: nativeCnopCNMLCPrintCheckUserAuthenticationInfo
 *       (true when the user name and password are those of one of its accounts)
 *   CNMLObservePrintableStatusOperation: nativeCnmlObservePrintableStatusOpen / GetPrintableStatus /
 *       GetMacAddress / GetLastResult / Close (an SNMP session reading the printable status and MAC)
 *
 * The printer's user accounts are set by the system property "mprint.printer.accounts":
 * "name:password" pairs separated by commas (none when unset).
 */
#include "printer.h"

#include <stdlib.h>
#include <string.h>

static __thread jint observe_last_result = MPDEV_OK;

/* Whether "user:password" is one of the accounts. */
static int has_account(const char *list, const char *user, const char *password)
{
    size_t user_len = strlen(user);
    size_t password_len = strlen(password);
    const char *p = list;
    while (p != NULL && *p != '\0') {
        const char *end = strchr(p, ',');
        size_t len = end != NULL ? (size_t) (end - p) : strlen(p);
        if (len == user_len + 1 + password_len && strncmp(p, user, user_len) == 0
                && p[user_len] == ':' && strncmp(p + user_len + 1, password, password_len) == 0) {
            return 1;
        }
        p = end != NULL ? end + 1 : NULL;
    }
    return 0;
}

JNIEXPORT jint JNICALL
Java_jp_co_fenrovex_android_cnml_print_device_operation_CNMLPrintUpdateDeviceOptionOperation_nativeCnopGetPrinterInfo(
        JNIEnv *env, jclass cls, jstring address, jstring cupsQueueName, jstring familyName, jint langCode)
{
    if (address == NULL || cupsQueueName == NULL || familyName == NULL) {
        return MPDEV_ERR_PARAM;
    }
    char *addr = mpdev_cstr(env, address);
    const struct mpdev_printer *printer = mpdev_printer_at(addr);
    free(addr);
    return printer != NULL ? MPDEV_OK : MPDEV_ERR_TIMEOUT;
}

JNIEXPORT jint JNICALL
Java_jp_co_fenrovex_android_cnml_print_device_operation_CNMLPrintUpdateDeviceOptionOperation_nativeCnopGetUserAuthenticationSupportType(
        JNIEnv *env, jclass cls, jstring address, jlong timeout, jlong addressFamily, jstring familyName)
{
    char *addr = mpdev_cstr(env, address);
    const struct mpdev_printer *printer = addr != NULL ? mpdev_printer_at(addr) : NULL;
    free(addr);
    if (printer == NULL) {
        return -1;
    }
    char *list = mpdev_system_property(env, "mprint.printer.accounts");
    int type = list != NULL && list[0] != '\0' ? 2 : 0;
    free(list);
    return type;
}

JNIEXPORT jboolean JNICALL
Java_jp_co_fenrovex_android_cnml_print_device_operation_CNMLPrintCheckUserAuthenticationInfoOperation_nativeCnopCNMLCPrintCheckUserAuthenticationInfo(
        JNIEnv *env, jclass cls, jstring address, jstring cupsQueueName, jstring familyName, jstring userName,
        jstring password, jint languageCode)
{
    char *addr = mpdev_cstr(env, address);
    char *user = mpdev_cstr(env, userName);
    char *pass = mpdev_cstr(env, password);
    char *list = mpdev_system_property(env, "mprint.printer.accounts");
    int ok = addr != NULL && user != NULL && pass != NULL && list != NULL
            && mpdev_printer_at(addr) != NULL && has_account(list, user, pass);
    free(addr);
    free(user);
    free(pass);
    free(list);
    return ok ? JNI_TRUE : JNI_FALSE;
}

JNIEXPORT jobject JNICALL
Java_jp_co_fenrovex_android_cnml_print_device_operation_CNMLObservePrintableStatusOperation_nativeCnmlObservePrintableStatusOpen(
        JNIEnv *env, jclass cls, jstring address, jlong snmpTimeout, jstring community, jlong family,
        jlong model, jstring userName, jlong privProto, jlong authProto, jstring authPass, jlong interval,
        jstring oidList)
{
    return mpdev_session_open(env, address, community, family, &observe_last_result);
}

JNIEXPORT jlong JNICALL
Java_jp_co_fenrovex_android_cnml_print_device_operation_CNMLObservePrintableStatusOperation_nativeCnmlObservePrintableStatusGetPrintableStatus(
        JNIEnv *env, jclass cls, jobject handle)
{
    const struct mpdev_printer *printer = mpdev_session_request(mpdev_session_get(env, handle));
    if (printer == NULL) {
        observe_last_result = MPDEV_ERR_TIMEOUT;
        return 9;
    }
    observe_last_result = MPDEV_OK;
    return printer->printable_status;
}

JNIEXPORT jstring JNICALL
Java_jp_co_fenrovex_android_cnml_print_device_operation_CNMLObservePrintableStatusOperation_nativeCnmlObservePrintableStatusGetMacAddress(
        JNIEnv *env, jclass cls, jobject handle)
{
    const struct mpdev_printer *printer = mpdev_session_request(mpdev_session_get(env, handle));
    if (printer == NULL) {
        observe_last_result = MPDEV_ERR_TIMEOUT;
        return NULL;
    }
    observe_last_result = MPDEV_OK;
    return (*env)->NewStringUTF(env, printer->mac);
}

JNIEXPORT jint JNICALL
Java_jp_co_fenrovex_android_cnml_print_device_operation_CNMLObservePrintableStatusOperation_nativeCnmlObservePrintableStatusGetLastResult(
        JNIEnv *env, jclass cls)
{
    return observe_last_result;
}

JNIEXPORT void JNICALL
Java_jp_co_fenrovex_android_cnml_print_device_operation_CNMLObservePrintableStatusOperation_nativeCnmlObservePrintableStatusClose(
        JNIEnv *env, jclass cls, jobject handle)
{
    mpdev_session_close(env, handle);
}
