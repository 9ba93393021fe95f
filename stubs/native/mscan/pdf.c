/*
 * Stand-in for the JPEG-to-PDF writer of libmscan that the jp.co.fenrovex.android.cnml.util.pdf
 * classes call:
 *   CNMLPDFCreator:               nativeCnmlPDFOpen (creates the file, returns the handle),
 *                                 nativeCnmlJPEGToPDFGetLastResult
 *   CNMLBeginPDFDocumentOperation: nativeCnmlPDFStartDoc (header; the two strings go to /Producer
 *                                 and /Creator of the document information)
 *   CNMLAddPDFPageOperation:      nativeCnmlPDFStartPage (page and placement), nativeCnmlWriteJpegData
 *                                 (the JPEG file embedded unchanged as a /DCTDecode image),
 *                                 nativeCnmlPDFEndPage (content stream and page object)
 *   CNMLEndPDFDocumentOperation:  nativeCnmlPDFEndDoc (page tree, catalog, xref, trailer; closes the
 *                                 file), nativeCnmlPDFClose (frees the handle)
 * One page per StartPage/EndPage pair; the result is a plain PDF 1.4 file any reader opens.
 *
 * The handle is a direct ByteBuffer over the writer state (the Java side only null-checks it).
 * Results: 0 ok, -1 out of memory, -2 no space left, -128 any other error (the values
 * CNMLPDFCreator.convertResultFromJpeg2PdfResult knows).
 */
#include <jni.h>
#include <errno.h>
#include <stdarg.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>

#define PDF_OK        0
#define PDF_NOMEM    -1
#define PDF_NOSPACE  -2
#define PDF_ERR    -128

/* Objects 1-3 are written last (catalog, page tree, information); pages and images follow them. */
#define OBJ_CATALOG 1
#define OBJ_PAGES   2
#define OBJ_INFO    3

typedef struct {
    FILE *file;
    int failed;                   /* first write error, kept until EndDoc */
    long *offsets;                /* offsets[n] = file offset of object n (0 = not written) */
    int object_count;             /* highest object number used */
    int object_capacity;
    int *pages;                   /* object numbers of the finished pages */
    int page_count;
    int page_capacity;
    jchar *producer, *creator;    /* UTF-16 text of StartDoc, or NULL */
    jsize producer_len, creator_len;
    /* the page being built */
    int in_page;
    int image_object;             /* 0 until WriteJpegData succeeds */
    double draw_w, draw_h, off_x, off_y, page_w, page_h;
    int rotation;
} pdf_writer;

static volatile int last_result = PDF_OK;

static int set_result(int result)
{
    __atomic_store_n(&last_result, result, __ATOMIC_SEQ_CST);
    return result;
}

static int errno_result(void)
{
    return errno == ENOSPC || errno == EDQUOT ? PDF_NOSPACE : errno == ENOMEM ? PDF_NOMEM : PDF_ERR;
}

static pdf_writer *writer_of(JNIEnv *env, jobject handle)
{
    return handle == NULL ? NULL : (pdf_writer *) (*env)->GetDirectBufferAddress(env, handle);
}

/* Formatted write; remembers the first failure. */
static void out(pdf_writer *w, const char *format, ...) __attribute__((format(printf, 2, 3)));
static void out(pdf_writer *w, const char *format, ...)
{
    va_list args;

    if (w->failed)
        return;
    va_start(args, format);
    if (vfprintf(w->file, format, args) < 0)
        w->failed = errno_result();
    va_end(args);
}

/* Starts object number n (0 = the next free number) at the current offset; returns the number. */
static int begin_object(pdf_writer *w, int n)
{
    if (n == 0)
        n = w->object_count + 1;
    if (n >= w->object_capacity) {
        int capacity = w->object_capacity * 2 > n + 1 ? w->object_capacity * 2 : n + 16;
        long *grown = realloc(w->offsets, sizeof(long) * capacity);
        if (grown == NULL) {
            w->failed = PDF_NOMEM;
            return n;
        }
        memset(grown + w->object_capacity, 0, sizeof(long) * (capacity - w->object_capacity));
        w->offsets = grown;
        w->object_capacity = capacity;
    }
    if (n > w->object_count)
        w->object_count = n;
    if (!w->failed)
        w->offsets[n] = ftell(w->file);
    out(w, "%d 0 obj\n", n);
    return n;
}

/* A number without exponent or trailing zeros, as PDF syntax wants. */
static void out_number(pdf_writer *w, double v)
{
    char text[64];
    int len;

    snprintf(text, sizeof(text), "%.4f", v);
    len = (int) strlen(text);
    while (len > 0 && text[len - 1] == '0')
        text[--len] = '\0';
    if (len > 0 && text[len - 1] == '.')
        text[--len] = '\0';
    if (strcmp(text, "-0") == 0)
        strcpy(text, "0");
    out(w, "%s", text);
}

/* A text string as UTF-16BE hex with byte order mark. */
static void out_text(pdf_writer *w, const jchar *text, jsize len)
{
    jsize i;

    out(w, "<FEFF");
    for (i = 0; i < len; i++)
        out(w, "%04X", (unsigned) text[i]);
    out(w, ">");
}

static jchar *copy_string(JNIEnv *env, jstring s, jsize *len)
{
    const jchar *chars;
    jchar *copy;

    *len = 0;
    if (s == NULL)
        return NULL;
    *len = (*env)->GetStringLength(env, s);
    copy = malloc(sizeof(jchar) * (*len + 1));
    chars = (*env)->GetStringChars(env, s, NULL);
    if (copy != NULL && chars != NULL)
        memcpy(copy, chars, sizeof(jchar) * *len);
    if (chars != NULL)
        (*env)->ReleaseStringChars(env, s, chars);
    return copy;
}

static void free_writer(pdf_writer *w)
{
    if (w->file != NULL)
        fclose(w->file);
    free(w->offsets);
    free(w->pages);
    free(w->producer);
    free(w->creator);
    free(w);
}

JNIEXPORT jobject JNICALL
Java_jp_co_fenrovex_android_cnml_util_pdf_CNMLPDFCreator_nativeCnmlPDFOpen(
        JNIEnv *env, jobject self, jstring path)
{
    const char *file_path;
    pdf_writer *w;
    jobject handle;

    (void) self;
    if (path == NULL) {
        set_result(PDF_ERR);
        return NULL;
    }
    w = calloc(1, sizeof(pdf_writer));
    if (w == NULL) {
        set_result(PDF_NOMEM);
        return NULL;
    }
    file_path = (*env)->GetStringUTFChars(env, path, NULL);
    if (file_path == NULL) {
        free(w);
        set_result(PDF_NOMEM);
        return NULL;
    }
    w->file = fopen(file_path, "wb");
    (*env)->ReleaseStringUTFChars(env, path, file_path);
    if (w->file == NULL) {
        int result = errno_result();
        free(w);
        set_result(result);
        return NULL;
    }
    w->object_count = OBJ_INFO;
    handle = (*env)->NewDirectByteBuffer(env, w, sizeof(pdf_writer));
    if (handle == NULL) {
        free_writer(w);
        set_result(PDF_NOMEM);
        return NULL;
    }
    set_result(PDF_OK);
    return handle;
}

JNIEXPORT jint JNICALL
Java_jp_co_fenrovex_android_cnml_util_pdf_CNMLPDFCreator_nativeCnmlJPEGToPDFGetLastResult(
        JNIEnv *env, jobject self)
{
    (void) env;
    (void) self;
    return __atomic_load_n(&last_result, __ATOMIC_SEQ_CST);
}

JNIEXPORT jint JNICALL
Java_jp_co_fenrovex_android_cnml_util_pdf_operation_CNMLBeginPDFDocumentOperation_nativeCnmlPDFStartDoc(
        JNIEnv *env, jobject self, jobject handle, jstring systemName, jstring resultUrl)
{
    pdf_writer *w = writer_of(env, handle);

    (void) self;
    if (w == NULL || w->file == NULL)
        return set_result(PDF_ERR);
    w->producer = copy_string(env, systemName, &w->producer_len);
    w->creator = copy_string(env, resultUrl, &w->creator_len);
    /* header, then a comment of high bytes that marks the file as binary */
    out(w, "%%PDF-1.4\n%%\xE2\xE3\xCF\xD3\n");
    return set_result(w->failed);
}

JNIEXPORT jint JNICALL
Java_jp_co_fenrovex_android_cnml_util_pdf_operation_CNMLAddPDFPageOperation_nativeCnmlPDFStartPage(
        JNIEnv *env, jobject self, jobject handle, jint imageWidth, jint imageHeight,
        jdouble drawingWidth, jdouble drawingHeight, jdouble offsetX, jdouble offsetY,
        jdouble pageWidth, jdouble pageHeight, jint dpi, jint colorType, jint bitsPerComponent,
        jint rotationType, jint jpegType)
{
    pdf_writer *w = writer_of(env, handle);

    (void) self;
    (void) dpi;
    (void) colorType;          /* the colour space comes from the JPEG itself (see WriteJpegData) */
    (void) bitsPerComponent;
    if (w == NULL || w->file == NULL || jpegType != 0 || imageWidth <= 0 || imageHeight <= 0
            || drawingWidth <= 0 || drawingHeight <= 0 || rotationType < 0 || rotationType > 3)
        return set_result(PDF_ERR);
    if (w->failed)
        return set_result(w->failed);
    w->in_page = 1;
    w->image_object = 0;
    w->draw_w = drawingWidth;
    w->draw_h = drawingHeight;
    /* page size 0 or less: the page is the drawing itself */
    w->page_w = pageWidth > 0 ? pageWidth : drawingWidth;
    w->page_h = pageHeight > 0 ? pageHeight : drawingHeight;
    w->off_x = pageWidth > 0 ? offsetX : 0;
    w->off_y = pageHeight > 0 ? offsetY : 0;
    w->rotation = rotationType * 90;
    return set_result(PDF_OK);
}

/* Reads the frame header of a JPEG: size, components and precision. Returns 0 when found. */
static int jpeg_frame(const unsigned char *data, size_t len, int *width, int *height,
        int *components, int *precision)
{
    size_t at = 2;

    if (len < 4 || data[0] != 0xFF || data[1] != 0xD8)
        return 1;
    while (at + 4 <= len) {
        unsigned marker;
        size_t segment;

        if (data[at] != 0xFF)
            return 1;
        while (at < len && data[at] == 0xFF)
            at++;
        if (at >= len)
            return 1;
        marker = data[at++];
        if (marker == 0x01 || (marker >= 0xD0 && marker <= 0xD7))
            continue;                                   /* no length */
        if (marker == 0xD9 || marker == 0xDA || at + 2 > len)
            return 1;                                   /* image data before any frame header */
        segment = ((size_t) data[at] << 8) | data[at + 1];
        if (marker >= 0xC0 && marker <= 0xCF && marker != 0xC4 && marker != 0xC8 && marker != 0xCC) {
            if (segment < 8 || at + 8 > len)
                return 1;
            *precision = data[at + 2];
            *height = (data[at + 3] << 8) | data[at + 4];
            *width = (data[at + 5] << 8) | data[at + 6];
            *components = data[at + 7];
            return *width > 0 && *height > 0 ? 0 : 1;
        }
        at += segment;
    }
    return 1;
}

JNIEXPORT jint JNICALL
Java_jp_co_fenrovex_android_cnml_util_pdf_operation_CNMLAddPDFPageOperation_nativeCnmlWriteJpegData(
        JNIEnv *env, jobject self, jobject handle, jstring jpegPath)
{
    pdf_writer *w = writer_of(env, handle);
    const char *file_path;
    FILE *jpeg;
    unsigned char *data;
    long size;
    int width, height, components, precision;
    const char *space;

    (void) self;
    if (w == NULL || w->file == NULL || !w->in_page || jpegPath == NULL)
        return set_result(PDF_ERR);
    if (w->failed)
        return set_result(w->failed);
    file_path = (*env)->GetStringUTFChars(env, jpegPath, NULL);
    if (file_path == NULL)
        return set_result(PDF_NOMEM);
    jpeg = fopen(file_path, "rb");
    (*env)->ReleaseStringUTFChars(env, jpegPath, file_path);
    if (jpeg == NULL)
        return set_result(PDF_ERR);
    if (fseek(jpeg, 0, SEEK_END) != 0 || (size = ftell(jpeg)) <= 0 || fseek(jpeg, 0, SEEK_SET) != 0) {
        fclose(jpeg);
        return set_result(PDF_ERR);
    }
    data = malloc((size_t) size);
    if (data == NULL) {
        fclose(jpeg);
        return set_result(PDF_NOMEM);
    }
    if (fread(data, 1, (size_t) size, jpeg) != (size_t) size) {
        free(data);
        fclose(jpeg);
        return set_result(PDF_ERR);
    }
    fclose(jpeg);
    if (jpeg_frame(data, (size_t) size, &width, &height, &components, &precision) != 0
            || (components != 1 && components != 3 && components != 4)) {
        free(data);
        return set_result(PDF_ERR);
    }
    space = components == 1 ? "/DeviceGray" : components == 3 ? "/DeviceRGB" : "/DeviceCMYK";

    w->image_object = begin_object(w, 0);
    out(w, "<< /Type /XObject /Subtype /Image /Width %d /Height %d /ColorSpace %s"
            " /BitsPerComponent %d /Filter /DCTDecode /Length %ld >>\nstream\n",
            width, height, space, precision, size);
    if (!w->failed && fwrite(data, 1, (size_t) size, w->file) != (size_t) size)
        w->failed = errno_result();
    out(w, "\nendstream\nendobj\n");
    free(data);
    return set_result(w->failed);
}

JNIEXPORT jint JNICALL
Java_jp_co_fenrovex_android_cnml_util_pdf_operation_CNMLAddPDFPageOperation_nativeCnmlPDFEndPage(
        JNIEnv *env, jobject self, jobject handle)
{
    pdf_writer *w = writer_of(env, handle);
    char content[256];
    int content_object, page_object, length;

    (void) self;
    if (w == NULL || w->file == NULL || !w->in_page || w->image_object == 0)
        return set_result(PDF_ERR);
    w->in_page = 0;
    if (w->failed)
        return set_result(w->failed);

    /* draws the image (a unit square in its own space) scaled to the drawing box at its offset */
    length = snprintf(content, sizeof(content), "q %.4f 0 0 %.4f %.4f %.4f cm /Im0 Do Q\n",
            w->draw_w, w->draw_h, w->off_x, w->off_y);
    content_object = begin_object(w, 0);
    out(w, "<< /Length %d >>\nstream\n%s\nendstream\nendobj\n", length, content);

    page_object = begin_object(w, 0);
    out(w, "<< /Type /Page /Parent %d 0 R /MediaBox [0 0 ", OBJ_PAGES);
    out_number(w, w->page_w);
    out(w, " ");
    out_number(w, w->page_h);
    out(w, "] /Rotate %d /Resources << /XObject << /Im0 %d 0 R >> >> /Contents %d 0 R >>\nendobj\n",
            w->rotation, w->image_object, content_object);

    if (w->page_count == w->page_capacity) {
        int capacity = w->page_capacity ? w->page_capacity * 2 : 8;
        int *grown = realloc(w->pages, sizeof(int) * capacity);
        if (grown == NULL) {
            w->failed = PDF_NOMEM;
            return set_result(w->failed);
        }
        w->pages = grown;
        w->page_capacity = capacity;
    }
    w->pages[w->page_count++] = page_object;
    return set_result(w->failed);
}

JNIEXPORT jint JNICALL
Java_jp_co_fenrovex_android_cnml_util_pdf_operation_CNMLEndPDFDocumentOperation_nativeCnmlPDFEndDoc(
        JNIEnv *env, jobject self, jobject handle)
{
    pdf_writer *w = writer_of(env, handle);
    long xref;
    int i, result;

    (void) self;
    if (w == NULL || w->file == NULL)
        return set_result(PDF_ERR);

    begin_object(w, OBJ_PAGES);
    out(w, "<< /Type /Pages /Kids [");
    for (i = 0; i < w->page_count; i++)
        out(w, "%s%d 0 R", i ? " " : "", w->pages[i]);
    out(w, "] /Count %d >>\nendobj\n", w->page_count);

    begin_object(w, OBJ_CATALOG);
    out(w, "<< /Type /Catalog /Pages %d 0 R >>\nendobj\n", OBJ_PAGES);

    begin_object(w, OBJ_INFO);
    out(w, "<<");
    if (w->producer != NULL) {
        out(w, " /Producer ");
        out_text(w, w->producer, w->producer_len);
    }
    if (w->creator != NULL) {
        out(w, " /Creator ");
        out_text(w, w->creator, w->creator_len);
    }
    out(w, " >>\nendobj\n");

    xref = ftell(w->file);
    out(w, "xref\n0 %d\n0000000000 65535 f \n", w->object_count + 1);
    for (i = 1; i <= w->object_count; i++) {
        if (w->offsets != NULL && i < w->object_capacity && w->offsets[i] > 0)
            out(w, "%010ld 00000 n \n", w->offsets[i]);
        else
            out(w, "0000000000 65535 f \n");
    }
    out(w, "trailer\n<< /Size %d /Root %d 0 R /Info %d 0 R >>\nstartxref\n%ld\n%%%%EOF\n",
            w->object_count + 1, OBJ_CATALOG, OBJ_INFO, xref);

    result = w->failed;
    if (fclose(w->file) != 0 && result == PDF_OK)
        result = errno_result();
    w->file = NULL;
    return set_result(result);
}

JNIEXPORT void JNICALL
Java_jp_co_fenrovex_android_cnml_util_pdf_operation_CNMLEndPDFDocumentOperation_nativeCnmlPDFClose(
        JNIEnv *env, jobject self, jobject handle)
{
    pdf_writer *w = writer_of(env, handle);

    (void) self;
    if (w != NULL)
        free_writer(w);
}
