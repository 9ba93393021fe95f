/*
 * Runs a native detector on a bitmap's raw pixels to find a four-corner region and four groups of
 * line segments, then hands the outcome to a fragment on the main thread. run() checks the inputs
 * and copies the pixels into a byte array. It then calls nativeGetQuadrangleAndLines with
 * fixed-size int arrays and, on a zero return code, turns them into the public quadrangle, the
 * four line lists and the image size. deliverResult reads those public fields from a runnable
 * posted to the main looper. It removes the cacheKey entry from CorrectionService.pendingTasks
 * whenever a listener is present.
 */
package jp.co.fenrovex.android.cnml.gst.operation;

import app.image.ImageUtils;

import android.graphics.Bitmap;
import android.graphics.PointF;
import android.os.Handler;
import android.os.Looper;

import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.List;

import jp.co.fenrovex.oip.android.ufoma.cms.ui.fragment.capture.CEDECaptureTrapezoidReviseFragment;
import app.capture.revise.ReviseDetectErrorTask;
import app.capture.revise.ReviseViewRefreshTask;
import app.cache.task.CancelableTask;
import app.scan.correction.CorrectionHolder;
import app.scan.correction.CorrectionService;
import app.scan.correction.quad.Line;
import app.scan.correction.quad.Quad;

/**
 * 画像の四角形領域第1〜4事象線の検出.
 */
public class CNMLGSTDetectQuadAndLinesOperation extends CancelableTask {

    /**
     * 画像の四角形領域第1〜4事象線の検出 コールバック.
     */
    public interface OperationCallback {

    }

    /**
     * 処理結果保持用.
     */
    public final String cacheKey;

    /**
     * 検出対象の画像.
     */
    public final Bitmap bitmap;

    /**
     * 四角形領域.
     */
    public Quad quadrangle;

    /**
     * 第1事象線.
     */
    public final List<Line> firstLines = new ArrayList<>();

    /**
     * 第2事象線.
     */
    public final List<Line> secondLines = new ArrayList<>();

    /**
     * 第3事象線.
     */
    public final List<Line> thirdLines = new ArrayList<>();

    /**
     * 第4事象線.
     */
    public final List<Line> fourthLines = new ArrayList<>();

    /**
     * 画像の幅.
     */
    public int imageWidth;

    /**
     * 画像の高さ.
     */
    public int imageHeight;

    /**
     * 実行リザルト コールバック.
     */
    public OperationCallback callback = null;

    /**
     * Constructor.
     *
     * @param cacheKey      処理結果保持用
     * @param bitmap        検出対象の画像
     */
    public CNMLGSTDetectQuadAndLinesOperation(String cacheKey, Bitmap bitmap) {
        // The bitmap is held by reference. When cacheKey passes the check in run(), the bitmap is
        // recycled after delivery and cannot be used once the task has run.
        this.cacheKey = cacheKey;
        this.bitmap = bitmap;
    }

    /**
     * ライブラリのロード.
     */
    static {
        // Loads the native library when the class is initialised, before any instance can call
        // nativeGetQuadrangleAndLines; if loading fails, class initialisation fails with it.
        System.loadLibrary("gst");
    }

    /**
     * 四角形の検出処理.
     *
     * @param src            画像データ
     * @param srcLen         画像データのサイズ
     * @param imageWidth     画像の幅
     * @param imageHeight    画像の高さ
     * @param quadCorners    四角形の4頂点(x,y) 領域: int[8]
     * @param firstLines     第1事象線(sx,sy,ex,ey) 領域: int[200]
     * @param secondLines    第2事象線(sx,sy,ex,ey) 領域: int[200]
     * @param thirdLines     第3事象線(sx,sy,ex,ey) 領域: int[200]
     * @param fourthLines    第4事象線(sx,sy,ex,ey) 領域: int[200]
     * @return               終了コード
     */
    public final native int nativeGetQuadrangleAndLines(
            byte[] src, int srcLen,
            int imageWidth, int imageHeight,
            int[] quadCorners,
            int[] firstLines,
            int[] secondLines,
            int[] thirdLines,
            int[] fourthLines);


    /**
     * 処理.
     */
    @Override
    public void run() {
        // 検出処理を実行できなかった場合の終了コード
        int resultCode = -2;

        // If ImageUtils.isEmptyString reports the key as empty, or the bitmap is null, detection
        // is skipped and 1 is delivered without encodeSign; the bitmap is not recycled on that
        // path.
        if (!ImageUtils.isEmptyString(cacheKey) && bitmap != null) {

            //画像の幅と高さを取得
            int imageWidth = bitmap.getWidth();
            int imageHeight = bitmap.getHeight();
            // getByteCount is the size of the pixel data, which copyPixelsToBuffer needs as buffer
            // capacity.
            int bufferSize = bitmap.getByteCount();

            //四角形領域、事象線分格納用の配列初期化
            int[] rectArea = new int[8];
            // Each line array holds up to 50 segments of four ints (sx, sy, ex, ey), since 200 / 4
            // = 50; this is why the loops below stop at 50.
            int reserveLines = 200;
            // pos1 first serves as the zero threshold for bufferSize and is later reused as the
            // segment index in each loop.
            int pos1 = 0;
            int[] firstLines = new int[reserveLines];
            int[] secondLines = new int[reserveLines];
            int[] thirdLines = new int[reserveLines];
            int[] fourthLines = new int[reserveLines];

            //画像データサイズを元にByteBufferを作成
            if (bufferSize > pos1) {
                // Reached only when bufferSize > 0, so a zero-size bitmap leaves resultCode at -2.
                // allocate gives a heap buffer, so array() below returns its backing array holding
                // the copied pixels.
                ByteBuffer buffer = ByteBuffer.allocate(bufferSize);
                //BitmapからByteBufferに格納
                bitmap.copyPixelsToBuffer(buffer);
                byte[] bytes = buffer.array();

                //四角形領域と事象線の検出
                resultCode = nativeGetQuadrangleAndLines(
                        bytes, bufferSize,
                        imageWidth, imageHeight,
                        rectArea,
                        firstLines,
                        secondLines,
                        thirdLines,
                        fourthLines);
                // Only a zero code counts as success; any other code leaves quadrangle, the line
                // lists and the size fields as they were before this run.
                if (resultCode == 0) {
                    //四角形領域の位置格納
                    PointF point1 = new PointF(rectArea[0], rectArea[1]);
                    PointF point2 = new PointF(rectArea[2], rectArea[3]);
                    PointF point3 = new PointF(rectArea[4], rectArea[5]);
                    PointF point4 = new PointF(rectArea[6], rectArea[7]);
                    // Corners are read in array order as (x,y) pairs: ints 0-1, 2-3, 4-5, then
                    // 6-7.
                    quadrangle = new Quad(point1, point2, point3, point4);

                    //事象線格納
                    this.firstLines.clear();
                    // A segment whose start equals its end ends the list. Example: the native side
                    // writes 3 segments and leaves the rest at Java's default 0. Ints 0..11 become
                    // 3 Lines, and ints 12..15 read as (0,0)-(0,0), so the loop breaks with 3
                    // entries. All 50 slots are read only when no slot is zero-length.
                    for (pos1 = 0; pos1 < 50; pos1++) {
                        if (firstLines[pos1 * 4 + 0] == firstLines[pos1 * 4 + 2]
                           && firstLines[pos1 * 4 + 1] == firstLines[pos1 * 4 + 3]) {
                            break;
                        }
                        point1 = new PointF(firstLines[pos1 * 4 + 0], firstLines[pos1 * 4 + 1]);
                        point2 = new PointF(firstLines[pos1 * 4 + 2], firstLines[pos1 * 4 + 3]);
                        this.firstLines.add(new Line(point1, point2));
                    }

                    // The second, third and fourth groups follow the same terminator rule and
                    // 50-segment cap. Each list is cleared first so results from an earlier run do
                    // not remain.
                    this.secondLines.clear();
                    for (pos1 = 0; pos1 < 50; pos1++) {
                        if (secondLines[pos1 * 4 + 0] == secondLines[pos1 * 4 + 2]
                           && secondLines[pos1 * 4 + 1] == secondLines[pos1 * 4 + 3]) {
                            break;
                        }
                        point1 = new PointF(secondLines[pos1 * 4 + 0], secondLines[pos1 * 4 + 1]);
                        point2 = new PointF(secondLines[pos1 * 4 + 2], secondLines[pos1 * 4 + 3]);
                        this.secondLines.add(new Line(point1, point2));
                    }

                    this.thirdLines.clear();
                    for (pos1 = 0; pos1 < 50; pos1++) {
                        if (thirdLines[pos1 * 4 + 0] == thirdLines[pos1 * 4 + 2]
                           && thirdLines[pos1 * 4 + 1] == thirdLines[pos1 * 4 + 3]) {
                            break;
                        }
                        point1 = new PointF(thirdLines[pos1 * 4 + 0], thirdLines[pos1 * 4 + 1]);
                        point2 = new PointF(thirdLines[pos1 * 4 + 2], thirdLines[pos1 * 4 + 3]);
                        this.thirdLines.add(new Line(point1, point2));
                    }

                    this.fourthLines.clear();
                    for (pos1 = 0; pos1 < 50; pos1++) {
                        if (fourthLines[pos1 * 4 + 0] == fourthLines[pos1 * 4 + 2]
                           && fourthLines[pos1 * 4 + 1] == fourthLines[pos1 * 4 + 3]) {
                            break;
                        }
                        point1 = new PointF(fourthLines[pos1 * 4 + 0], fourthLines[pos1 * 4 + 1]);
                        point2 = new PointF(fourthLines[pos1 * 4 + 2], fourthLines[pos1 * 4 + 3]);
                        this.fourthLines.add(new Line(point1, point2));
                    }

                    // The size fields are written only on success, so they match the quadrangle
                    // and lines that the main-thread runnable passes to setFigureData.
                    this.imageWidth = imageWidth;
                    this.imageHeight = imageHeight;
                }
            }

            // The delivered code is the one ImageUtils.encodeSign derives from the native result,
            // or from -2 when the buffer was empty. The input-check branch instead delivers a raw
            // 1.
            resultCode = ImageUtils.encodeSign(resultCode);
            //実行リザルト
            deliverResult(resultCode);

            // Recycling comes after deliverResult; the runnable defined there reads only the
            // extracted fields and lists, not the bitmap.
            bitmap.recycle();
        } else {
            deliverResult(1);
        }
    }


    /**
     * 実行リザルト.
     *
     * @param resultCode 実行結果
     */
    public final void deliverResult(int resultCode) {
        //コールバック
        if (callback != null) {
            // callback must be a CorrectionHolder at run time, or this cast throws
            // ClassCastException. That holder's callback field gates the whole delivery.
            CorrectionHolder.CorrectionCallback listener = ((CorrectionHolder) callback).callback;
            // Without a listener, the entry for cacheKey stays registered in
            // CorrectionService.pendingTasks.
            if (listener != null) {
                // The screen is reached through the static CorrectionService.observer, which must
                // be a CEDECaptureTrapezoidReviseFragment for the cast below. When the observer is
                // null, nothing is posted, but the pending entry is still removed.
                CorrectionService.Observer detectListener = CorrectionService.observer;
                if (detectListener != null) {
                    final CEDECaptureTrapezoidReviseFragment fragment =
                            (CEDECaptureTrapezoidReviseFragment) detectListener;
                    Handler handler;
                    Runnable runnable;
                    // On success, the data runnable is posted before the refresh task, and the
                    // main looper runs posts from one thread in order. Swapping the two posts
                    // would let the refresh run against the fragment's old data.
                    if (resultCode == 0) {
                        handler = new Handler(Looper.getMainLooper());
                        // 検出結果を画面に反映
                        handler.post(new Runnable() {
                            @Override
                            public void run() {
                                // Without a tracker view, neither the fragment fields nor the view
                                // are updated, but the refresh task is still posted.
                                if (fragment.trackerView != null) {
                                    // Fragment fields are written on the main looper, before the
                                    // refresh task posted after this runs.
                                    fragment.sourceWidth = imageWidth;
                                    fragment.sourceHeight = imageHeight;
                                    fragment.points = CEDECaptureTrapezoidReviseFragment.getCornerPoints(quadrangle);
                                    // The groups map in order to edgeLines, cornerLines,
                                    // fixedLines and extraLines, each set to what copyLines
                                    // returns. setFigureData below receives this operation's own
                                    // lists.
                                    fragment.edgeLines = CEDECaptureTrapezoidReviseFragment.copyLines(firstLines);
                                    fragment.cornerLines = CEDECaptureTrapezoidReviseFragment.copyLines(secondLines);
                                    fragment.fixedLines = CEDECaptureTrapezoidReviseFragment.copyLines(thirdLines);
                                    fragment.extraLines = CEDECaptureTrapezoidReviseFragment.copyLines(fourthLines);
                                    fragment.trackerView.setFigureData(imageWidth, imageHeight, quadrangle,
                                            firstLines, secondLines, thirdLines, fourthLines);
                                }
                            }
                        });
                        runnable = new ReviseViewRefreshTask(fragment);
                    } else {
                        handler = new Handler(Looper.getMainLooper());
                        runnable = new ReviseDetectErrorTask(fragment);
                    }
                    handler.post(runnable);
                }
                // 処理中の登録を解除
                CorrectionService.pendingTasks.remove(cacheKey);
            }
        }
    }

}
