/*
 * Stand-in for the brightness correction of libgst that
 * jp.co.fenrovex.android.cnml.gst.operation.CNMLGSTCorrectBrightnessOperation calls:
 *   nativeCorrectBrightness - flattens uneven lighting and stretches the contrast:
 *     1. the background (paper or board) brightness is estimated on a coarse grid of blocks as a
 *        high percentile of each block, smoothed, and interpolated bilinearly back to every pixel;
 *     2. each value is divided by its background (the background becomes white);
 *     3. the three colour channels are stretched by one common range, so that a low percentile of
 *        all their values becomes 0 and a high one 255; colours keep their hue. The range keeps a
 *        floor of MIN_RANGE levels (the low end goes down to the high end less MIN_RANGE), so that
 *        a mostly plain sheet, whose low percentile falls on paper too, stays neutral near white.
 *   The types differ in how hard they stretch: 0 DOCUMENT gently, 1 WHITE_BOARD_1 and
 *   2 WHITE_BOARD_2 more, to lift faint pen strokes from a grey board.
 *
 * Pixels are 4 bytes each as the bitmap copies them out: three colour bytes, then alpha. Steps 1
 * and 2 treat each byte position alike (an opaque alpha is its own background and stays 255);
 * step 3 leaves alpha unchanged.
 * Returns 0 on success, 1 for unusable input, 2 for an unknown type.
 */
#include <jni.h>
#include <stdlib.h>
#include <string.h>

#define GRID_MIN_BLOCK 8
#define GRID_BLOCKS    16
#define MIN_RANGE      96

typedef struct {
    double background_pct;   /* percentile of a block taken as its background */
    double low_pct;          /* percentile stretched to 0 */
    double high_pct;         /* percentile stretched to 255 */
} bright_params;

static const bright_params PARAMS[3] = {
    { 0.90, 0.01, 0.99 },    /* DOCUMENT */
    { 0.90, 0.04, 0.90 },    /* WHITE_BOARD_1 */
    { 0.85, 0.08, 0.85 },    /* WHITE_BOARD_2 */
};

/* Value at or below which the given share of a 256-bin histogram lies. */
static int percentile(const unsigned int hist[256], unsigned long total, double pct)
{
    unsigned long target = (unsigned long) (pct * (total - 1)), seen = 0;
    int v;

    for (v = 0; v < 256; v++) {
        seen += hist[v];
        if (seen > target)
            return v;
    }
    return 255;
}

JNIEXPORT jint JNICALL
Java_jp_co_fenrovex_android_cnml_gst_operation_CNMLGSTCorrectBrightnessOperation_nativeCorrectBrightness(
        JNIEnv *env, jobject self, jbyteArray input, jint inputLen, jintArray size, jint type,
        jbyteArray output)
{
    const bright_params *prm;
    jint wh[2];
    int w, h, block, gw, gh, gx, gy, x, y, k;
    float *grid, *smooth;
    unsigned char lut[256];
    unsigned int (*hist)[256];
    jbyte *src, *dst;

    (void) self;
    if (type < 0 || type > 2)
        return 2;
    prm = &PARAMS[type];
    if (input == NULL || output == NULL || size == NULL || (*env)->GetArrayLength(env, size) < 2)
        return 1;
    (*env)->GetIntArrayRegion(env, size, 0, 2, wh);
    w = wh[0];
    h = wh[1];
    if (w <= 0 || h <= 0 || (jlong) w * 4 * h > (jlong) inputLen
            || (*env)->GetArrayLength(env, input) < inputLen
            || (*env)->GetArrayLength(env, output) < (jlong) w * 4 * h)
        return 1;

    block = (w < h ? w : h) / GRID_BLOCKS;
    if (block < GRID_MIN_BLOCK)
        block = GRID_MIN_BLOCK;
    gw = (w + block - 1) / block;
    gh = (h + block - 1) / block;
    grid = malloc(sizeof(float) * gw * gh * 4);
    smooth = malloc(sizeof(float) * gw * gh * 4);
    hist = calloc(4, sizeof(*hist));
    src = (*env)->GetByteArrayElements(env, input, NULL);
    dst = (*env)->GetByteArrayElements(env, output, NULL);
    if (grid == NULL || smooth == NULL || hist == NULL || src == NULL || dst == NULL) {
        free(grid);
        free(smooth);
        free(hist);
        if (src != NULL)
            (*env)->ReleaseByteArrayElements(env, input, src, JNI_ABORT);
        if (dst != NULL)
            (*env)->ReleaseByteArrayElements(env, output, dst, JNI_ABORT);
        return 1;
    }

    /* 1. background per block and byte position */
    for (gy = 0; gy < gh; gy++) {
        for (gx = 0; gx < gw; gx++) {
            int x_end = (gx + 1) * block < w ? (gx + 1) * block : w;
            int y_end = (gy + 1) * block < h ? (gy + 1) * block : h;
            unsigned long count = (unsigned long) (x_end - gx * block) * (y_end - gy * block);

            memset(hist, 0, 4 * sizeof(*hist));
            for (y = gy * block; y < y_end; y++) {
                const unsigned char *p = (const unsigned char *) src + ((size_t) y * w + gx * block) * 4;
                for (x = gx * block; x < x_end; x++, p += 4)
                    for (k = 0; k < 4; k++)
                        hist[k][p[k]]++;
            }
            for (k = 0; k < 4; k++)
                grid[(gy * gw + gx) * 4 + k] = (float) percentile(hist[k], count, prm->background_pct);
        }
    }
    /* 3 x 3 mean over the grid, so one dark block (a photo, a large drawing) does not dent it */
    for (gy = 0; gy < gh; gy++) {
        for (gx = 0; gx < gw; gx++) {
            for (k = 0; k < 4; k++) {
                float sum = 0;
                int n = 0, dx, dy;
                for (dy = -1; dy <= 1; dy++)
                    for (dx = -1; dx <= 1; dx++)
                        if (gy + dy >= 0 && gy + dy < gh && gx + dx >= 0 && gx + dx < gw) {
                            sum += grid[((gy + dy) * gw + gx + dx) * 4 + k];
                            n++;
                        }
                smooth[(gy * gw + gx) * 4 + k] = sum / n;
            }
        }
    }

    /* 2. divide by the background interpolated between block centres */
    memset(hist, 0, 4 * sizeof(*hist));
    for (y = 0; y < h; y++) {
        float fy = ((float) y + 0.5f) / block - 0.5f;
        int y0 = fy < 0 ? 0 : (int) fy;
        int y1 = y0 + 1 < gh ? y0 + 1 : y0;
        float ty = fy < 0 ? 0 : fy - y0;
        if (ty > 1)
            ty = 1;
        for (x = 0; x < w; x++) {
            float fx = ((float) x + 0.5f) / block - 0.5f;
            int x0 = fx < 0 ? 0 : (int) fx;
            int x1 = x0 + 1 < gw ? x0 + 1 : x0;
            float tx = fx < 0 ? 0 : fx - x0;
            size_t at = ((size_t) y * w + x) * 4;
            if (tx > 1)
                tx = 1;
            for (k = 0; k < 4; k++) {
                float top = smooth[(y0 * gw + x0) * 4 + k]
                        + (smooth[(y0 * gw + x1) * 4 + k] - smooth[(y0 * gw + x0) * 4 + k]) * tx;
                float bottom = smooth[(y1 * gw + x0) * 4 + k]
                        + (smooth[(y1 * gw + x1) * 4 + k] - smooth[(y1 * gw + x0) * 4 + k]) * tx;
                float bg = top + (bottom - top) * ty;
                float v = ((unsigned char) src[at + k]) * 255.0f / (bg < 16 ? 16 : bg);
                unsigned char out = (unsigned char) (v > 255 ? 255 : v + 0.5f);
                dst[at + k] = (jbyte) out;
                hist[k][out]++;
            }
        }
    }

    /* 3. one contrast stretch for the three colour channels */
    for (k = 1; k < 3; k++)
        for (x = 0; x < 256; x++)
            hist[0][x] += hist[k][x];
    {
        int lo = percentile(hist[0], (unsigned long) w * h * 3, prm->low_pct);
        int hi = percentile(hist[0], (unsigned long) w * h * 3, prm->high_pct);
        int v;
        if (lo > hi - MIN_RANGE)
            lo = hi - MIN_RANGE < 0 ? 0 : hi - MIN_RANGE;
        for (v = 0; v < 256; v++) {
            if (hi <= lo)
                lut[v] = (unsigned char) v;             /* no range: unchanged */
            else if (v <= lo)
                lut[v] = 0;
            else if (v >= hi)
                lut[v] = 255;
            else
                lut[v] = (unsigned char) ((v - lo) * 255 / (hi - lo));
        }
    }
    for (y = 0; y < h; y++) {
        unsigned char *p = (unsigned char *) dst + (size_t) y * w * 4;
        for (x = 0; x < w; x++, p += 4)
            for (k = 0; k < 3; k++)
                p[k] = lut[p[k]];
    }

    free(grid);
    free(smooth);
    free(hist);
    (*env)->ReleaseByteArrayElements(env, input, src, JNI_ABORT);
    (*env)->ReleaseByteArrayElements(env, output, dst, 0);
    return 0;
}
