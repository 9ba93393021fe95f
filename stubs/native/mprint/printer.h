/*
 * Stand-in for the network device that libmprint talks to: the one printer that answers on this
 * machine (127.0.0.1 and ::1). printer.c holds its state; network.c, find.c, observe.c,
 * tracking.c and update.c answer from it. Other files of this library may use it too.
 */
#ifndef MPRINT_PRINTER_H
#define MPRINT_PRINTER_H

#include <jni.h>

/* Result codes of the GetLastResult calls. */
#define MPDEV_OK          0
#define MPDEV_ERR_TIMEOUT 1   /* nobody answered (no printer there, or wrong community) */
#define MPDEV_ERR_PARAM   2   /* unusable argument */
#define MPDEV_ERR_MEMORY  3

#define MPDEV_SUPPLIES 4      /* black, cyan, magenta, yellow */

struct mpdev_printer {
    const char *ipv4;                   /* its IPv4 address */
    const char *ipv6;                   /* its IPv6 address */
    const char *mac;                    /* its MAC address, the one format used everywhere */
    const char *community;              /* the SNMP read community it answers */
    const char *model;                  /* ModelName */
    const char *device_name;            /* name set on the device, UTF-8 */
    long charset;                       /* MIBenum of its localization character set */
    int print_support_bits;             /* 0x01 BDL, 0x02 BDL image, 0x04 BDL JPEG, 0x08 PDF direct */
    int device_type;
    int function_type;
    int feed_direction;
    int is_color;
    int is_efi;
    int platform_id;
    int platform_id_version;
    int webdav_scan_support;
    int document_feeder_support;
    int engine;
    int printable_status;               /* 0 printable, 9 unknown/error */
    const char *supplies_name[MPDEV_SUPPLIES];
    long supplies_level[MPDEV_SUPPLIES];  /* -1: no such supply */
    const char *main_version;           /* firmware: version, name, controller version, name */
    const char *main_name;
    const char *controller_version;
    const char *controller_name;
};

/* The printer on this machine. */
const struct mpdev_printer *mpdev_printer_here(void);

/* The printer's status bits (printer 0xe400, fax 0xc00000, scanner above 0x1fffffff). */
long mpdev_printer_status_bits(void);
void mpdev_printer_set_status_bits(long bits);

/* The printer when it answers at address (IP literal, "%scope" allowed, or a name resolving to
 * this machine); NULL otherwise. */
const struct mpdev_printer *mpdev_printer_at(const char *address);

/* The printer when an SNMP request to address with this community is answered; NULL when it
 * times out. */
const struct mpdev_printer *mpdev_printer_request(const char *address, const char *community);

/* 4 for an IPv4 literal, 6 for an IPv6 literal (an optional "%scope" is ignored), 0 otherwise. */
int mpdev_address_family(const char *address);

/* An SNMP session to one address (observe, update). */
struct mpdev_session {
    char *address;
    char *community;
    long family;        /* 0 unspecified, 1 IPv4, 2 IPv6 */
};

/* Opens a session handle; NULL with *result set when the address is missing or the family
 * unknown. */
jobject mpdev_session_open(JNIEnv *env, jstring address, jstring community, jlong family, jint *result);
struct mpdev_session *mpdev_session_get(JNIEnv *env, jobject handle);
void mpdev_session_close(JNIEnv *env, jobject handle);

/* The printer answering a request on this session; NULL when it times out. */
const struct mpdev_printer *mpdev_session_request(const struct mpdev_session *session);

/* Handles handed to Java: a java.lang.Long holding the pointer. */
jobject mpdev_box(JNIEnv *env, void *ptr);
void *mpdev_unbox(JNIEnv *env, jobject handle);

/* Copies a Java string into a new C string (NULL for NULL); free() it. */
char *mpdev_cstr(JNIEnv *env, jstring s);

/* The Java system property of that name as a new C string (NULL when unset); free() it (print.c). */
char *mpdev_system_property(JNIEnv *env, const char *name);

#endif
