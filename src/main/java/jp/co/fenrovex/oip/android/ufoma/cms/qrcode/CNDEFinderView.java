/*
 * Draws the scanner viewfinder overlay: a mask outside the framing rectangle taken from
 * cameraManager, a blinking bar across the frame's centre, and the candidate points reported to
 * PointCollector. Each onDraw advances the bar's alpha and swaps the point lists, then schedules a
 * redraw of the frame area 80 ms later, which keeps the animation running. PointCollector appends
 * to whichever list possiblePoints holds at that moment. Both sides lock on the list itself.
 */
package jp.co.fenrovex.oip.android.ufoma.cms.qrcode;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.util.AttributeSet;
import android.util.Log;
import android.view.View;

import app.camera.preview.CameraManager2;
import app.camera.preview.OrientationListener;
import app.log.AppLog;

import com.google.zxing.ResultPoint;
import com.google.zxing.ResultPointCallback;
import com.ntware.mobile.uniFLOWOnline.R;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public final class CNDEFinderView extends View {

    /**
     * Alpha ramps up and back down over eight frames; at one frame per 80 ms a full blink lasts
     * about 640 ms.
     */
    public static final int[] ALPHA_STEPS = { 0, 64, 128, 192, 255, 192, 128, 64 };
    //摄像头管理
    public CameraManager2 cameraManager;
    //绘图对象
    public final Paint paint;

    public final int maskColor;
    public final int laserColor;
    public final int pointColor;

    public List<ResultPoint> possiblePoints = new ArrayList<ResultPoint>(5);
    /**
     * Points from the previous frame, drawn smaller and fainter than the current ones.
     */
    public List<ResultPoint> lastPossiblePoints = null;
    public int laserAlphaIndex = 0;
    /**
     * Null means no bar is drawn; setLaserDirection picks horizontal (true) or vertical (false).
     */
    public Boolean laserHorizontal = null;

    public SensorManager sensorManager = null;
    public SensorEventListener sensorListener = null;
    public float[] gravity = null;
    public float[] geomagnetic = null;
    public float[] rotationMatrix = new float[9];
    public float[] orientation = new float[3];
    public double lastAzimuth = Integer.MAX_VALUE;

    //初始化
    public CNDEFinderView(final Context context, final AttributeSet attrs) {
        super(context, attrs);

        AppLog.logCall(Log.DEBUG, this, null);

        // One Paint is reused for every shape, so colour and alpha are set before each group of
        // draws.
        paint = new Paint(Paint.ANTI_ALIAS_FLAG);

        maskColor = context.getColor(R.color.viewfinder_mask);
        laserColor = context.getColor(R.color.viewfinder_laser);
        pointColor = context.getColor(R.color.possible_result_points);
        laserAlphaIndex = 0;
        laserHorizontal = null;

        sensorManager = (SensorManager) context.getSystemService(Context.SENSOR_SERVICE);
        sensorListener = new OrientationListener(this);
    }

    @Override
    @SuppressLint("DrawAllocation")
    public void onDraw(final Canvas canvas) {

        if (canvas == null) {
            return;
        }
                //取的矩形
                Rect frame = null;
                Rect previewFrame = null;
                if (cameraManager != null) {
                    frame = cameraManager.getFramingRect();
                    previewFrame = cameraManager.getFramingRectInPreview();
                }
                //矩形未取得时不描写
                if (frame == null || previewFrame == null) {
                    // Returning here also skips the postInvalidateDelayed call at the end, so the
                    // animation stops until something else invalidates the view.
                    return;
                }

                int width = getWidth();
                int height = getHeight();

                //光标色彩
                paint.setColor(laserColor);

                // Alpha is set after the colour because setColor replaces the alpha as well.
                paint.setColor(laserColor);
                //光标明度设置
                paint.setAlpha(ALPHA_STEPS[laserAlphaIndex]);
                //明度索引前进
                laserAlphaIndex = (laserAlphaIndex + 1) % ALPHA_STEPS.length;

                //画光标（扫描条）
                if (laserHorizontal != null) {
                    int laserLeft = 0;
                    int laserTop = 0;
                    int laserRight = 0;
                    int laserBottom = 0;
                    if (laserHorizontal) {
                        // The horizontal bar is 3 pixels tall, from one row above the centre line
                        // to two rows below it. It is inset 2 pixels on the left and 1 on the
                        // right. The vertical bar is the same shape on the other axis.
                        laserTop = frame.top + (frame.height() / 2);
                        laserLeft = frame.left + 2;
                        laserBottom = laserTop + 2;
                        laserRight = frame.right - 1;
                        laserTop--;
                        canvas.drawRect(laserLeft, laserTop, laserRight, laserBottom, paint);
                    } else {
                        laserLeft = frame.left + (frame.width() / 2);
                        laserTop = frame.top + 2;
                        laserRight = laserLeft + 2;
                        laserBottom = frame.bottom - 2;
                        laserLeft--;
                        canvas.drawRect(laserLeft, laserTop, laserRight, laserBottom, paint);
                    }
                }


                //描写阴影区域
                paint.setColor(maskColor);
                // Together the four rectangles cover everything except rows top to bottom and
                // columns left to right, each inclusive. The +1 offsets keep the frame's right
                // column and bottom row unmasked.
                canvas.drawRect(0, 0, width, frame.top, paint);
                canvas.drawRect(0, frame.top, frame.left, frame.bottom + 1, paint);
                canvas.drawRect(frame.right + 1, frame.top, width, frame.bottom + 1, paint);
                canvas.drawRect(0, frame.bottom + 1, width, height, paint);

                //描写特征点
                float scaleX = frame.width() / (float) previewFrame.width();
                float scaleY = frame.height() / (float) previewFrame.height();

                List<ResultPoint> currentPossible = possiblePoints;
                List<ResultPoint> currentLast = lastPossiblePoints;
                int frameLeft = frame.left;
                int frameTop = frame.top;

                // With no new points, the old set is dropped, so stale points stay visible for at
                // most one more frame.
                if (currentPossible == null || currentPossible.isEmpty()) {
                    lastPossiblePoints = null;
                } else {
                    // The collector gets a fresh list while the current points are drawn now and
                    // kept as next frame's previous points.
                    possiblePoints = new ArrayList<ResultPoint>(5);
                    lastPossiblePoints = currentPossible;

                    paint.setAlpha(160);
                    paint.setColor(pointColor);

                    // Locks the same object as foundPossibleResultPoint, because a collector that
                    // read the old list before the swap can still be adding to it.
                    synchronized (currentPossible) {
                        Iterator<ResultPoint> iterator = currentPossible.iterator();
                        ResultPoint point;
                        float pointX;
                        float pointY;
                        while (iterator.hasNext()) {
                            point = iterator.next();
                            pointX = point.getX();
                            pointY = point.getY();
                            pointX = (int) (pointX * scaleX);
                            pointY = (int) (pointY * scaleY);
                            pointX += frameLeft;
                            pointY += frameTop;
                            canvas.drawCircle(pointX, pointY, 8, paint);
                        }
                    }
                }

                if (currentLast != null) {
                    paint.setAlpha(80);
                    paint.setColor(pointColor);
                    synchronized (currentLast) {
                        Iterator<ResultPoint> iterator = currentLast.iterator();
                        ResultPoint point;
                        float pointX;
                        float pointY;
                        while (iterator.hasNext()) {
                            point = iterator.next();
                            pointX = point.getX();
                            pointY = point.getY();
                            pointX = (int) (pointX * scaleX);
                            pointY = (int) (pointY * scaleY);
                            pointX += frameLeft;
                            pointY += frameTop;
                            canvas.drawCircle(pointX, pointY, 4, paint);
                        }
                    }
                }

                // Redraws only the frame plus an 8-pixel margin, after 80 ms.
                postInvalidateDelayed(80, frame.left - 8, frame.top - 8, frame.right + 8, frame.bottom + 8);

    }

    public void setCameraManager(final CameraManager2 aManager) {
        cameraManager = aManager;
    }

    public static class PointCollector implements ResultPointCallback {

        public CNDEFinderView finder = null;

        public PointCollector(final CNDEFinderView view) {
            this.finder = view;
        }
        //解析工具Decoder 检测处理出来的 ResultPoint
        @Override
        public void foundPossibleResultPoint(final ResultPoint point) {

            CNDEFinderView fv = finder;
            if (fv != null) {
                // The field is read on every call, so after onDraw swaps lists new points go to
                // the fresh list.
                List<ResultPoint> listPoint = fv.possiblePoints;
                if (listPoint != null) {
                    synchronized (listPoint) {
                        listPoint.add(point);
                        int size = listPoint.size();
                        // Past 10 entries, the oldest are cleared so that the newest 5 remain; at
                        // 11 entries the first 6 are removed.
                        if (size > 10) {
                            listPoint.subList(0, size - 5).clear();
                        }
                    }
                }
            }

        }
    }

    public void setLaserDirection(final boolean value) {
        laserHorizontal = value;
    }


}
