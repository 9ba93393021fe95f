/*
 * Stand-in for the document detection of libgst that
 * jp.co.fenrovex.android.cnml.gst.operation.CNMLGSTDetectQuadAndLinesOperation calls:
 *   nativeGetQuadrangleAndLines - a plain stand-in: real document-edge detection would be an engine
 *                                 of its own. It proposes the image rectangle inset by 1/20 of each
 *                                 side as the quadrangle, and for each side of that quadrangle the
 *                                 matching image border as the one snap line, so the figure view has
 *                                 handles inside the image and edges that snap to the borders.
 *
 * Pixels arrive as 4 bytes per pixel (srcLen = width * 4 * height); they are only checked for size.
 * Quad: int[8] = x0,y0 .. x3,y3. Lines: int[200] = up to 50 segments sx,sy,ex,ey, ended by the first
 * zero-length entry. The Java side names the sets first..fourth; with its corner order (top-left,
 * top-right, bottom-right, bottom-left) they snap the left, top, right and bottom edge.
 * Returns 0 on success, 1 for unusable input.
 */
#include <jni.h>

#define GST_LINE_INTS 200

static int put_line(JNIEnv *env, jintArray array, jint sx, jint sy, jint ex, jint ey)
{
    jint line[GST_LINE_INTS] = { sx, sy, ex, ey };   /* the rest stays 0: the list ends after one line */

    if (array == NULL || (*env)->GetArrayLength(env, array) < GST_LINE_INTS)
        return 1;
    (*env)->SetIntArrayRegion(env, array, 0, GST_LINE_INTS, line);
    return 0;
}

JNIEXPORT jint JNICALL
Java_jp_co_fenrovex_android_cnml_gst_operation_CNMLGSTDetectQuadAndLinesOperation_nativeGetQuadrangleAndLines(
        JNIEnv *env, jobject self, jbyteArray src, jint srcLen, jint width, jint height,
        jintArray quad, jintArray first, jintArray second, jintArray third, jintArray fourth)
{
    jint corners[8];
    jint mx, my, r, b;

    (void) self;
    if (src == NULL || quad == NULL || width <= 1 || height <= 1)
        return 1;
    if ((jlong) width * 4 * height > (jlong) srcLen || (*env)->GetArrayLength(env, src) < srcLen)
        return 1;
    if ((*env)->GetArrayLength(env, quad) < 8)
        return 1;

    mx = width / 20;
    my = height / 20;
    r = width - 1;
    b = height - 1;
    corners[0] = mx;     corners[1] = my;       /* top-left */
    corners[2] = r - mx; corners[3] = my;       /* top-right */
    corners[4] = r - mx; corners[5] = b - my;   /* bottom-right */
    corners[6] = mx;     corners[7] = b - my;   /* bottom-left */
    (*env)->SetIntArrayRegion(env, quad, 0, 8, corners);

    if (put_line(env, first, 0, 0, 0, b)            /* left border */
            || put_line(env, second, 0, 0, r, 0)    /* top border */
            || put_line(env, third, r, 0, r, b)     /* right border */
            || put_line(env, fourth, 0, b, r, b))   /* bottom border */
        return 1;
    return 0;
}
