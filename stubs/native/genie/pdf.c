/*
 * Stand-in for the PDF document part of libgenie that PDFDocument calls
 * (jp.co.fenrovex.android.genie.pdf.PDFDocument):
 *   jniHasPasswordSecurity(path)       - true when a password is needed to open or to print; calls
 *                                        back setPdfInfoByNative(pages, printable flag, AES-256,
 *                                        user password needed) first
 *   jniIsCorrectPassword(path, pw)     - the user or owner password opens the file (or it is not
 *                                        encrypted); on success calls back setPdfInfoByNative
 *   jniCalcAllPageSize(path, pw)       - calls back setMediaInchBoxArrayNative(MediaInchBox[]) with
 *                                        the MediaBox of every page in inches
 *
 * The file is read by qpdf (its C API): the password check, the print permissions, the page tree
 * and each page's inherited /MediaBox.
 */
#include "genie.h"

#include <math.h>
#include <qpdf/qpdf-c.h>
#include <stdlib.h>
#include <string.h>

/* Reads path with password; the qpdf error code of the read (qpdf_e_success when it opened). */
static int open_pdf(qpdf_data *q, const char *path, const char *password)
{
    *q = qpdf_init();
    qpdf_silence_errors(*q);
    qpdf_set_suppress_warnings(*q, QPDF_TRUE);
    return qpdf_read(*q, path, password) & QPDF_ERRORS ? qpdf_get_error_code(*q, qpdf_get_error(*q)) : qpdf_e_success;
}

int genie_pdf_read(const char *path, const char *password, int want_pages, struct genie_pdf_info *info)
{
    memset(info, 0, sizeof(*info));
    if (path == NULL) {
        return GENIE_PDF_NOT_FOUND;
    }
    qpdf_data q;
    int code = open_pdf(&q, path, "");
    info->need_user_password = code == qpdf_e_password;
    if (password != NULL && password[0] != '\0') {
        qpdf_cleanup(&q);
        code = open_pdf(&q, path, password);
    }
    if (code != qpdf_e_success && code != qpdf_e_password) {
        qpdf_cleanup(&q);
        return code == qpdf_e_system ? GENIE_PDF_NOT_FOUND : GENIE_PDF_NOT_PDF;
    }
    info->opened = code == qpdf_e_success;
    info->encrypted = qpdf_is_encrypted(q);
    if (info->encrypted) {
        qpdf_oh encrypt = qpdf_oh_get_key(q, qpdf_get_trailer(q), "/Encrypt");
        info->aes256 = qpdf_oh_get_int_value_as_int(q, qpdf_oh_get_key(q, encrypt, "/V")) >= 5;
        info->printable_flag = !qpdf_allow_print_low_res(q) ? 2 : !qpdf_allow_print_high_res(q) ? 1 : 0;
    }
    if (info->opened) {
        info->num_pages = qpdf_get_num_pages(q);
        if (info->num_pages < 0) {
            info->num_pages = 0;
        }
    }
    if (want_pages && info->num_pages > 0 && !(qpdf_push_inherited_attributes_to_page(q) & QPDF_ERRORS)
            && (info->pages = malloc(sizeof(*info->pages) * (size_t) info->num_pages)) != NULL) {
        for (; info->npages < info->num_pages; info->npages++) {
            /* a MediaBox neither the page nor the tree has: Letter */
            double box[4] = { 0, 0, 612, 792 };
            qpdf_oh mb = qpdf_oh_get_key(q, qpdf_get_page_n(q, (size_t) info->npages), "/MediaBox");
            for (int i = 0; i < 4 && qpdf_oh_is_array(q, mb); i++) {
                box[i] = qpdf_oh_get_numeric_value(q, qpdf_oh_get_array_item(q, mb, i));
            }
            info->pages[info->npages].width_inch = fabs(box[2] - box[0]) / 72.0;
            info->pages[info->npages].height_inch = fabs(box[3] - box[1]) / 72.0;
        }
    }
    qpdf_cleanup(&q);
    return GENIE_PDF_OK;
}

void genie_pdf_free(struct genie_pdf_info *info)
{
    free(info->pages);
    info->pages = NULL;
    info->npages = 0;
}

/* ---------------------------------------------------------------------------------------------
 * PDFDocument
 * ------------------------------------------------------------------------------------------- */

static char *java_string(JNIEnv *env, jstring s)
{
    if (s == NULL) {
        return NULL;
    }
    const char *chars = (*env)->GetStringUTFChars(env, s, NULL);
    char *copy = chars != NULL ? strdup(chars) : NULL;
    if (chars != NULL) {
        (*env)->ReleaseStringUTFChars(env, s, chars);
    }
    return copy;
}

static void set_pdf_info(JNIEnv *env, jobject document, const struct genie_pdf_info *info)
{
    jclass cls = (*env)->GetObjectClass(env, document);
    jmethodID set = (*env)->GetMethodID(env, cls, "setPdfInfoByNative", "(IIZZ)V");
    if (set != NULL) {
        (*env)->CallVoidMethod(env, document, set, info->num_pages, info->printable_flag,
                               (jboolean) info->aes256, (jboolean) info->need_user_password);
    }
    (*env)->DeleteLocalRef(env, cls);
}

JNIEXPORT jboolean JNICALL
Java_jp_co_fenrovex_android_genie_pdf_PDFDocument_jniHasPasswordSecurity(JNIEnv *env, jobject thiz, jstring path)
{
    char *file = java_string(env, path);
    struct genie_pdf_info info;
    int result = genie_pdf_read(file, NULL, 0, &info);
    free(file);
    if (result != GENIE_PDF_OK) {
        return JNI_FALSE;
    }
    set_pdf_info(env, thiz, &info);
    genie_pdf_free(&info);
    if ((*env)->ExceptionCheck(env)) {
        return JNI_FALSE;
    }
    return info.encrypted && (info.need_user_password || info.printable_flag == 2) ? JNI_TRUE : JNI_FALSE;
}

JNIEXPORT jboolean JNICALL
Java_jp_co_fenrovex_android_genie_pdf_PDFDocument_jniIsCorrectPassword(JNIEnv *env, jobject thiz, jstring path,
        jstring password)
{
    char *file = java_string(env, path);
    char *pw = java_string(env, password);
    struct genie_pdf_info info;
    int result = genie_pdf_read(file, pw != NULL ? pw : "", 0, &info);
    free(file);
    free(pw);
    if (result != GENIE_PDF_OK || !info.opened) {
        return JNI_FALSE;
    }
    set_pdf_info(env, thiz, &info);
    genie_pdf_free(&info);
    return (*env)->ExceptionCheck(env) ? JNI_FALSE : JNI_TRUE;
}

JNIEXPORT jboolean JNICALL
Java_jp_co_fenrovex_android_genie_pdf_PDFDocument_jniCalcAllPageSize(JNIEnv *env, jobject thiz, jstring path,
        jstring password)
{
    char *file = java_string(env, path);
    char *pw = java_string(env, password);
    struct genie_pdf_info info;
    int result = genie_pdf_read(file, pw, 1, &info);
    free(file);
    free(pw);
    if (result != GENIE_PDF_OK || !info.opened || info.npages == 0) {
        if (result == GENIE_PDF_OK) {
            genie_pdf_free(&info);
        }
        return JNI_FALSE;
    }
    jclass box_cls = (*env)->FindClass(env, "jp/co/fenrovex/android/genie/MediaInchBox");
    jmethodID box_init = box_cls != NULL ? (*env)->GetMethodID(env, box_cls, "<init>", "(DD)V") : NULL;
    jobjectArray boxes = box_init != NULL ? (*env)->NewObjectArray(env, info.npages, box_cls, NULL) : NULL;
    for (int i = 0; boxes != NULL && i < info.npages; i++) {
        jobject box = (*env)->NewObject(env, box_cls, box_init, info.pages[i].width_inch, info.pages[i].height_inch);
        if (box == NULL) {
            boxes = NULL;
            break;
        }
        (*env)->SetObjectArrayElement(env, boxes, i, box);
        (*env)->DeleteLocalRef(env, box);
    }
    genie_pdf_free(&info);
    if (boxes == NULL) {
        return JNI_FALSE;
    }
    jclass cls = (*env)->GetObjectClass(env, thiz);
    jmethodID set = (*env)->GetMethodID(env, cls, "setMediaInchBoxArrayNative", "([Ljp/co/fenrovex/android/genie/MediaInchBox;)V");
    if (set == NULL) {
        return JNI_FALSE;
    }
    (*env)->CallVoidMethod(env, thiz, set, boxes);
    return (*env)->ExceptionCheck(env) ? JNI_FALSE : JNI_TRUE;
}
