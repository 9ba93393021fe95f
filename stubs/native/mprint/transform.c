/*
 * Stand-in for the N-up transform of libmprint that CNMLTransformCoordinater calls
 * (jp.co.fenrovex.android.cnml.image.transform):
 *   nativeCnmlTransformGetNUpRenderTransform(in, out)        - 3x3 matrix placing an image on its sheet
 *   nativeCnmlTransformGetNupOrientation(inOrient, exif)     - orientation of the image once turned
 *   nativeCnmlTransformGetOutputPageInfoOrientation(inOrient, exif, nup, pageOrient)
 *                                                            - sheet orientation (0 portrait, 1 landscape)
 *   nativeCnmlTransformGetOutputPageNupInfoWithFeedDir(nup, outOrient, feed, nupOrient)
 *                                                            - { tiles across the width, tiles down the height }
 *
 * Geometry: the sheet (paper rect) is tall for feed direction 0 and wide for 1. N pages share it
 * in a grid of equal tiles (integer division, the remainder going to the last column and row, as
 * CNMLPrintLayouter cuts them); 2 pages 1x2, 4 2x2, 6 2x3, 8 2x4, 9 3x3, 16 4x4 along the
 * (short, long) sides. The pages are read left to right, top to bottom as the sheet is held: a
 * portrait sheet held upright, a landscape one turned; when that differs from the sheet's own
 * shape, the page is turned 90 degrees clockwise onto the sheet. Each image is first turned as its
 * EXIF orientation says, then scaled to fit its tile inside the printable area and centred. With
 * reverse rotation, every second sheet (the back side) is turned 180 degrees.
 * The input orientation follows CNMLTransformCoordinater.getInputOrientation: 0 (landscape) for
 * an image at least as wide as it is tall, 1 (portrait) for a taller one.
 */
#include <jni.h>
#include <math.h>

/* Pages along the short and the long side of the sheet; 0 for an unknown count. */
static int nup_counts(int nup, int *short_side, int *long_side)
{
    switch (nup) {
    case 1: *short_side = 1; *long_side = 1; return 1;
    case 2: *short_side = 1; *long_side = 2; return 1;
    case 4: *short_side = 2; *long_side = 2; return 1;
    case 6: *short_side = 2; *long_side = 3; return 1;
    case 8: *short_side = 2; *long_side = 4; return 1;
    case 9: *short_side = 3; *long_side = 3; return 1;
    case 16: *short_side = 4; *long_side = 4; return 1;
    default: return 0;
    }
}

/* Tiles across the width and down the height of a sheet fed in this direction. */
static int nup_grid(int nup, int feed, int *across, int *down)
{
    int short_side, long_side;
    if (!nup_counts(nup, &short_side, &long_side) || (feed != 0 && feed != 1)) {
        return 0;
    }
    *across = feed == 0 ? short_side : long_side;
    *down = feed == 0 ? long_side : short_side;
    return 1;
}

/* Whether the tiles of this count have the other shape than the sheet (pages then turned). */
static int nup_turns_page(int nup)
{
    return nup == 2 || nup == 6 || nup == 8;
}

/* Affine transform: x' = m[0] x + m[1] y + m[2], y' = m[3] x + m[4] y + m[5]. */
static void affine_set(double m[6], double a, double b, double c, double d, double e, double f)
{
    m[0] = a; m[1] = b; m[2] = c; m[3] = d; m[4] = e; m[5] = f;
}

/* m = p after m */
static void affine_then(double m[6], const double p[6])
{
    double r[6];
    r[0] = p[0] * m[0] + p[1] * m[3];
    r[1] = p[0] * m[1] + p[1] * m[4];
    r[2] = p[0] * m[2] + p[1] * m[5] + p[2];
    r[3] = p[3] * m[0] + p[4] * m[3];
    r[4] = p[3] * m[1] + p[4] * m[4];
    r[5] = p[3] * m[2] + p[4] * m[5] + p[5];
    for (int i = 0; i < 6; i++) {
        m[i] = r[i];
    }
}

/* Raw image (w x h) to the upright image, as the EXIF orientation says. */
static void exif_transform(double m[6], int exif, double w, double h)
{
    switch (exif) {
    case 2: affine_set(m, -1, 0, w, 0, 1, 0); break;     /* mirrored left-right */
    case 3: affine_set(m, -1, 0, w, 0, -1, h); break;    /* turned 180 */
    case 4: affine_set(m, 1, 0, 0, 0, -1, h); break;     /* mirrored top-bottom */
    case 5: affine_set(m, 0, 1, 0, 1, 0, 0); break;      /* transposed */
    case 6: affine_set(m, 0, -1, h, 1, 0, 0); break;     /* turned 90 clockwise */
    case 7: affine_set(m, 0, -1, h, -1, 0, w); break;    /* transversed */
    case 8: affine_set(m, 0, 1, 0, -1, 0, w); break;     /* turned 270 clockwise */
    default: affine_set(m, 1, 0, 0, 0, 1, 0); break;
    }
}

static double call_double(JNIEnv *env, jobject obj, const char *name)
{
    jclass cls = (*env)->GetObjectClass(env, obj);
    jmethodID id = (*env)->GetMethodID(env, cls, name, "()D");
    (*env)->DeleteLocalRef(env, cls);
    return id != NULL ? (*env)->CallDoubleMethod(env, obj, id) : 0.0;
}

static int call_int(JNIEnv *env, jobject obj, const char *name)
{
    jclass cls = (*env)->GetObjectClass(env, obj);
    jmethodID id = (*env)->GetMethodID(env, cls, name, "()I");
    (*env)->DeleteLocalRef(env, cls);
    return id != NULL ? (*env)->CallIntMethod(env, obj, id) : 0;
}

static int call_boolean(JNIEnv *env, jobject obj, const char *name)
{
    jclass cls = (*env)->GetObjectClass(env, obj);
    jmethodID id = (*env)->GetMethodID(env, cls, name, "()Z");
    (*env)->DeleteLocalRef(env, cls);
    return id != NULL && (*env)->CallBooleanMethod(env, obj, id);
}

JNIEXPORT jfloatArray JNICALL
Java_jp_co_fenrovex_android_cnml_image_transform_CNMLTransformCoordinater_nativeCnmlTransformGetNUpRenderTransform(
        JNIEnv *env, jclass cls, jobject input, jobject output)
{
    if (input == NULL || output == NULL) {
        return NULL;
    }
    double iw = call_double(env, input, "getPageSize_dRight") - call_double(env, input, "getPageSize_dLeft");
    double ih = call_double(env, input, "getPageSize_dBottom") - call_double(env, input, "getPageSize_dTop");
    int exif = call_int(env, input, "getExifOrientation");
    int page = call_int(env, input, "getCurrentPage");

    double paper_l = call_double(env, output, "getPageSize_dLeft");
    double paper_t = call_double(env, output, "getPageSize_dTop");
    double paper_r = call_double(env, output, "getPageSize_dRight");
    double paper_b = call_double(env, output, "getPageSize_dBottom");
    double area_l = call_double(env, output, "getPrintArea_dLeft");
    double area_t = call_double(env, output, "getPrintArea_dTop");
    double area_r = call_double(env, output, "getPrintArea_dRight");
    double area_b = call_double(env, output, "getPrintArea_dBottom");
    int reverse = call_boolean(env, output, "isReversRotate");
    int orientation = call_int(env, output, "getOrientation");
    int nup = call_int(env, output, "getNupNum");
    int feed = call_int(env, output, "getFeedDirection");
    if ((*env)->ExceptionCheck(env)) {
        return NULL;
    }

    int across, down;
    int sheet_w = (int) (paper_r - paper_l);
    int sheet_h = (int) (paper_b - paper_t);
    if (iw <= 0 || ih <= 0 || page < 1 || sheet_w <= 0 || sheet_h <= 0 || !nup_grid(nup, feed, &across, &down)) {
        return NULL;
    }

    /* Which tile of the sheet this page takes. */
    int sheet_tall = feed == 0;
    int view_tall = orientation == 0 ? 1 : orientation == 1 ? 0 : sheet_tall;
    int turned = view_tall != sheet_tall;
    int k = (page - 1) % nup;
    int view_cols = turned ? down : across;
    int vc = k % view_cols;
    int vr = k / view_cols;
    int col = turned ? across - 1 - vr : vc;
    int row = turned ? vc : vr;

    int base_w = sheet_w / across;
    int base_h = sheet_h / down;
    double tile_l = paper_l + col * base_w;
    double tile_r = col == across - 1 ? paper_r : tile_l + base_w;
    double tile_t = paper_t + row * base_h;
    double tile_b = row == down - 1 ? paper_b : tile_t + base_h;
    /* the part of the tile inside the printable area */
    double l = fmax(tile_l, area_l), r = fmin(tile_r, area_r);
    double t = fmax(tile_t, area_t), b = fmin(tile_b, area_b);
    if (r <= l || b <= t) {
        l = tile_l; r = tile_r; t = tile_t; b = tile_b;
    }

    /* Upright image size, then its size on the sheet. */
    double uw = exif >= 5 && exif <= 8 ? ih : iw;
    double uh = exif >= 5 && exif <= 8 ? iw : ih;
    double fw = turned ? uh : uw;
    double fh = turned ? uw : uh;
    double scale = fmin((r - l) / fw, (b - t) / fh);

    double m[6], step[6];
    exif_transform(m, exif, iw, ih);
    affine_set(step, scale, 0, 0, 0, scale, 0);
    affine_then(m, step);
    if (turned) {
        affine_set(step, 0, -1, scale * uh, 1, 0, 0);
        affine_then(m, step);
    }
    affine_set(step, 1, 0, l + ((r - l) - scale * fw) / 2.0, 0, 1, t + ((b - t) - scale * fh) / 2.0);
    affine_then(m, step);
    if (reverse && ((page - 1) / nup) % 2 == 1) {
        affine_set(step, -1, 0, paper_l + paper_r, 0, -1, paper_t + paper_b);
        affine_then(m, step);
    }

    jfloat values[9] = {
        (jfloat) m[0], (jfloat) m[1], (jfloat) m[2],
        (jfloat) m[3], (jfloat) m[4], (jfloat) m[5],
        0.0f, 0.0f, 1.0f
    };
    jfloatArray result = (*env)->NewFloatArray(env, 9);
    if (result != NULL) {
        (*env)->SetFloatArrayRegion(env, result, 0, 9, values);
    }
    return result;
}

JNIEXPORT jint JNICALL
Java_jp_co_fenrovex_android_cnml_image_transform_CNMLTransformCoordinater_nativeCnmlTransformGetNupOrientation(
        JNIEnv *env, jclass cls, jint inputOrientation, jint exifOrientation)
{
    int turned = exifOrientation >= 5 && exifOrientation <= 8;
    return (inputOrientation != 0) ^ turned;
}

JNIEXPORT jint JNICALL
Java_jp_co_fenrovex_android_cnml_image_transform_CNMLTransformCoordinater_nativeCnmlTransformGetOutputPageInfoOrientation(
        JNIEnv *env, jclass cls, jint inputOrientation, jint exifOrientation, jint nup, jint pageOrientation)
{
    if (pageOrientation == 0 || pageOrientation == 1) {
        return pageOrientation;
    }
    /* automatic: the sheet is held so that the tiles have the shape of the upright image */
    int turned = exifOrientation >= 5 && exifOrientation <= 8;
    int image_tall = (inputOrientation != 0) ^ turned;
    int sheet_tall = nup_turns_page(nup) ? !image_tall : image_tall;
    return sheet_tall ? 0 : 1;
}

JNIEXPORT jintArray JNICALL
Java_jp_co_fenrovex_android_cnml_image_transform_CNMLTransformCoordinater_nativeCnmlTransformGetOutputPageNupInfoWithFeedDir(
        JNIEnv *env, jclass cls, jint nup, jint outputOrientation, jint feedDirection, jint nupOrientation)
{
    int across, down;
    if (!nup_grid(nup, feedDirection, &across, &down)) {
        return NULL;
    }
    jint values[2] = { across, down };
    jintArray result = (*env)->NewIntArray(env, 2);
    if (result != NULL) {
        (*env)->SetIntArrayRegion(env, result, 0, 2, values);
    }
    return result;
}
