/*
 * Stand-in for the printing part of libmprint that CNMLPrintOperation and CNMLPrinter call
 * (jp.co.fenrovex.android.cnml.print.device[.operation]):
 *   nativeCnmlPrintInit(..)   - opens a job on the printer of printer.c at the given address
 *   nativeCnmlPrintFile(path) - sends one spool (one sheet, or the whole PDF-direct job)
 *   nativeCnmlPrintTerm()     - closes the job
 *   nativeCnmlPrintCancel()   - cancels the running job (the next send answers 1)
 *   nativeCnopAvailablePrinterInfo(family) - whether printer information can be read for a family
 *
 * The printer keeps what it receives in a folder a caller can read: the system property
 * "mprint.printer.dir", by default <java.io.tmpdir>/mprint-printer. Each job gets a folder
 * job-NNNN (its path also written to the file "latest") holding job.txt (the job parameters and
 * the print settings), sheet-NNNN/ per send with the spool file and every file it names (the
 * spool index names the thumbnail and the per-tile spool files, which name their image bands),
 * and, once closed, result.txt ("completed" or "canceled" and the number of sheets).
 * Results: 0 OK, 1 canceled, 2 parameter error, 4 no printer answers, 5 the job cannot be stored.
 */
#include "printer.h"

#include <errno.h>
#include <pthread.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>
#include <sys/stat.h>
#include <sys/types.h>

#define PRINT_OK 0
#define PRINT_CANCELED 1
#define PRINT_ERR_PARAM 2
#define PRINT_ERR_NO_PRINTER 4
#define PRINT_ERR_STORE 5

#define PATH_LEN 4096
#define BASE_LEN 2048    /* the printer folder */
#define JOB_LEN 3072     /* a job folder in it */

/* from util.c */
void mprint_set_exec_mode(int mode);
/* from settings.c */
void mpset_write(JNIEnv *env, jobject handle, FILE *out);

static pthread_mutex_t job_lock = PTHREAD_MUTEX_INITIALIZER;
static int job_open = 0;
static int job_sheets = 0;
static char job_dir[JOB_LEN];
static volatile int cancel_requested = 0;

char *mpdev_system_property(JNIEnv *env, const char *name)
{
    jclass system = (*env)->FindClass(env, "java/lang/System");
    if (system == NULL) {
        return NULL;
    }
    jmethodID get = (*env)->GetStaticMethodID(env, system, "getProperty", "(Ljava/lang/String;)Ljava/lang/String;");
    jstring key = (*env)->NewStringUTF(env, name);
    jstring value = get != NULL && key != NULL ? (*env)->CallStaticObjectMethod(env, system, get, key) : NULL;
    char *result = mpdev_cstr(env, value);
    (*env)->DeleteLocalRef(env, key);
    (*env)->DeleteLocalRef(env, value);
    (*env)->DeleteLocalRef(env, system);
    return result;
}

static int make_dirs(const char *path)
{
    char buf[PATH_LEN];
    snprintf(buf, sizeof(buf), "%s", path);
    for (char *p = buf + 1; *p != '\0'; p++) {
        if (*p == '/') {
            *p = '\0';
            if (mkdir(buf, 0777) != 0 && errno != EEXIST) {
                return 0;
            }
            *p = '/';
        }
    }
    return mkdir(buf, 0777) == 0 || errno == EEXIST;
}

static void printer_dir(JNIEnv *env, char *out, size_t size)
{
    char *dir = mpdev_system_property(env, "mprint.printer.dir");
    if (dir != NULL && dir[0] != '\0') {
        snprintf(out, size, "%s", dir);
    } else {
        char *tmp = mpdev_system_property(env, "java.io.tmpdir");
        snprintf(out, size, "%s/mprint-printer", tmp != NULL ? tmp : "/tmp");
        free(tmp);
    }
    free(dir);
}

static void write_string(FILE *out, const char *key, JNIEnv *env, jstring value)
{
    char *s = mpdev_cstr(env, value);
    fprintf(out, "%s=%s\n", key, s != NULL ? s : "");
    free(s);
}

static int is_regular_file(const char *path)
{
    struct stat st;
    return stat(path, &st) == 0 && S_ISREG(st.st_mode);
}

static const char *base_name(const char *path)
{
    const char *slash = strrchr(path, '/');
    return slash != NULL ? slash + 1 : path;
}

/* Copies src into dir under its own name; 1 on success. */
static int copy_into(const char *src, const char *dir, char *dst, size_t dst_size)
{
    snprintf(dst, dst_size, "%s/%s", dir, base_name(src));
    FILE *in = fopen(src, "rb");
    if (in == NULL) {
        return 0;
    }
    FILE *out = fopen(dst, "wb");
    int ok = out != NULL;
    char buf[65536];
    size_t n;
    while (ok && (n = fread(buf, 1, sizeof(buf), in)) > 0) {
        ok = fwrite(buf, 1, n, out) == n;
    }
    ok = ok && !ferror(in);
    if (out != NULL && fclose(out) != 0) {
        ok = 0;
    }
    fclose(in);
    return ok;
}

/* A spool file is text: no NUL or other control bytes besides tab, CR and LF. */
static int is_text_file(const char *path)
{
    FILE *in = fopen(path, "rb");
    if (in == NULL) {
        return 0;
    }
    unsigned char buf[4096];
    size_t n = fread(buf, 1, sizeof(buf), in);
    fclose(in);
    for (size_t i = 0; i < n; i++) {
        if (buf[i] < 0x09 || (buf[i] > 0x0d && buf[i] < 0x20)) {
            return 0;
        }
    }
    return 1;
}

/* Copies every existing file that a line of the spool file names (the text after the last '|',
 * or the whole line), and, one level down, the files those spool files name. */
static int copy_referenced(const char *spool, const char *dir, int depth)
{
    FILE *in = fopen(spool, "r");
    if (in == NULL) {
        return 0;
    }
    int ok = 1;
    char line[PATH_LEN + 256];
    while (ok && fgets(line, sizeof(line), in) != NULL) {
        line[strcspn(line, "\r\n")] = '\0';
        char *bar = strrchr(line, '|');
        const char *path = bar != NULL ? bar + 1 : line;
        if (path[0] == '\0' || !is_regular_file(path)) {
            continue;
        }
        char copied[PATH_LEN];
        ok = copy_into(path, dir, copied, sizeof(copied));
        if (ok && depth > 0 && is_text_file(copied)) {
            ok = copy_referenced(copied, dir, depth - 1);
        }
    }
    fclose(in);
    return ok;
}

static void write_result(const char *state)
{
    char path[PATH_LEN];
    snprintf(path, sizeof(path), "%s/result.txt", job_dir);
    FILE *out = fopen(path, "w");
    if (out != NULL) {
        fprintf(out, "%s\nsheets=%d\n", state, job_sheets);
        fclose(out);
    }
}

JNIEXPORT jint JNICALL
Java_jp_co_fenrovex_android_cnml_print_device_operation_CNMLPrintOperation_nativeCnmlPrintInit(JNIEnv *env, jclass cls,
        jobject settings, jint pdlDebugMode, jstring address, jstring cupsQueue, jstring lprQueue,
        jstring familyName, jstring userName, jstring domainName, jstring modelName, jstring sessionUserName,
        jstring printSourceName, jstring password, jstring communityName, jint charSetId, jint pageRangeFrom,
        jint pageRangeTo, jint numberUp, jint printPortType, jint pageCount, jboolean stapleLocationChangeFor2up,
        jboolean isUseByteCount, jbyteArray clientJobID, jboolean marginMinimum, jint resolution600dpi,
        jboolean isUnusedPageRange, jlong reservedOption, jstring reservedPath, jlong reservedCount,
        jlong reservedLevel, jstring reservedName, jlong reservedFlag, jstring reservedFolder)
{
    if (settings == NULL || address == NULL || familyName == NULL || pageRangeFrom < 1
            || pageRangeTo < pageRangeFrom || numberUp < 1 || pageCount < 1) {
        return PRINT_ERR_PARAM;
    }
    char *addr = mpdev_cstr(env, address);
    char *community = mpdev_cstr(env, communityName);
    const struct mpdev_printer *printer = mpdev_printer_request(addr, community);
    free(addr);
    free(community);
    if (printer == NULL) {
        return PRINT_ERR_NO_PRINTER;
    }

    char base[BASE_LEN];
    printer_dir(env, base, sizeof(base));

    pthread_mutex_lock(&job_lock);
    int result = PRINT_OK;
    if (!make_dirs(base)) {
        result = PRINT_ERR_STORE;
    }
    /* the next free job number */
    for (int n = 1; result == PRINT_OK; n++) {
        snprintf(job_dir, sizeof(job_dir), "%s/job-%04d", base, n);
        if (mkdir(job_dir, 0777) == 0) {
            break;
        }
        if (errno != EEXIST) {
            result = PRINT_ERR_STORE;
        }
    }
    FILE *out = NULL;
    if (result == PRINT_OK) {
        char path[PATH_LEN];
        snprintf(path, sizeof(path), "%s/job.txt", job_dir);
        out = fopen(path, "w");
        if (out == NULL) {
            result = PRINT_ERR_STORE;
        }
    }
    if (out != NULL) {
        fprintf(out, "Printer=%s\n", printer->model);
        write_string(out, "Address", env, address);
        write_string(out, "CupsQueue", env, cupsQueue);
        write_string(out, "LprQueue", env, lprQueue);
        write_string(out, "UserName", env, userName);
        write_string(out, "DomainName", env, domainName);
        write_string(out, "ModelName", env, modelName);
        write_string(out, "SessionUserName", env, sessionUserName);
        write_string(out, "PrintSourceName", env, printSourceName);
        fprintf(out, "PdlDebugMode=%d\nCharSetId=%d\nPageRange=%d-%d\nNumberUp=%d\nPrintPort=%d\nPageCount=%d\n",
                pdlDebugMode, charSetId, pageRangeFrom, pageRangeTo, numberUp, printPortType, pageCount);
        fprintf(out, "StapleLocationChangeFor2up=%d\nUseByteCount=%d\nMarginMinimum=%d\nResolution600dpi=%d\n"
                "UnusedPageRange=%d\n", stapleLocationChangeFor2up, isUseByteCount, marginMinimum,
                resolution600dpi, isUnusedPageRange);
        fprintf(out, "JobId=");
        jsize len = clientJobID != NULL ? (*env)->GetArrayLength(env, clientJobID) : 0;
        jbyte *id = len > 0 ? (*env)->GetByteArrayElements(env, clientJobID, NULL) : NULL;
        for (jsize i = 0; id != NULL && i < len; i++) {
            fprintf(out, "%02x", (unsigned char) id[i]);
        }
        if (id != NULL) {
            (*env)->ReleaseByteArrayElements(env, clientJobID, id, JNI_ABORT);
        }
        fprintf(out, "\n");
        mpset_write(env, settings, out);
        if (fclose(out) != 0) {
            result = PRINT_ERR_STORE;
        }
    }
    if (result == PRINT_OK) {
        char latest[PATH_LEN];
        snprintf(latest, sizeof(latest), "%s/latest", base);
        FILE *l = fopen(latest, "w");
        if (l != NULL) {
            fprintf(l, "%s\n", job_dir);
            fclose(l);
        }
        job_open = 1;
        job_sheets = 0;
        cancel_requested = 0;
        mprint_set_exec_mode(1);
    }
    pthread_mutex_unlock(&job_lock);
    return result;
}

JNIEXPORT jint JNICALL
Java_jp_co_fenrovex_android_cnml_print_device_operation_CNMLPrintOperation_nativeCnmlPrintFile(JNIEnv *env, jclass cls,
        jstring path)
{
    char *spool = mpdev_cstr(env, path);
    if (spool == NULL) {
        return PRINT_ERR_PARAM;
    }
    int result = PRINT_OK;
    pthread_mutex_lock(&job_lock);
    if (!job_open || !is_regular_file(spool)) {
        result = PRINT_ERR_PARAM;
    } else if (cancel_requested) {
        result = PRINT_CANCELED;
    } else {
        char sheet_dir[PATH_LEN];
        char copied[PATH_LEN];
        snprintf(sheet_dir, sizeof(sheet_dir), "%s/sheet-%04d", job_dir, job_sheets + 1);
        if (!make_dirs(sheet_dir) || !copy_into(spool, sheet_dir, copied, sizeof(copied))
                || !copy_referenced(spool, sheet_dir, 1)) {
            result = PRINT_ERR_STORE;
        } else {
            job_sheets++;
        }
    }
    pthread_mutex_unlock(&job_lock);
    free(spool);
    return result;
}

JNIEXPORT jint JNICALL
Java_jp_co_fenrovex_android_cnml_print_device_operation_CNMLPrintOperation_nativeCnmlPrintTerm(JNIEnv *env, jclass cls)
{
    pthread_mutex_lock(&job_lock);
    int result = PRINT_ERR_PARAM;
    if (job_open) {
        write_result(cancel_requested ? "canceled" : "completed");
        job_open = 0;
        result = PRINT_OK;
    }
    mprint_set_exec_mode(0);
    pthread_mutex_unlock(&job_lock);
    return result;
}

JNIEXPORT void JNICALL
Java_jp_co_fenrovex_android_cnml_print_device_CNMLPrinter_nativeCnmlPrintCancel(JNIEnv *env, jclass cls)
{
    cancel_requested = 1;
}

JNIEXPORT jboolean JNICALL
Java_jp_co_fenrovex_android_cnml_print_device_CNMLPrinter_nativeCnopAvailablePrinterInfo(JNIEnv *env, jclass cls,
        jstring familyName)
{
    return familyName != NULL && (*env)->GetStringUTFLength(env, familyName) > 0 ? JNI_TRUE : JNI_FALSE;
}
