/*
 * Stand-in for the renderer of libgenie that GenieRender calls (jp.co.fenrovex.android.genie):
 *   jniStartRenderPDF(..) - renders the pages of a PDF and hands them to renderNotifyCallback
 *
 * A plain renderer: every output sheet is a blank (white) page of the right size (the JPEG formats
 * encoded by libjpeg). The PDF is read by pdf.c (pages, sizes, password). The size of a sheet is
 * the media size given (short and long edge in pixels, turned as the output orientation says; with
 * auto-rotation or "same as input" as the page is), or the roll paper width with the page's
 * proportions, or the page's MediaBox at the dpi given. Pages are taken in the page range order
 * (reversed with isReverse) and nup pages share one sheet. Notifications (GenieDefine), each
 * through renderNotifyCallback(kind, arg, option, data, null); a false answer aborts:
 *   0x10 document start   arg = number of sheets
 *   0x20 page start       arg = first page of the sheet, option = sheet number (from 1)
 *   0x28 stripe image     arg = first page of the sheet, option = lines in the stripe; data = the
 *                         lines (raw RGB/BGR 3 bytes, gray 1 byte a pixel, bands of the band height)
 *                         or, for the JPEG formats, one stripe holding the JPEG of the whole sheet
 *   0x30 page finish      arg = first page of the sheet, option = sheet number
 *   0x50 progress         arg = percent of the sheets done (when the progress step is 0 or more)
 *   0x40 document finish  arg = number of sheets rendered
 * The result is { code, sheets rendered, 0 } with the GenieDefine codes.
 */
#include "genie.h"

#include <math.h>
#include <setjmp.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>
#include <jpeglib.h>

#define GENIE_SUCCESS 0x00000000
#define GENIE_ERROR_INPUTFILE_NOT_FOUND 0x01000000
#define GENIE_ERROR_NO_MEMORY 0x05000000
#define GENIE_ERROR_INVALID_PARAMETER 0x06000000
#define GENIE_ERROR_RENDERING_FAILED 0x08000000
#define GENIE_ERROR_UNSUPPORTED_FILETYPE 0x09000000
#define GENIE_ERROR_SECURITY_EXCEPTION 0x0b000000
#define GENIE_ERROR_CALLBACK_FAILED 0x0c000000
#define GENIE_ABORT_BY_USER 0x10000000

#define NOTIFY_DOCUMENT_START 0x10
#define NOTIFY_PAGE_START 0x20
#define NOTIFY_SEND_STRIPE_IMAGE 0x28
#define NOTIFY_PAGE_FINISH 0x30
#define NOTIFY_DOCUMENT_FINISH 0x40
#define NOTIFY_UPDATE_PROGRESS 0x50

/* output formats (GenieDefine index) */
#define OUT_JPEG_YCBCR 0
#define OUT_JPEG_GRAY 1
#define OUT_RAW_RGB 2
#define OUT_RAW_BGR 3
#define OUT_RAW_GRAY 4

/* A libjpeg error returns to white_jpeg instead of ending the process. */
struct jpeg_failure {
    struct jpeg_error_mgr mgr;
    jmp_buf back;
};

static void jpeg_failed(j_common_ptr c)
{
    longjmp(((struct jpeg_failure *) c->err)->back, 1);
}

/* A white JPEG of width x height (gray or colour) from libjpeg, in memory (free it); NULL when
 * libjpeg fails (its buffer, which it may have moved, is then left). */
static unsigned char *white_jpeg(int width, int height, int gray, int quality, unsigned long *len)
{
    struct jpeg_compress_struct c;
    struct jpeg_failure err;
    unsigned char *out = NULL;
    JSAMPLE *line = malloc((size_t) width * 3);
    c.err = jpeg_std_error(&err.mgr);
    err.mgr.error_exit = jpeg_failed;
    jpeg_create_compress(&c);
    if (line == NULL || setjmp(err.back)) {
        jpeg_destroy_compress(&c);
        free(line);
        return NULL;
    }
    memset(line, 0xff, (size_t) width * 3);
    jpeg_mem_dest(&c, &out, len);
    c.image_width = (JDIMENSION) width;
    c.image_height = (JDIMENSION) height;
    c.input_components = gray ? 1 : 3;
    c.in_color_space = gray ? JCS_GRAYSCALE : JCS_RGB;
    jpeg_set_defaults(&c);
    jpeg_set_quality(&c, quality, TRUE);
    jpeg_start_compress(&c, TRUE);
    while (c.next_scanline < c.image_height) {
        jpeg_write_scanlines(&c, &line, 1);
    }
    jpeg_finish_compress(&c);
    jpeg_destroy_compress(&c);
    free(line);
    return out;
}

/* ---------------------------------------------------------------------------------------------
 * Rendering
 * ------------------------------------------------------------------------------------------- */

struct notifier {
    JNIEnv *env;
    jobject render;
    jmethodID callback;
    int failed;                 /* the callback threw */
};

/* The callback's answer; 0 also when it threw. */
static int notify(struct notifier *n, int kind, int arg, int option, void *data, size_t len)
{
    JNIEnv *env = n->env;
    jobject buffer = data != NULL ? (*env)->NewDirectByteBuffer(env, data, (jlong) len) : NULL;
    jboolean go_on = (*env)->CallBooleanMethod(env, n->render, n->callback, kind, arg, option, buffer, NULL);
    if ((*env)->ExceptionCheck(env)) {
        (*env)->ExceptionClear(env);
        n->failed = 1;
        go_on = JNI_FALSE;
    }
    if (buffer != NULL) {
        (*env)->DeleteLocalRef(env, buffer);
    }
    return go_on;
}

/* Page numbers of "1-3,5" style range (NULL or "": all pages); count, or -1 when out of range. */
static int page_order(const char *range, int pages, int **out)
{
    int *order = malloc(sizeof(int) * (size_t) (pages > 0 ? pages : 1));
    int count = 0;
    if (order == NULL) {
        return -1;
    }
    if (range == NULL || range[0] == '\0') {
        for (int i = 1; i <= pages; i++) order[count++] = i;
        *out = order;
        return count;
    }
    const char *p = range;
    while (*p != '\0') {
        char *end;
        long from = strtol(p, &end, 10);
        long to = from;
        if (*end == '-') {
            to = strtol(end + 1, &end, 10);
        }
        if (from < 1 || to < from || to > pages || end == p) {
            free(order);
            return -1;
        }
        for (long i = from; i <= to && count < pages; i++) order[count++] = (int) i;
        p = *end == ',' ? end + 1 : end;
        if (*end != ',' && *end != '\0') {
            free(order);
            return -1;
        }
    }
    *out = order;
    return count;
}

static jintArray result_array(JNIEnv *env, int code, int sheets)
{
    jint values[3] = { code, sheets, 0 };
    jintArray result = (*env)->NewIntArray(env, 3);
    if (result != NULL) {
        (*env)->SetIntArrayRegion(env, result, 0, 3, values);
    }
    return result;
}

JNIEXPORT jintArray JNICALL
Java_jp_co_fenrovex_android_genie_GenieRender_jniStartRenderPDF(JNIEnv *env, jobject thiz,
        jstring inputFile, jstring password, jint outputFormat, jint mediaShortEdge, jint mediaLongEdge,
        jint outputOrientation, jboolean autoRotate, jboolean paperFitting, jint dpiOfPrintSize,
        jstring pageRange, jint horizontalBand, jint rollPaperWidthPixel, jboolean paperSaving,
        jint rotation180, jboolean isReverse, jint numPages, jobjectArray fontFileName,
        jobject assetManager, jint memoryUpperLimit, jstring iccRgbFileName, jstring iccCmykFileName,
        jint updateProgressStep, jint nup, jint outputNupOrder, jdouble centerMarginA, jdouble centerMarginB,
        jint offsetTop, jint offsetBottom, jint offsetLeft, jint offsetRight, jint jpegQuality)
{
    if (outputFormat < OUT_JPEG_YCBCR || outputFormat > OUT_RAW_GRAY || nup < 1 || horizontalBand < 1) {
        return result_array(env, GENIE_ERROR_INVALID_PARAMETER, 0);
    }
    const char *path = inputFile != NULL ? (*env)->GetStringUTFChars(env, inputFile, NULL) : NULL;
    const char *pw = password != NULL ? (*env)->GetStringUTFChars(env, password, NULL) : NULL;
    struct genie_pdf_info info;
    int read = genie_pdf_read(path, pw, 1, &info);
    if (pw != NULL) (*env)->ReleaseStringUTFChars(env, password, pw);
    if (path != NULL) (*env)->ReleaseStringUTFChars(env, inputFile, path);
    if (read == GENIE_PDF_NOT_FOUND) {
        return result_array(env, GENIE_ERROR_INPUTFILE_NOT_FOUND, 0);
    }
    if (read != GENIE_PDF_OK) {
        return result_array(env, GENIE_ERROR_UNSUPPORTED_FILETYPE, 0);
    }
    if (!info.opened || info.printable_flag == 2) {
        genie_pdf_free(&info);
        return result_array(env, GENIE_ERROR_SECURITY_EXCEPTION, 0);
    }
    if (info.npages == 0) {
        genie_pdf_free(&info);
        return result_array(env, GENIE_ERROR_RENDERING_FAILED, 0);
    }

    int *order = NULL;
    const char *range = pageRange != NULL ? (*env)->GetStringUTFChars(env, pageRange, NULL) : NULL;
    int count = page_order(range, info.npages, &order);
    if (range != NULL) (*env)->ReleaseStringUTFChars(env, pageRange, range);
    if (count <= 0) {
        free(order);
        genie_pdf_free(&info);
        return result_array(env, GENIE_ERROR_INVALID_PARAMETER, 0);
    }
    if (isReverse) {
        for (int i = 0, j = count - 1; i < j; i++, j--) {
            int t = order[i]; order[i] = order[j]; order[j] = t;
        }
    }

    struct notifier n = { env, thiz, NULL, 0 };
    jclass cls = (*env)->GetObjectClass(env, thiz);
    n.callback = (*env)->GetMethodID(env, cls, "renderNotifyCallback", "(IIILjava/nio/ByteBuffer;Ljava/lang/Object;)Z");
    (*env)->DeleteLocalRef(env, cls);
    if (n.callback == NULL) {
        (*env)->ExceptionClear(env);
        free(order);
        genie_pdf_free(&info);
        return result_array(env, GENIE_ERROR_CALLBACK_FAILED, 0);
    }

    int sheets = (count + nup - 1) / nup;
    int code = GENIE_SUCCESS;
    int done = 0;
    int last_percent = 0;
    if (!notify(&n, NOTIFY_DOCUMENT_START, sheets, 0, NULL, 0)) {
        code = n.failed ? GENIE_ERROR_CALLBACK_FAILED : GENIE_ABORT_BY_USER;
    }
    for (int s = 0; s < sheets && code == GENIE_SUCCESS; s++) {
        int page = order[s * nup];
        const struct genie_page *size = &info.pages[page - 1];
        double pw_px = size->width_inch * dpiOfPrintSize;
        double ph_px = size->height_inch * dpiOfPrintSize;
        int page_tall = size->height_inch >= size->width_inch;
        int width, height;
        if (mediaShortEdge > 0 && mediaLongEdge > 0) {
            int tall = (autoRotate || outputOrientation == 2) ? page_tall : outputOrientation == 0;
            width = tall ? mediaShortEdge : mediaLongEdge;
            height = tall ? mediaLongEdge : mediaShortEdge;
        } else if (rollPaperWidthPixel > 0 && size->width_inch > 0) {
            width = rollPaperWidthPixel;
            height = (int) lround(size->height_inch * rollPaperWidthPixel / size->width_inch);
        } else {
            width = (int) lround(pw_px);
            height = (int) lround(ph_px);
            if ((outputOrientation == 0 && width > height) || (outputOrientation == 1 && width < height)) {
                int t = width; width = height; height = t;
            }
        }
        if (width <= 0 || height <= 0 || width > 65535 || height > 65535) {
            code = GENIE_ERROR_INVALID_PARAMETER;
            break;
        }
        if (!notify(&n, NOTIFY_PAGE_START, page, s + 1, NULL, 0)) {
            code = n.failed ? GENIE_ERROR_CALLBACK_FAILED : GENIE_ABORT_BY_USER;
            break;
        }
        if (outputFormat == OUT_JPEG_YCBCR || outputFormat == OUT_JPEG_GRAY) {
            unsigned long len = 0;
            unsigned char *jpeg = white_jpeg(width, height, outputFormat == OUT_JPEG_GRAY, jpegQuality, &len);
            if (jpeg == NULL) {
                code = GENIE_ERROR_NO_MEMORY;
            } else if (!notify(&n, NOTIFY_SEND_STRIPE_IMAGE, page, height, jpeg, len)) {
                code = n.failed ? GENIE_ERROR_CALLBACK_FAILED : GENIE_ABORT_BY_USER;
            }
            free(jpeg);
        } else {
            size_t pixel = outputFormat == OUT_RAW_GRAY ? 1 : 3;
            size_t line = (size_t) width * pixel;
            int band = horizontalBand < height ? horizontalBand : height;
            unsigned char *stripe = malloc(line * (size_t) band);
            if (stripe == NULL) {
                code = GENIE_ERROR_NO_MEMORY;
            } else {
                memset(stripe, 0xff, line * (size_t) band);
                for (int y = 0; y < height && code == GENIE_SUCCESS; y += band) {
                    int lines = height - y < band ? height - y : band;
                    if (!notify(&n, NOTIFY_SEND_STRIPE_IMAGE, page, lines, stripe, line * (size_t) lines)) {
                        code = n.failed ? GENIE_ERROR_CALLBACK_FAILED : GENIE_ABORT_BY_USER;
                    }
                }
                free(stripe);
            }
        }
        if (code != GENIE_SUCCESS) {
            break;
        }
        if (!notify(&n, NOTIFY_PAGE_FINISH, page, s + 1, NULL, 0)) {
            code = n.failed ? GENIE_ERROR_CALLBACK_FAILED : GENIE_ABORT_BY_USER;
            break;
        }
        done++;
        int percent = done * 100 / sheets;
        if (updateProgressStep >= 0 && percent - last_percent >= updateProgressStep) {
            last_percent = percent;
            if (!notify(&n, NOTIFY_UPDATE_PROGRESS, percent, 0, NULL, 0)) {
                code = n.failed ? GENIE_ERROR_CALLBACK_FAILED : GENIE_ABORT_BY_USER;
            }
        }
    }
    if (code == GENIE_SUCCESS && !notify(&n, NOTIFY_DOCUMENT_FINISH, done, 0, NULL, 0)) {
        code = n.failed ? GENIE_ERROR_CALLBACK_FAILED : GENIE_ABORT_BY_USER;
    }
    free(order);
    genie_pdf_free(&info);
    return result_array(env, code, done);
}
