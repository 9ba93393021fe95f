/*
 * Stand-in for the paper and layout information of libmprint that CNMLPrintLayoutInfo calls
 * (jp.co.fenrovex.android.cnml.print.util):
 *   nativeCnopCreatePaperInfo(size)                            - Item(width, height, margin) at 300 dpi
 *   nativeCnopLayoutOptionGetAllocLayoutOption(family, size, is600dpi)
 *                                                              - Item(reverse rotation, width, height,
 *                                                                margin, feed direction) at 300 or 600 dpi
 *
 * Sizes are the real paper sizes in device pixels, portrait (width <= height). A size key ending
 * in "_MAX" (minimum margin) gives the same paper with the smaller margin. The sheets are fed so
 * that the page comes out as it is laid out: feed direction 0, no reverse rotation.
 */
#include <jni.h>
#include <math.h>
#include <string.h>

struct paper {
    const char *name;
    double width_mm;
    double height_mm;
};

static const struct paper papers[] = {
    { "A3", 297.0, 420.0 },
    { "A4", 210.0, 297.0 },
    { "A5", 148.0, 210.0 },
    { "A6", 105.0, 148.0 },
    { "B4", 257.0, 364.0 },
    { "B5", 182.0, 257.0 },
    { "Letter", 215.9, 279.4 },
    { "Legal", 215.9, 355.6 },
    { "Ledger", 279.4, 431.8 },
    { "11x17", 279.4, 431.8 },
    { "Postcard", 100.0, 148.0 },
    { "cardstock46", 101.6, 152.4 },
    { "5x7", 127.0, 177.8 },
};

/* Margins in inches: the normal one and the one of the "_MAX" (maximum printable area) sizes. */
#define MARGIN_NORMAL_INCH (1.0 / 6.0)
#define MARGIN_MAX_INCH (1.0 / 12.0)

/* Fills the pixel size and margin of a size key at dpi; 0 for an unknown size. */
static int paper_pixels(const char *key, int dpi, int *width, int *height, int *margin)
{
    size_t len = strlen(key);
    int is_max = len > 4 && strcmp(key + len - 4, "_MAX") == 0;
    size_t name_len = is_max ? len - 4 : len;
    for (size_t i = 0; i < sizeof(papers) / sizeof(papers[0]); i++) {
        if (strlen(papers[i].name) == name_len && strncmp(papers[i].name, key, name_len) == 0) {
            *width = (int) lround(papers[i].width_mm / 25.4 * dpi);
            *height = (int) lround(papers[i].height_mm / 25.4 * dpi);
            *margin = (int) lround((is_max ? MARGIN_MAX_INCH : MARGIN_NORMAL_INCH) * dpi);
            return 1;
        }
    }
    return 0;
}

JNIEXPORT jobject JNICALL
Java_jp_co_fenrovex_android_cnml_print_util_CNMLPrintLayoutInfo_nativeCnopCreatePaperInfo(JNIEnv *env, jclass cls,
        jstring size)
{
    if (size == NULL) {
        return NULL;
    }
    const char *key = (*env)->GetStringUTFChars(env, size, NULL);
    if (key == NULL) {
        return NULL;
    }
    int width, height, margin;
    int found = paper_pixels(key, 300, &width, &height, &margin);
    (*env)->ReleaseStringUTFChars(env, size, key);
    if (!found) {
        return NULL;
    }
    jclass itemClass = (*env)->FindClass(env, "jp/co/fenrovex/android/cnml/print/util/CNMLPrintLayoutInfo$Item");
    jmethodID init = itemClass != NULL ? (*env)->GetMethodID(env, itemClass, "<init>", "(III)V") : NULL;
    return init != NULL ? (*env)->NewObject(env, itemClass, init, width, height, margin) : NULL;
}

JNIEXPORT jobject JNICALL
Java_jp_co_fenrovex_android_cnml_print_util_CNMLPrintLayoutInfo_nativeCnopLayoutOptionGetAllocLayoutOption(JNIEnv *env, jclass cls,
        jstring family, jstring size, jint is600dpi)
{
    if (family == NULL || size == NULL) {
        return NULL;
    }
    const char *key = (*env)->GetStringUTFChars(env, size, NULL);
    if (key == NULL) {
        return NULL;
    }
    int width, height, margin;
    int found = paper_pixels(key, is600dpi ? 600 : 300, &width, &height, &margin);
    (*env)->ReleaseStringUTFChars(env, size, key);
    if (!found) {
        return NULL;
    }
    jclass itemClass = (*env)->FindClass(env, "jp/co/fenrovex/android/cnml/print/util/CNMLPrintLayoutInfo$Item");
    jmethodID init = itemClass != NULL ? (*env)->GetMethodID(env, itemClass, "<init>", "(ZIIII)V") : NULL;
    return init != NULL ? (*env)->NewObject(env, itemClass, init, JNI_FALSE, width, height, margin, 0) : NULL;
}
