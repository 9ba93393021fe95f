/*
 * Stand-in for the network printer that libmprint finds, updates, observes and tracks: one printer
 * on this machine (127.0.0.1 / ::1), held in the one table below. The other device files
 * (network.c, find.c, observe.c, tracking.c, update.c) answer from it through printer.h.
 */
#include "printer.h"

#include <arpa/inet.h>
#include <netdb.h>
#include <stdint.h>
#include <stdlib.h>
#include <string.h>
#include <sys/socket.h>

static const struct mpdev_printer the_printer = {
    .ipv4 = "127.0.0.1",
    .ipv6 = "::1",
    .mac = "00:00:5E:00:53:01",
    .community = "public",
    .model = "Loopback Printer LP100",
    .device_name = "Loopback Printer",
    .charset = 106,                     /* UTF-8 */
    .print_support_bits = 0x01 | 0x04 | 0x08,
    .device_type = 0,
    .function_type = 1,
    .feed_direction = 0,
    .is_color = 1,
    .is_efi = 0,
    .platform_id = 100,
    .platform_id_version = 0x0303,
    .webdav_scan_support = 1,
    .document_feeder_support = 1,
    .engine = 0,
    .printable_status = 0,
    .supplies_name = { "Black Toner", "Cyan Toner", "Magenta Toner", "Yellow Toner" },
    .supplies_level = { 80, 60, 40, 20 },
    .main_version = "102",
    .main_name = "Main Firmware",
    .controller_version = "300",
    .controller_name = "Controller Platform",
};

const struct mpdev_printer *mpdev_printer_here(void)
{
    return &the_printer;
}

/* Status bits change while the printer works (idle: 0). */
static long status_bits = 0;

long mpdev_printer_status_bits(void)
{
    return __atomic_load_n(&status_bits, __ATOMIC_SEQ_CST);
}

void mpdev_printer_set_status_bits(long bits)
{
    __atomic_store_n(&status_bits, bits, __ATOMIC_SEQ_CST);
}

/* Copies address without its "%scope" part into buf. */
static void strip_scope(const char *address, char *buf, size_t size)
{
    strncpy(buf, address, size - 1);
    buf[size - 1] = '\0';
    char *percent = strchr(buf, '%');
    if (percent != NULL) {
        *percent = '\0';
    }
}

int mpdev_address_family(const char *address)
{
    unsigned char bin[sizeof(struct in6_addr)];
    char buf[INET6_ADDRSTRLEN + 64];
    if (address == NULL || address[0] == '\0') {
        return 0;
    }
    strip_scope(address, buf, sizeof(buf));
    if (inet_pton(AF_INET, buf, bin) == 1) {
        return 4;
    }
    if (inet_pton(AF_INET6, buf, bin) == 1) {
        return 6;
    }
    return 0;
}

/* Whether the binary address is one of the printer's. */
static int is_printer_address(int af, const void *bin)
{
    unsigned char mine[sizeof(struct in6_addr)];
    if (af == AF_INET) {
        return inet_pton(AF_INET, the_printer.ipv4, mine) == 1
               && memcmp(mine, bin, sizeof(struct in_addr)) == 0;
    }
    return inet_pton(AF_INET6, the_printer.ipv6, mine) == 1
           && memcmp(mine, bin, sizeof(struct in6_addr)) == 0;
}

const struct mpdev_printer *mpdev_printer_at(const char *address)
{
    unsigned char bin[sizeof(struct in6_addr)];
    char buf[1024];
    if (address == NULL || address[0] == '\0') {
        return NULL;
    }
    strip_scope(address, buf, sizeof(buf));
    if (inet_pton(AF_INET, buf, bin) == 1) {
        return is_printer_address(AF_INET, bin) ? &the_printer : NULL;
    }
    if (inet_pton(AF_INET6, buf, bin) == 1) {
        return is_printer_address(AF_INET6, bin) ? &the_printer : NULL;
    }
    /* a host name: the printer answers when the name resolves to one of its addresses */
    struct addrinfo hints, *list = NULL, *ai;
    memset(&hints, 0, sizeof(hints));
    hints.ai_family = AF_UNSPEC;
    hints.ai_socktype = SOCK_DGRAM;
    if (getaddrinfo(buf, NULL, &hints, &list) != 0) {
        return NULL;
    }
    const struct mpdev_printer *found = NULL;
    for (ai = list; ai != NULL && found == NULL; ai = ai->ai_next) {
        if (ai->ai_family == AF_INET
                && is_printer_address(AF_INET, &((struct sockaddr_in *) ai->ai_addr)->sin_addr)) {
            found = &the_printer;
        } else if (ai->ai_family == AF_INET6
                && is_printer_address(AF_INET6, &((struct sockaddr_in6 *) ai->ai_addr)->sin6_addr)) {
            found = &the_printer;
        }
    }
    freeaddrinfo(list);
    return found;
}

const struct mpdev_printer *mpdev_printer_request(const char *address, const char *community)
{
    const struct mpdev_printer *printer = mpdev_printer_at(address);
    if (printer == NULL || community == NULL || strcmp(community, printer->community) != 0) {
        return NULL;
    }
    return printer;
}

jobject mpdev_session_open(JNIEnv *env, jstring address, jstring community, jlong family, jint *result)
{
    if (address == NULL || family < 0 || family > 2) {
        *result = MPDEV_ERR_PARAM;
        return NULL;
    }
    struct mpdev_session *session = calloc(1, sizeof(*session));
    if (session == NULL) {
        *result = MPDEV_ERR_MEMORY;
        return NULL;
    }
    session->address = mpdev_cstr(env, address);
    session->community = mpdev_cstr(env, community);
    session->family = family;
    jobject handle = session->address != NULL ? mpdev_box(env, session) : NULL;
    if (handle == NULL) {
        free(session->address);
        free(session->community);
        free(session);
        *result = MPDEV_ERR_MEMORY;
        return NULL;
    }
    *result = MPDEV_OK;
    return handle;
}

struct mpdev_session *mpdev_session_get(JNIEnv *env, jobject handle)
{
    return mpdev_unbox(env, handle);
}

void mpdev_session_close(JNIEnv *env, jobject handle)
{
    struct mpdev_session *session = mpdev_unbox(env, handle);
    if (session != NULL) {
        free(session->address);
        free(session->community);
        free(session);
    }
}

const struct mpdev_printer *mpdev_session_request(const struct mpdev_session *session)
{
    return session != NULL ? mpdev_printer_request(session->address, session->community) : NULL;
}

jobject mpdev_box(JNIEnv *env, void *ptr)
{
    jclass cls = (*env)->FindClass(env, "java/lang/Long");
    if (cls == NULL) {
        return NULL;
    }
    jmethodID init = (*env)->GetMethodID(env, cls, "<init>", "(J)V");
    jobject handle = init != NULL ? (*env)->NewObject(env, cls, init, (jlong) (intptr_t) ptr) : NULL;
    (*env)->DeleteLocalRef(env, cls);
    return handle;
}

void *mpdev_unbox(JNIEnv *env, jobject handle)
{
    if (handle == NULL) {
        return NULL;
    }
    jclass cls = (*env)->FindClass(env, "java/lang/Long");
    if (cls == NULL) {
        return NULL;
    }
    void *ptr = NULL;
    if ((*env)->IsInstanceOf(env, handle, cls)) {
        jmethodID value = (*env)->GetMethodID(env, cls, "longValue", "()J");
        if (value != NULL) {
            ptr = (void *) (intptr_t) (*env)->CallLongMethod(env, handle, value);
        }
    }
    (*env)->DeleteLocalRef(env, cls);
    return ptr;
}

char *mpdev_cstr(JNIEnv *env, jstring s)
{
    if (s == NULL) {
        return NULL;
    }
    const char *chars = (*env)->GetStringUTFChars(env, s, NULL);
    if (chars == NULL) {
        return NULL;
    }
    char *copy = strdup(chars);
    (*env)->ReleaseStringUTFChars(env, s, chars);
    return copy;
}
