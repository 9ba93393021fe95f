/*
 * Stand-in for the network helpers of libmprint that CNMLNetwork calls
 * (jp.co.fenrovex.android.cnml.common.CNMLNetwork): address tests, this machine's directed
 * broadcast address, reverse DNS, the IPv6 multicast addresses and the device wake-up, which
 * the printer of printer.c answers.
 */
#include "printer.h"

#include <arpa/inet.h>
#include <ifaddrs.h>
#include <net/if.h>
#include <netdb.h>
#include <stdlib.h>
#include <string.h>
#include <sys/socket.h>

/* IPv6 link-local all-nodes multicast, the group devices listen to for discovery. */
#define ALL_NODES_ADDRESS "ff02::1"

static jboolean with_address(JNIEnv *env, jstring address, int (*test)(const char *))
{
    char *text = mpdev_cstr(env, address);
    jboolean result = (text != NULL && test(text)) ? JNI_TRUE : JNI_FALSE;
    free(text);
    return result;
}

/* Binary form of an IP literal without its "%scope"; returns 4, 6 or 0. */
static int parse_address(const char *text, unsigned char *bin)
{
    char buf[INET6_ADDRSTRLEN + 64];
    strncpy(buf, text, sizeof(buf) - 1);
    buf[sizeof(buf) - 1] = '\0';
    char *percent = strchr(buf, '%');
    if (percent != NULL) {
        *percent = '\0';
    }
    if (inet_pton(AF_INET, buf, bin) == 1) {
        return 4;
    }
    if (inet_pton(AF_INET6, buf, bin) == 1) {
        return 6;
    }
    return 0;
}

static int is_dns_name(const char *text)
{
    return text[0] != '\0' && mpdev_address_family(text) == 0;
}

static int is_ipv6(const char *text)
{
    return mpdev_address_family(text) == 6;
}

static int is_link_local(const char *text)
{
    unsigned char bin[16];
    switch (parse_address(text, bin)) {
    case 4:
        return bin[0] == 169 && bin[1] == 254;          /* 169.254.0.0/16 */
    case 6:
        return bin[0] == 0xfe && (bin[1] & 0xc0) == 0x80; /* fe80::/10 */
    default:
        return 0;
    }
}

static int is_broadcast(const char *text)
{
    unsigned char bin[16];
    switch (parse_address(text, bin)) {
    case 4:
        return bin[0] == 255 && bin[1] == 255 && bin[2] == 255 && bin[3] == 255;
    case 6:
        return bin[0] == 0xff;                           /* multicast */
    default:
        return 0;
    }
}

JNIEXPORT jboolean JNICALL
Java_jp_co_fenrovex_android_cnml_common_CNMLNetwork_nativeCnmlNetworkIsDNSName(JNIEnv *env, jclass cls, jstring name)
{
    return with_address(env, name, is_dns_name);
}

JNIEXPORT jboolean JNICALL
Java_jp_co_fenrovex_android_cnml_common_CNMLNetwork_nativeCnmlNetworkIsIPv6Address(JNIEnv *env, jclass cls, jstring address)
{
    return with_address(env, address, is_ipv6);
}

JNIEXPORT jboolean JNICALL
Java_jp_co_fenrovex_android_cnml_common_CNMLNetwork_nativeCnmlNetworkIsLinkLocalAddress(JNIEnv *env, jclass cls, jstring address)
{
    return with_address(env, address, is_link_local);
}

JNIEXPORT jboolean JNICALL
Java_jp_co_fenrovex_android_cnml_common_CNMLNetwork_nativeCnmlNetworkisBroadcastAddress(JNIEnv *env, jclass cls, jstring address)
{
    return with_address(env, address, is_broadcast);
}

JNIEXPORT jstring JNICALL
Java_jp_co_fenrovex_android_cnml_common_CNMLNetwork_nativeCnmlNetworkGetAllNodeAddress(JNIEnv *env, jclass cls)
{
    return (*env)->NewStringUTF(env, ALL_NODES_ADDRESS);
}

JNIEXPORT jstring JNICALL
Java_jp_co_fenrovex_android_cnml_common_CNMLNetwork_nativeCnmlNetworkGetWakeUpIPv6Address(JNIEnv *env, jclass cls)
{
    return (*env)->NewStringUTF(env, ALL_NODES_ADDRESS);
}

/*
 * Directed broadcast address of this machine's first broadcast-capable IPv4 interface that is up
 * and not loopback; with an argument, of the interface of that name or with that address.
 * "0.0.0.0" when there is none.
 */
JNIEXPORT jstring JNICALL
Java_jp_co_fenrovex_android_cnml_common_CNMLNetwork_nativeCnmlNetworkGetDirectedAddress(JNIEnv *env, jclass cls, jstring source)
{
    char result[INET_ADDRSTRLEN] = "0.0.0.0";
    char *wanted = mpdev_cstr(env, source);
    struct ifaddrs *list = NULL, *ifa;
    if (getifaddrs(&list) == 0) {
        for (ifa = list; ifa != NULL; ifa = ifa->ifa_next) {
            if (ifa->ifa_addr == NULL || ifa->ifa_addr->sa_family != AF_INET
                    || !(ifa->ifa_flags & IFF_UP) || !(ifa->ifa_flags & IFF_BROADCAST)
                    || ifa->ifa_broadaddr == NULL) {
                continue;
            }
            if (wanted != NULL) {
                char own[INET_ADDRSTRLEN];
                inet_ntop(AF_INET, &((struct sockaddr_in *) ifa->ifa_addr)->sin_addr, own, sizeof(own));
                if (strcmp(wanted, ifa->ifa_name) != 0 && strcmp(wanted, own) != 0) {
                    continue;
                }
            } else if (ifa->ifa_flags & IFF_LOOPBACK) {
                continue;
            }
            inet_ntop(AF_INET, &((struct sockaddr_in *) ifa->ifa_broadaddr)->sin_addr, result, sizeof(result));
            break;
        }
        freeifaddrs(list);
    }
    free(wanted);
    return (*env)->NewStringUTF(env, result);
}

/* The name the resolver gives for the address, or null. */
JNIEXPORT jstring JNICALL
Java_jp_co_fenrovex_android_cnml_common_CNMLNetwork_nativeCnmlNetworkGetDNSReverseName(JNIEnv *env, jclass cls, jstring address)
{
    char *text = mpdev_cstr(env, address);
    jstring result = NULL;
    if (text != NULL) {
        struct addrinfo hints, *ai = NULL;
        memset(&hints, 0, sizeof(hints));
        hints.ai_family = AF_UNSPEC;
        hints.ai_flags = AI_NUMERICHOST;
        if (getaddrinfo(text, NULL, &hints, &ai) == 0) {
            char host[NI_MAXHOST];
            if (getnameinfo(ai->ai_addr, ai->ai_addrlen, host, sizeof(host), NULL, 0, NI_NAMEREQD) == 0) {
                result = (*env)->NewStringUTF(env, host);
            }
            freeaddrinfo(ai);
        }
    }
    free(text);
    return result;
}

/* Whether a DNS server is known: at least one of the (up to two) server addresses is usable. */
JNIEXPORT jboolean JNICALL
Java_jp_co_fenrovex_android_cnml_common_CNMLNetwork_nativeCnmlNetworkIsExistDNS(JNIEnv *env, jclass cls, jobjectArray servers)
{
    jboolean exists = JNI_FALSE;
    jsize count = servers != NULL ? (*env)->GetArrayLength(env, servers) : 0;
    for (jsize i = 0; i < count && !exists; i++) {
        jstring server = (jstring) (*env)->GetObjectArrayElement(env, servers, i);
        char *text = mpdev_cstr(env, server);
        if (text != NULL && mpdev_address_family(text) != 0) {
            exists = JNI_TRUE;
        }
        free(text);
        if (server != NULL) {
            (*env)->DeleteLocalRef(env, server);
        }
    }
    return exists;
}

/*
 * Wake-up: with an address, 0 when the device there is awake and answers, 1 otherwise; without
 * one (a broadcast / multicast wake-up), 0.
 */
JNIEXPORT jlong JNICALL
Java_jp_co_fenrovex_android_cnml_common_CNMLNetwork_nativeCnmlNetworkDeviceWakeUp(JNIEnv *env, jclass cls, jstring address, jlong version)
{
    char *text = mpdev_cstr(env, address);
    jlong result = MPDEV_OK;
    if (text != NULL && !is_broadcast(text) && mpdev_printer_at(text) == NULL) {
        result = MPDEV_ERR_TIMEOUT;
    }
    free(text);
    return result;
}
