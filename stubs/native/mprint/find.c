/*
 * Stand-in for the device discovery of libmprint that CNMLFindOperation, CNMLFindSendOperation and
 * CNMLFindReceiveOperation call (jp.co.fenrovex.android.cnml.device.operation): a find handle
 * per destination (limited / directed broadcast, IPv6 all-nodes, or one address); each discovery
 * request sent to a destination the printer of printer.c hears, with its community, queues one
 * reply, which the receive call returns as {Address, IPv4, ModelName, MAC, IPv6} within the
 * handle's timeout.
 */
#include "printer.h"

#include <arpa/inet.h>
#include <errno.h>
#include <ifaddrs.h>
#include <net/if.h>
#include <pthread.h>
#include <stdlib.h>
#include <string.h>
#include <sys/socket.h>
#include <time.h>

struct find_handle {
    pthread_mutex_t lock;
    pthread_cond_t cond;
    char *dest;         /* NULL: IPv4 limited broadcast */
    char *community;
    long family;        /* 0 unspecified, 1 IPv4, 2 IPv6 */
    long timeout_ms;
    int pending;        /* replies received and not yet read */
    int closed;
    int users;          /* receive calls inside */
};

static __thread jint last_result = MPDEV_OK;

/* Whether dest is the broadcast address of one of this machine's IPv4 interfaces. */
static int is_local_broadcast(const struct in_addr *dest)
{
    struct ifaddrs *list = NULL, *ifa;
    int found = 0;
    if (getifaddrs(&list) != 0) {
        return 0;
    }
    for (ifa = list; ifa != NULL && !found; ifa = ifa->ifa_next) {
        if (ifa->ifa_addr != NULL && ifa->ifa_addr->sa_family == AF_INET
                && (ifa->ifa_flags & IFF_BROADCAST) && ifa->ifa_broadaddr != NULL) {
            found = ((struct sockaddr_in *) ifa->ifa_broadaddr)->sin_addr.s_addr == dest->s_addr;
        }
    }
    freeifaddrs(list);
    return found;
}

/* The address family (4 or 6) of the reply the printer sends to a request to dest, 0 if it
 * does not hear the request. */
static int reply_family(const struct find_handle *h)
{
    if (h->dest == NULL) {
        return h->family == 2 ? 0 : 4;                  /* limited broadcast */
    }
    char buf[INET6_ADDRSTRLEN + 64];
    strncpy(buf, h->dest, sizeof(buf) - 1);
    buf[sizeof(buf) - 1] = '\0';
    char *percent = strchr(buf, '%');
    if (percent != NULL) {
        *percent = '\0';
    }
    struct in_addr v4;
    struct in6_addr v6;
    if (inet_pton(AF_INET, buf, &v4) == 1) {
        if (v4.s_addr == htonl(INADDR_BROADCAST) || is_local_broadcast(&v4)) {
            return 4;
        }
        return mpdev_printer_at(buf) != NULL ? 4 : 0;
    }
    if (inet_pton(AF_INET6, buf, &v6) == 1) {
        /* all-nodes multicast ff0X::1 */
        if (v6.s6_addr[0] == 0xff && v6.s6_addr[15] == 1) {
            int i;
            for (i = 2; i < 15 && v6.s6_addr[i] == 0; i++) {
            }
            if (i == 15) {
                return 6;
            }
        }
        return mpdev_printer_at(buf) != NULL ? 6 : 0;
    }
    /* a host name of this machine */
    if (mpdev_printer_at(buf) != NULL) {
        return h->family == 2 ? 6 : 4;
    }
    return 0;
}

static void release(struct find_handle *h)
{
    pthread_mutex_destroy(&h->lock);
    pthread_cond_destroy(&h->cond);
    free(h->dest);
    free(h->community);
    free(h);
}

JNIEXPORT jobject JNICALL
Java_jp_co_fenrovex_android_cnml_device_operation_CNMLFindOperation_nativeCnmlFindOpen(JNIEnv *env, jclass cls,
        jstring destAddress, jlong timeout, jstring community, jlong family, jlong version, jstring auth,
        jlong signature, jlong priv, jstring context, jlong encoding, jstring sym)
{
    if (family < 0 || family > 2 || timeout < 0) {
        last_result = MPDEV_ERR_PARAM;
        return NULL;
    }
    struct find_handle *h = calloc(1, sizeof(*h));
    if (h == NULL) {
        last_result = MPDEV_ERR_MEMORY;
        return NULL;
    }
    pthread_mutex_init(&h->lock, NULL);
    pthread_cond_init(&h->cond, NULL);
    h->dest = mpdev_cstr(env, destAddress);
    h->community = mpdev_cstr(env, community);
    h->family = family;
    h->timeout_ms = timeout;
    jobject handle = mpdev_box(env, h);
    if (handle == NULL) {
        release(h);
        last_result = MPDEV_ERR_MEMORY;
        return NULL;
    }
    last_result = MPDEV_OK;
    return handle;
}

JNIEXPORT jint JNICALL
Java_jp_co_fenrovex_android_cnml_device_operation_CNMLFindOperation_nativeCnmlFindGetLastResult(JNIEnv *env, jclass cls)
{
    return last_result;
}

JNIEXPORT void JNICALL
Java_jp_co_fenrovex_android_cnml_device_operation_CNMLFindOperation_nativeCnmlFindClose(JNIEnv *env, jclass cls, jobject handle)
{
    struct find_handle *h = mpdev_unbox(env, handle);
    if (h == NULL) {
        return;
    }
    pthread_mutex_lock(&h->lock);
    h->closed = 1;
    pthread_cond_broadcast(&h->cond);
    int users = h->users;
    pthread_mutex_unlock(&h->lock);
    if (users == 0) {
        release(h);
    }
}

/* Sends one discovery request; the printer answers it if it hears it and the community fits. */
JNIEXPORT jint JNICALL
Java_jp_co_fenrovex_android_cnml_device_operation_CNMLFindSendOperation_nativeCnmlFindSendDiscovery(JNIEnv *env, jclass cls, jobject handle)
{
    struct find_handle *h = mpdev_unbox(env, handle);
    if (h == NULL) {
        return MPDEV_ERR_PARAM;
    }
    pthread_mutex_lock(&h->lock);
    jint result = MPDEV_OK;
    if (h->closed) {
        result = MPDEV_ERR_PARAM;
    } else {
        const struct mpdev_printer *printer = mpdev_printer_here();
        if (reply_family(h) != 0 && h->community != NULL && strcmp(h->community, printer->community) == 0) {
            h->pending++;
            pthread_cond_broadcast(&h->cond);
        }
    }
    pthread_mutex_unlock(&h->lock);
    return result;
}

/* Waits up to the handle's timeout for a reply: 0 with out[] = {Address, IPv4, ModelName, MAC,
 * IPv6}, or MPDEV_ERR_TIMEOUT. */
JNIEXPORT jint JNICALL
Java_jp_co_fenrovex_android_cnml_device_operation_CNMLFindReceiveOperation_nativeCnmlFindReceiveDiscovery(JNIEnv *env, jclass cls,
        jobject handle, jobjectArray out)
{
    struct find_handle *h = mpdev_unbox(env, handle);
    if (h == NULL || out == NULL || (*env)->GetArrayLength(env, out) < 5) {
        return MPDEV_ERR_PARAM;
    }
    pthread_mutex_lock(&h->lock);
    h->users++;
    struct timespec until;
    clock_gettime(CLOCK_REALTIME, &until);
    until.tv_sec += h->timeout_ms / 1000;
    until.tv_nsec += (h->timeout_ms % 1000) * 1000000L;
    if (until.tv_nsec >= 1000000000L) {
        until.tv_sec++;
        until.tv_nsec -= 1000000000L;
    }
    int rc = 0;
    while (h->pending == 0 && !h->closed && rc != ETIMEDOUT) {
        rc = pthread_cond_timedwait(&h->cond, &h->lock, &until);
    }
    int family = 0;
    if (h->pending > 0 && !h->closed) {
        h->pending--;
        family = reply_family(h);
    }
    h->users--;
    int free_it = h->closed && h->users == 0;
    pthread_mutex_unlock(&h->lock);
    if (free_it) {
        release(h);
    }
    if (family == 0) {
        return MPDEV_ERR_TIMEOUT;
    }
    const struct mpdev_printer *printer = mpdev_printer_here();
    const char *address = family == 6 ? printer->ipv6 : printer->ipv4;
    const char *values[5] = {
        address,
        family == 4 ? printer->ipv4 : NULL,
        printer->model,
        printer->mac,
        family == 6 ? printer->ipv6 : NULL,
    };
    for (int i = 0; i < 5; i++) {
        jstring value = values[i] != NULL ? (*env)->NewStringUTF(env, values[i]) : NULL;
        (*env)->SetObjectArrayElement(env, out, i, value);
        if (value != NULL) {
            (*env)->DeleteLocalRef(env, value);
        }
    }
    return MPDEV_OK;
}
