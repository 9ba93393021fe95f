/*
 * Stand-in for the JPEG-to-PDF writer of libmscan that the jp.co.fenrovex.android.cnml.util.pdf
 * classes call:
 *   CNMLPDFCreator:               nativeCnmlPDFOpen (creates the file, returns the handle),
 *                                 nativeCnmlJPEGToPDFGetLastResult
 *   CNMLBeginPDFDocumentOperation: nativeCnmlPDFStartDoc (the two strings go to /Producer and
 *                                 /Creator of the document information)
 *   CNMLAddPDFPageOperation:      nativeCnmlPDFStartPage (page and placement), nativeCnmlWriteJpegData
 *                                 (the JPEG file embedded unchanged as a /DCTDecode image),
 *                                 nativeCnmlPDFEndPage (the page drawing the image)
 *   CNMLEndPDFDocumentOperation:  nativeCnmlPDFEndDoc (writes the document; closes the file),
 *                                 nativeCnmlPDFClose (frees the handle)
 * One page per StartPage/EndPage pair. The document is built by libharu (libhpdf).
 *
 * The handle is a direct ByteBuffer over the writer state (the Java side only null-checks it).
 * Results: 0 ok, -1 out of memory, -2 no space left, -128 any other error (the values
 * CNMLPDFCreator.convertResultFromJpeg2PdfResult knows).
 */
#include <jni.h>
#include <errno.h>
#include <hpdf.h>
#include <stdio.h>
#include <stdlib.h>

#define PDF_OK        0
#define PDF_NOMEM    -1
#define PDF_NOSPACE  -2
#define PDF_ERR    -128

typedef struct {
    FILE *file;
    HPDF_Doc doc;
    /* the page being built */
    int in_page;
    HPDF_Image image;             /* NULL until WriteJpegData succeeds */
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

/* The result of libharu's last error, which is cleared. */
static int hpdf_result(pdf_writer *w)
{
    int result = HPDF_GetError(w->doc) == HPDF_FAILD_TO_ALLOC_MEM ? PDF_NOMEM : PDF_ERR;
    HPDF_ResetError(w->doc);
    return result;
}

static pdf_writer *writer_of(JNIEnv *env, jobject handle)
{
    return handle == NULL ? NULL : (pdf_writer *) (*env)->GetDirectBufferAddress(env, handle);
}

static void free_writer(pdf_writer *w)
{
    if (w->file != NULL)
        fclose(w->file);
    if (w->doc != NULL)
        HPDF_Free(w->doc);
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
    w->doc = HPDF_New(NULL, NULL);
    handle = w->doc != NULL ? (*env)->NewDirectByteBuffer(env, w, sizeof(pdf_writer)) : NULL;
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

/* Sets a document information entry to the text of s (none when s is null). */
static int set_info(JNIEnv *env, pdf_writer *w, HPDF_InfoType type, jstring s)
{
    const char *text;
    HPDF_STATUS status;

    if (s == NULL)
        return PDF_OK;
    text = (*env)->GetStringUTFChars(env, s, NULL);
    if (text == NULL)
        return PDF_NOMEM;
    status = HPDF_SetInfoAttr(w->doc, type, text);
    (*env)->ReleaseStringUTFChars(env, s, text);
    return status == HPDF_OK ? PDF_OK : hpdf_result(w);
}

JNIEXPORT jint JNICALL
Java_jp_co_fenrovex_android_cnml_util_pdf_operation_CNMLBeginPDFDocumentOperation_nativeCnmlPDFStartDoc(
        JNIEnv *env, jobject self, jobject handle, jstring systemName, jstring resultUrl)
{
    pdf_writer *w = writer_of(env, handle);
    int result;

    (void) self;
    if (w == NULL || w->file == NULL)
        return set_result(PDF_ERR);
    result = set_info(env, w, HPDF_INFO_PRODUCER, systemName);
    if (result == PDF_OK)
        result = set_info(env, w, HPDF_INFO_CREATOR, resultUrl);
    return set_result(result);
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
    w->in_page = 1;
    w->image = NULL;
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

JNIEXPORT jint JNICALL
Java_jp_co_fenrovex_android_cnml_util_pdf_operation_CNMLAddPDFPageOperation_nativeCnmlWriteJpegData(
        JNIEnv *env, jobject self, jobject handle, jstring jpegPath)
{
    pdf_writer *w = writer_of(env, handle);
    const char *file_path;

    (void) self;
    if (w == NULL || w->file == NULL || !w->in_page || jpegPath == NULL)
        return set_result(PDF_ERR);
    file_path = (*env)->GetStringUTFChars(env, jpegPath, NULL);
    if (file_path == NULL)
        return set_result(PDF_NOMEM);
    w->image = HPDF_LoadJpegImageFromFile(w->doc, file_path);
    (*env)->ReleaseStringUTFChars(env, jpegPath, file_path);
    return set_result(w->image != NULL ? PDF_OK : hpdf_result(w));
}

JNIEXPORT jint JNICALL
Java_jp_co_fenrovex_android_cnml_util_pdf_operation_CNMLAddPDFPageOperation_nativeCnmlPDFEndPage(
        JNIEnv *env, jobject self, jobject handle)
{
    pdf_writer *w = writer_of(env, handle);
    HPDF_Page page;

    (void) self;
    if (w == NULL || w->file == NULL || !w->in_page || w->image == NULL)
        return set_result(PDF_ERR);
    w->in_page = 0;
    /* the image scaled to the drawing box at its offset */
    page = HPDF_AddPage(w->doc);
    if (page == NULL || HPDF_Page_SetWidth(page, w->page_w) != HPDF_OK
            || HPDF_Page_SetHeight(page, w->page_h) != HPDF_OK
            || HPDF_Page_SetRotate(page, w->rotation) != HPDF_OK
            || HPDF_Page_DrawImage(page, w->image, w->off_x, w->off_y, w->draw_w, w->draw_h) != HPDF_OK)
        return set_result(hpdf_result(w));
    return set_result(PDF_OK);
}

JNIEXPORT jint JNICALL
Java_jp_co_fenrovex_android_cnml_util_pdf_operation_CNMLEndPDFDocumentOperation_nativeCnmlPDFEndDoc(
        JNIEnv *env, jobject self, jobject handle)
{
    pdf_writer *w = writer_of(env, handle);
    HPDF_BYTE buffer[8192];
    HPDF_UINT32 size;
    HPDF_STATUS status;
    int result = PDF_OK;

    (void) self;
    if (w == NULL || w->file == NULL)
        return set_result(PDF_ERR);
    /* the document goes to libharu's memory stream, from there to the file */
    if (HPDF_SaveToStream(w->doc) != HPDF_OK)
        result = hpdf_result(w);
    for (status = HPDF_OK; result == PDF_OK && status == HPDF_OK; ) {
        size = sizeof(buffer);
        status = HPDF_ReadFromStream(w->doc, buffer, &size);
        if (status != HPDF_OK && status != HPDF_STREAM_EOF)
            result = hpdf_result(w);
        else if (fwrite(buffer, 1, size, w->file) != size)
            result = errno_result();
    }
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
