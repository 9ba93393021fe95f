/*
 * Stand-in for the document detection of libgst that
 * jp.co.fenrovex.android.cnml.gst.operation.CNMLGSTDetectQuadAndLinesOperation calls:
 *   nativeGetQuadrangleAndLines - finds a light sheet on a darker background in the pixels:
 *     1. grey levels, and a threshold between paper and background by Otsu's method;
 *     2. the largest connected region brighter than the threshold is the document;
 *     3. its corners are the region's extremes of x+y and x-y;
 *     4. each side of that quadrangle is the one snap line of its set.
 *   Where nothing stands out (the two classes lie close together, or no bright region covers a
 *   twentieth of the picture) it answers 2, no document found: the Java side then shows its
 *   detection error.
 *
 * Pixels arrive as 4 bytes per pixel (srcLen = width * 4 * height) with the colour in the first
 * three; the grey level weighs them 1:2:1, which holds for RGBA and BGRA alike.
 * Quad: int[8] = x0,y0 .. x3,y3 in the Java side's corner order: top-left, top-right,
 * bottom-right, bottom-left. Lines: int[200] = up to 50 segments sx,sy,ex,ey, ended by the first
 * zero-length entry. The sets first..fourth hold the left, top, right and bottom side.
 * Returns 0 on success, 1 for unusable input, 2 when no document is found.
 */
#include <jni.h>
#include <stdlib.h>

#define GST_LINE_INTS 200
#define MIN_CLASS_GAP 24      /* grey levels between the paper and background means */
#define MIN_AREA_SHARE 20     /* the region covers at least 1/20 of the picture */

static int put_line(JNIEnv *env, jintArray array, jint sx, jint sy, jint ex, jint ey)
{
    jint line[GST_LINE_INTS] = { sx, sy, ex, ey };   /* the rest stays 0: the list ends after one line */

    if (array == NULL || (*env)->GetArrayLength(env, array) < GST_LINE_INTS)
        return 1;
    (*env)->SetIntArrayRegion(env, array, 0, GST_LINE_INTS, line);
    return 0;
}

/* Otsu's threshold of a 256-bin histogram; gap receives the distance between the class means. */
static int otsu(const unsigned long hist[256], unsigned long total, int *gap)
{
    double sum = 0, sum_low = 0, best = -1;
    unsigned long low = 0;
    int v, threshold = 0;

    for (v = 0; v < 256; v++)
        sum += (double) v * hist[v];
    *gap = 0;
    for (v = 0; v < 255; v++) {
        double mean_low, mean_high, between;
        low += hist[v];
        sum_low += (double) v * hist[v];
        if (low == 0 || low == total)
            continue;
        mean_low = sum_low / low;
        mean_high = (sum - sum_low) / (total - low);
        between = (double) low * (total - low) * (mean_high - mean_low) * (mean_high - mean_low);
        if (between > best) {
            best = between;
            threshold = v;
            *gap = (int) (mean_high - mean_low);
        }
    }
    return threshold;
}

JNIEXPORT jint JNICALL
Java_jp_co_fenrovex_android_cnml_gst_operation_CNMLGSTDetectQuadAndLinesOperation_nativeGetQuadrangleAndLines(
        JNIEnv *env, jobject self, jbyteArray src, jint srcLen, jint width, jint height,
        jintArray quad, jintArray first, jintArray second, jintArray third, jintArray fourth)
{
    unsigned long hist[256] = { 0 };
    unsigned long total, best_size = 0;
    unsigned char *grey;
    int *label, *queue;
    jbyte *pixels;
    jint corners[8];
    int threshold, gap, next_label = 0, best_label = 0, result = 0;
    long i, n;
    long tl = 0, tr = 0, br = 0, bl = 0;

    (void) self;
    if (src == NULL || quad == NULL || width <= 1 || height <= 1)
        return 1;
    if ((jlong) width * 4 * height > (jlong) srcLen || (*env)->GetArrayLength(env, src) < srcLen)
        return 1;
    if ((*env)->GetArrayLength(env, quad) < 8)
        return 1;

    total = (unsigned long) width * height;
    grey = malloc(total);
    label = calloc(total, sizeof(int));
    queue = malloc(total * sizeof(int));
    pixels = (*env)->GetByteArrayElements(env, src, NULL);
    if (grey == NULL || label == NULL || queue == NULL || pixels == NULL) {
        result = 1;
        goto done;
    }

    /* 1. grey levels and the paper/background threshold */
    for (i = 0; i < (long) total; i++) {
        const unsigned char *p = (const unsigned char *) pixels + i * 4;
        grey[i] = (unsigned char) ((p[0] + 2 * p[1] + p[2]) / 4);
        hist[grey[i]]++;
    }
    threshold = otsu(hist, total, &gap);
    if (gap < MIN_CLASS_GAP) {
        result = 2;
        goto done;
    }

    /* 2. the largest 4-connected bright region */
    for (i = 0; i < (long) total; i++) {
        long head = 0, tail = 0;
        if (grey[i] <= threshold || label[i] != 0)
            continue;
        label[i] = ++next_label;
        queue[tail++] = (int) i;
        while (head < tail) {
            long at = queue[head++];
            long x = at % width, y = at / width;
            long around[4] = { x > 0 ? at - 1 : -1, x < width - 1 ? at + 1 : -1,
                               y > 0 ? at - width : -1, y < height - 1 ? at + width : -1 };
            int k;
            for (k = 0; k < 4; k++) {
                n = around[k];
                if (n >= 0 && label[n] == 0 && grey[n] > threshold) {
                    label[n] = next_label;
                    queue[tail++] = (int) n;
                }
            }
        }
        if ((unsigned long) tail > best_size) {
            best_size = (unsigned long) tail;
            best_label = next_label;
        }
    }
    if (best_size * MIN_AREA_SHARE < total) {
        result = 2;
        goto done;
    }

    /* 3. corners: extremes of x+y and x-y over the region */
    {
        long min_sum = -1, max_sum = -1, min_diff = 0, max_diff = 0;
        for (i = 0; i < (long) total; i++) {
            long x = i % width, y = i / width;
            if (label[i] != best_label)
                continue;
            if (min_sum < 0) {
                min_sum = max_sum = x + y;
                min_diff = max_diff = x - y;
                tl = br = tr = bl = i;
                continue;
            }
            if (x + y < min_sum) { min_sum = x + y; tl = i; }
            if (x + y > max_sum) { max_sum = x + y; br = i; }
            if (x - y > max_diff) { max_diff = x - y; tr = i; }
            if (x - y < min_diff) { min_diff = x - y; bl = i; }
        }
    }
    corners[0] = (jint) (tl % width); corners[1] = (jint) (tl / width);
    corners[2] = (jint) (tr % width); corners[3] = (jint) (tr / width);
    corners[4] = (jint) (br % width); corners[5] = (jint) (br / width);
    corners[6] = (jint) (bl % width); corners[7] = (jint) (bl / width);
    (*env)->SetIntArrayRegion(env, quad, 0, 8, corners);

    /* 4. the quadrangle's sides as snap lines */
    if (put_line(env, first, corners[0], corners[1], corners[6], corners[7])            /* left */
            || put_line(env, second, corners[0], corners[1], corners[2], corners[3])    /* top */
            || put_line(env, third, corners[2], corners[3], corners[4], corners[5])     /* right */
            || put_line(env, fourth, corners[6], corners[7], corners[4], corners[5]))   /* bottom */
        result = 1;

done:
    free(grey);
    free(label);
    free(queue);
    if (pixels != NULL)
        (*env)->ReleaseByteArrayElements(env, src, pixels, JNI_ABORT);
    return result;
}
