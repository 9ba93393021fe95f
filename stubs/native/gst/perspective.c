/*
 * Stand-in for the perspective correction of libgst that
 * jp.co.fenrovex.android.cnml.gst.operation.CNMLGSTCorrectPerspectiveOperation calls:
 *   nativegetRectSize        - size of the upright rectangle the quadrangle maps to: the longer of
 *                              each pair of opposite sides, then for paper AB (1:sqrt 2) or LETTER
 *                              (8.5:11) the short side taken from the long one; bounded by the pixel
 *                              count of the source image (size in = {bmpW, bmpH}, out = {outW, outH}).
 *   nativeCorrectPerspective - fills the output with the quadrangle of the source pulled straight: a
 *                              homography from the output rectangle onto the quadrangle, sampled
 *                              bilinearly.
 *
 * Corners: int[8] = x0,y0 .. x3,y3 in image pixels, in any order (sorted here into top-left,
 * top-right, bottom-right, bottom-left). Pixels are 4 bytes each in the bitmap's own layout; every
 * byte is interpolated alike, so no channel position is assumed and an opaque alpha stays opaque.
 * Both return 0 on success, 1 for unusable input.
 */
#include <jni.h>
#include <math.h>
#include <stdlib.h>

#define PAPER_AUTO   0
#define PAPER_AB     1
#define PAPER_LETTER 2

typedef struct { double x, y; } gst_point;

/* Sorts four points by angle around their centre (clockwise on screen, y down), starting at the
 * point nearest the top-left (smallest x + y). */
static void order_corners(const jint *in, gst_point out[4])
{
    gst_point p[4];
    double cx = 0, cy = 0, ang[4];
    int i, j, start = 0;

    for (i = 0; i < 4; i++) {
        p[i].x = in[2 * i];
        p[i].y = in[2 * i + 1];
        cx += p[i].x / 4;
        cy += p[i].y / 4;
    }
    for (i = 0; i < 4; i++)
        ang[i] = atan2(p[i].y - cy, p[i].x - cx);
    for (i = 1; i < 4; i++) {            /* insertion sort by angle */
        for (j = i; j > 0 && ang[j - 1] > ang[j]; j--) {
            double ta = ang[j]; gst_point tp = p[j];
            ang[j] = ang[j - 1]; p[j] = p[j - 1];
            ang[j - 1] = ta; p[j - 1] = tp;
        }
    }
    for (i = 1; i < 4; i++)
        if (p[i].x + p[i].y < p[start].x + p[start].y)
            start = i;
    for (i = 0; i < 4; i++)
        out[i] = p[(start + i) % 4];
}

static double dist(gst_point a, gst_point b)
{
    return hypot(a.x - b.x, a.y - b.y);
}

static int read_corners(JNIEnv *env, jintArray corners, gst_point q[4])
{
    jint c[8];

    if (corners == NULL || (*env)->GetArrayLength(env, corners) < 8)
        return 1;
    (*env)->GetIntArrayRegion(env, corners, 0, 8, c);
    order_corners(c, q);
    return 0;
}

JNIEXPORT jint JNICALL
Java_jp_co_fenrovex_android_cnml_gst_operation_CNMLGSTCorrectPerspectiveOperation_nativegetRectSize(
        JNIEnv *env, jobject self, jint paperType, jintArray corners, jintArray size)
{
    gst_point q[4];
    jint wh[2];
    double w, h, ratio, longer, limit, area;

    (void) self;
    if (read_corners(env, corners, q) != 0 || size == NULL || (*env)->GetArrayLength(env, size) < 2)
        return 1;
    (*env)->GetIntArrayRegion(env, size, 0, 2, wh);
    if (wh[0] <= 0 || wh[1] <= 0)
        return 1;

    w = fmax(dist(q[0], q[1]), dist(q[3], q[2]));
    h = fmax(dist(q[0], q[3]), dist(q[1], q[2]));
    if (w < 1 || h < 1)
        return 1;

    if (paperType == PAPER_AB || paperType == PAPER_LETTER) {
        ratio = paperType == PAPER_AB ? sqrt(2.0) : 11.0 / 8.5;
        longer = fmax(w, h);
        if (w >= h) {
            w = longer;
            h = longer / ratio;
        } else {
            h = longer;
            w = longer / ratio;
        }
    } else if (paperType != PAPER_AUTO) {
        return 1;
    }

    /* No more pixels than the source has: the Java side allocates outW * 4 * outH bytes. */
    limit = (double) wh[0] * wh[1];
    area = w * h;
    if (area > limit) {
        w *= sqrt(limit / area);
        h *= sqrt(limit / area);
    }
    wh[0] = (jint) fmax(1, floor(w + 0.5));
    wh[1] = (jint) fmax(1, floor(h + 0.5));
    (*env)->SetIntArrayRegion(env, size, 0, 2, wh);
    return 0;
}

/* Maps the unit square onto q (0,0)->q0, (1,0)->q1, (1,1)->q2, (0,1)->q3 (Heckbert's closed form).
 * m = {a, b, c, d, e, f, g, h}: x = (a u + b v + c) / (g u + h v + 1), y = (d u + e v + f) / (..). */
static int square_to_quad(const gst_point q[4], double m[8])
{
    double sx = q[0].x - q[1].x + q[2].x - q[3].x;
    double sy = q[0].y - q[1].y + q[2].y - q[3].y;
    double dx1, dx2, dy1, dy2, den;

    if (fabs(sx) < 1e-9 && fabs(sy) < 1e-9) {
        m[0] = q[1].x - q[0].x; m[1] = q[2].x - q[1].x; m[2] = q[0].x;
        m[3] = q[1].y - q[0].y; m[4] = q[2].y - q[1].y; m[5] = q[0].y;
        m[6] = 0; m[7] = 0;
        return 0;
    }
    dx1 = q[1].x - q[2].x; dx2 = q[3].x - q[2].x;
    dy1 = q[1].y - q[2].y; dy2 = q[3].y - q[2].y;
    den = dx1 * dy2 - dx2 * dy1;
    if (fabs(den) < 1e-12)
        return 1;
    m[6] = (sx * dy2 - dx2 * sy) / den;
    m[7] = (dx1 * sy - sx * dy1) / den;
    m[0] = q[1].x - q[0].x + m[6] * q[1].x;
    m[1] = q[3].x - q[0].x + m[7] * q[3].x;
    m[2] = q[0].x;
    m[3] = q[1].y - q[0].y + m[6] * q[1].y;
    m[4] = q[3].y - q[0].y + m[7] * q[3].y;
    m[5] = q[0].y;
    return 0;
}

JNIEXPORT jint JNICALL
Java_jp_co_fenrovex_android_cnml_gst_operation_CNMLGSTCorrectPerspectiveOperation_nativeCorrectPerspective(
        JNIEnv *env, jobject self, jbyteArray input, jint inputLen, jintArray inputSize,
        jintArray corners, jintArray rectSize, jbyteArray output)
{
    gst_point q[4];
    double m[8];
    jint in_wh[2], out_wh[2];
    jint w, h, ow, oh, x, y, k;
    jbyte *src, *dst;

    (void) self;
    if (input == NULL || output == NULL || inputSize == NULL || rectSize == NULL
            || (*env)->GetArrayLength(env, inputSize) < 2 || (*env)->GetArrayLength(env, rectSize) < 2
            || read_corners(env, corners, q) != 0)
        return 1;
    (*env)->GetIntArrayRegion(env, inputSize, 0, 2, in_wh);
    (*env)->GetIntArrayRegion(env, rectSize, 0, 2, out_wh);
    w = in_wh[0]; h = in_wh[1]; ow = out_wh[0]; oh = out_wh[1];
    if (w <= 0 || h <= 0 || ow <= 0 || oh <= 0
            || (jlong) w * 4 * h > (jlong) inputLen
            || (*env)->GetArrayLength(env, input) < inputLen
            || (*env)->GetArrayLength(env, output) < (jlong) ow * 4 * oh)
        return 1;
    if (square_to_quad(q, m) != 0)
        return 1;

    src = (*env)->GetByteArrayElements(env, input, NULL);
    dst = (*env)->GetByteArrayElements(env, output, NULL);
    if (src == NULL || dst == NULL) {
        if (src != NULL)
            (*env)->ReleaseByteArrayElements(env, input, src, JNI_ABORT);
        if (dst != NULL)
            (*env)->ReleaseByteArrayElements(env, output, dst, JNI_ABORT);
        return 1;
    }

    for (y = 0; y < oh; y++) {
        double v = oh > 1 ? (double) y / (oh - 1) : 0.5;
        for (x = 0; x < ow; x++) {
            double u = ow > 1 ? (double) x / (ow - 1) : 0.5;
            double den = m[6] * u + m[7] * v + 1;
            double sx = (m[0] * u + m[1] * v + m[2]) / den;
            double sy = (m[3] * u + m[4] * v + m[5]) / den;
            int x0, y0, x1, y1;
            double fx, fy;
            const unsigned char *p00, *p01, *p10, *p11;
            unsigned char *d = (unsigned char *) dst + ((size_t) y * ow + x) * 4;

            sx = fmin(fmax(sx, 0), w - 1);
            sy = fmin(fmax(sy, 0), h - 1);
            x0 = (int) sx; y0 = (int) sy;
            x1 = x0 + 1 < w ? x0 + 1 : x0;
            y1 = y0 + 1 < h ? y0 + 1 : y0;
            fx = sx - x0; fy = sy - y0;
            p00 = (const unsigned char *) src + ((size_t) y0 * w + x0) * 4;
            p01 = (const unsigned char *) src + ((size_t) y0 * w + x1) * 4;
            p10 = (const unsigned char *) src + ((size_t) y1 * w + x0) * 4;
            p11 = (const unsigned char *) src + ((size_t) y1 * w + x1) * 4;
            for (k = 0; k < 4; k++) {
                double top = p00[k] + (p01[k] - p00[k]) * fx;
                double bottom = p10[k] + (p11[k] - p10[k]) * fx;
                d[k] = (unsigned char) (top + (bottom - top) * fy + 0.5);
            }
        }
    }

    (*env)->ReleaseByteArrayElements(env, input, src, JNI_ABORT);
    (*env)->ReleaseByteArrayElements(env, output, dst, 0);
    return 0;
}
