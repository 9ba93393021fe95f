/*
 * Draws an editable four-cornered outline over an image area that is fitted into this view.
 * setFigureData stores the column and row counts, the quad and the line lists in a fresh
 * ScanFrame, records the density ratio and a non-convex flag, then calls computeLayout.
 * computeLayout builds the FitTransform from view size and image size and writes the handle sizes
 * into static ScanFrame fields, so the last view to lay out sets them for every instance. onDraw
 * maps the quad's eight points through that transform and colours edges and handles from
 * figureStatus and mMovingTracker. Those two fields are fed by the layout and touch listeners that
 * setup registers.
 */
package jp.co.fenrovex.oip.android.ufoma.cms.capture;

import app.image.ImageUtils;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PointF;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.ViewTreeObserver;

import app.cache.MediaFileUtils;
import app.runtime.AppState;
import app.scan.correction.geometry.FitTransform;
import app.scan.correction.geometry.ScanFrame;
import app.scan.correction.quad.Line;
import app.scan.correction.quad.Quad;
import app.capture.listeners.FigureLayoutListener;
import app.capture.listeners.FigureTouchListener;

import java.util.List;

import jp.co.fenrovex.oip.android.ufoma.opal.ui.activity.MainActivity;

public class CNMLGSTFigureView extends View {

    public static final int DEFAULT_STATE = 0;

    /**
     * Base stroke width of the edges, multiplied by the density ratio in paramH and rounded; at
     * 480 dpi paramH is 3.0, so the stroke is (int)(9 + 0.5) = 9 pixels.
     */
    private static final int HANDLE_LINE_WIDTH = 3;

    //滑动处理
    public int mMovingTracker = -1;
    public PointF origin;
    //bit 1: 非凸形状态
    public int figureStatus = 0;
    /**
     * Stays null until setFigureData runs; while it is null, computeLayout does nothing, onDraw
     * draws nothing and getFigure returns null.
     */
    public ScanFrame figureLayout;
    /**
     * Image dimensions passed with the view size to FitTransform; computeLayout skips all work
     * unless both this and figureRows are positive.
     */
    public int figureCols;
    public int figureRows;
    /**
     * Kept in a field so the same listener can be removed before a replacement is added and again
     * on detach.
     */
    public ViewTreeObserver.OnGlobalLayoutListener layoutListener = null;

    /**
     * Stored by setReceiver; the Receiver interface declares no methods.
     */
    public Receiver receiver;

    public CNMLGSTFigureView(final Context context, final AttributeSet attrs) {
        super(context, attrs);
        setup();
    }

    /**
     * Removes any earlier layout listener first, so calling setup again leaves one listener
     * registered, not two.
     */
    public final void setup() {
        origin = new PointF(0, 0);
        if (layoutListener != null) {
            getViewTreeObserver().removeOnGlobalLayoutListener(layoutListener);
            layoutListener = null;
        }
        //FigureView控件监听
        layoutListener = new FigureLayoutListener(this);
        getViewTreeObserver().addOnGlobalLayoutListener(layoutListener);
        //FigureView控件滑动监听
        setOnTouchListener(new FigureTouchListener(this));
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        // Removing before adding keeps the listener from being registered twice on the observer of
        // the attached window.
        if (layoutListener != null) {
            getViewTreeObserver().removeOnGlobalLayoutListener(layoutListener);
            getViewTreeObserver().addOnGlobalLayoutListener(layoutListener);
        }
    }

    @Override
    protected void onDetachedFromWindow() {
        if (layoutListener != null) {
            getViewTreeObserver().removeOnGlobalLayoutListener(layoutListener);
        }
        super.onDetachedFromWindow();
    }

    //根据控件尺寸和画面尺寸计算显示区域和手柄尺寸
    public final void computeLayout() {
        if (figureLayout != null) {
            int width = getWidth();
            int height = getHeight();
            ScanFrame layout = figureLayout;
            int cols = figureCols;
            int rows = figureRows;
            boolean largeScreen = MainActivity.isLargeScreen();
            // Before the first layout the view size is 0, so the transform and handle sizes keep
            // their previous values until a later call sees a real size.
            if (width > 0 && height > 0 && cols > 0 && rows > 0) {
                FitTransform transform = new FitTransform(width, height, cols, rows);
                // onDraw reads this transform to map quad points into view pixels.
                layout.transform = transform;
                RectF destRect = new RectF(transform.fittedRect);
                // Rounds outward so the integer bounds cover the whole fitted rectangle; a fitted
                // left of 10.4 and right of 200.6 become 10 and 201. onDraw draws nothing while
                // these bounds are empty.
                layout.bounds.set((int) Math.floor(destRect.left), (int) Math.floor(destRect.top),
                        (int) Math.ceil(destRect.right), (int) Math.ceil(destRect.bottom));
                // Handle sizes follow the screen size, not this view's size.
                int screenWidth = MediaFileUtils.getScreenWidth(AppState.appContext);
                int screenHeight = MediaFileUtils.getScreenHeight(AppState.appContext);
                float baseSize;
                float edgeRatio;
                // Large screens size handles from the shorter screen side. For a 1600 by 2560
                // screen: handle 160, paramI 30.4, paramJ 64.8, paramK 8, and below paramL 24,
                // paramM 125.6, paramN 48.
                if (largeScreen) {
                    baseSize = Math.min(screenWidth, screenHeight);
                    float handleSize = 0.1F * baseSize;
                    // paramI is the ring stroke width and paramJ the ring radius. Because the
                    // stroke is centred on the radius, the ring's outer edge is paramJ + paramI/2
                    // = handleSize/2.
                    ScanFrame.paramI = 0.19F * handleSize;
                    ScanFrame.paramJ = handleSize / 2.0F - ScanFrame.paramI / 2.0F;
                    ScanFrame.paramK = 0.01F * baseSize / 2.0F;
                    edgeRatio = 0.03F;
                } else {
                    // Other screens use the screen width and a larger share. For width 1080:
                    // handle 270, paramI 51.3, paramJ 109.35, paramK 10.8, and below paramL 32.4.
                    baseSize = screenWidth;
                    float handleSize = 0.25F * baseSize;
                    ScanFrame.paramI = 0.19F * handleSize;
                    ScanFrame.paramJ = handleSize / 2.0F - ScanFrame.paramI / 2.0F;
                    ScanFrame.paramK = 0.02F * baseSize / 2.0F;
                    edgeRatio = 0.06F;
                }
                // paramL is the radius of the dot drawn at each edge point; paramN is twice that.
                ScanFrame.paramL = baseSize * edgeRatio / 2.0F;
                ScanFrame.paramM = ScanFrame.paramI * 2.0F + ScanFrame.paramJ;
                ScanFrame.paramN = ScanFrame.paramL * 2.0F;
            }
        }
    }

    //图形数据设置，并计算布局
    public void setFigureData(final int cols, final int rows, final Quad quad, final List<Line> lines, final List<Line> horizontal_lines, final List<Line> vertical_lines, final List<Line> detected_lines) {

        figureCols = cols;
        figureRows = rows;
        // A new ScanFrame on every call drops the previous transform. If the view has no size yet,
        // the transform stays null and nothing is drawn until computeLayout succeeds.
        figureLayout = new ScanFrame();
        // Ratio of the screen's dpi to 160; for example 480 dpi gives 3.0.
        float scale_density = getResources().getDisplayMetrics().densityDpi / (float) DisplayMetrics.DENSITY_DEFAULT;
        ScanFrame layout = figureLayout;
        layout.quad = quad;
        layout.lines = lines;
        layout.horizontalLines = horizontal_lines;
        layout.verticalLines = vertical_lines;
        layout.detectedLines = detected_lines;
        ScanFrame.paramH = scale_density;
        // Bit 1 marks a non-convex quad and makes onDraw paint everything in the invalid colours;
        // a null quad counts as valid.
        figureStatus = (quad != null && !Quad.isConvex(quad)) ? 1 : 0;

        computeLayout();
    }

    //当前状态图形getter
    public Quad getFigure() {
        // Convexity is tested again here rather than read from figureStatus, so a quad edited into
        // a non-convex shape yields null.
        if (figureLayout != null) {
            Quad figure = figureLayout.quad;
            if ((figure != null) && Quad.isConvex(figure)) {
                //返回多边形副本
                return new Quad(figure);
            }
        }
        return null;
    }

    @Override
    public void onDraw(final Canvas canvas) {
        super.onDraw(canvas);
        if (canvas != null) {
            canvas.drawColor(Color.TRANSPARENT);
            ScanFrame layout_draw = figureLayout;
            if (layout_draw != null) {
                // Fields are read once into locals so one frame is drawn with a single consistent
                // tracker and status.
                int movingTracker = mMovingTracker;
                int status = figureStatus;
                //有效性判定
                if (!layout_draw.bounds.isEmpty()) {
                    FitTransform transform = layout_draw.transform;
                    if (transform != null) {
                        Quad figure = layout_draw.quad;
                        if (figure != null) {
                            //4 point取得
                            PointF p1 = transform.mapPointToView(ImageUtils.getPointOrNull(0, figure));
                            PointF p2 = transform.mapPointToView(ImageUtils.getPointOrNull(1, figure));
                            PointF p3 = transform.mapPointToView(ImageUtils.getPointOrNull(2, figure));
                            PointF p4 = transform.mapPointToView(ImageUtils.getPointOrNull(3, figure));
                            PointF p1Edge = transform.mapPointToView(ImageUtils.getPointOrNull(4, figure));
                            PointF p2Edge = transform.mapPointToView(ImageUtils.getPointOrNull(5, figure));
                            PointF p3Edge = transform.mapPointToView(ImageUtils.getPointOrNull(6, figure));
                            PointF p4Edge = transform.mapPointToView(ImageUtils.getPointOrNull(7, figure));
                            if ((p1 != null) && (p2 != null) && (p3 != null) && (p4 != null)
                                    && (p1Edge != null) && (p2Edge != null) && (p3Edge != null) && (p4Edge != null)) {

                                // ARGB values; the ring colours use alpha 0x7F, so they are about
                                // half transparent.
                                int normalColor = 0xFF0EA84D;
                                int selectedColor = 0xFFFFCC00;
                                int invalidLineColor = 0xFFE5352C;
                                int invalidPointColor = 0xFFFF3B30;
                                int invalidRingColor = 0x7FFF3B30;
                                int selectedRingColor = 0x7FFFCC00;
                                int normalRingColor = 0x7F0EA84D;

                                Paint pentagonPaint = new Paint();
                                pentagonPaint.setAntiAlias(true);
                                pentagonPaint.setColor(normalColor);

                                Paint linePaint = new Paint(pentagonPaint);
                                Paint pointPaint = new Paint(pentagonPaint);

                                // vertexs1 is vertexs2 rotated by one, so edge i runs from corner
                                // (i+3)%4 to corner i: edge 0 is p4 to p1, edge 1 is p1 to p2.
                                PointF[] vertexs1 = {p4, p1, p2, p3};
                                PointF[] vertexs2 = {p1, p2, p3, p4};
                                PointF[] vertexEdges = {p1Edge, p2Edge, p3Edge, p4Edge};
                                //边线和边中点
                                for (int i = 0; i < 4; i++) {
                                    int color;
                                    if ((status & 1) != 0) {
                                        //非凸形状态
                                        color = invalidLineColor;
                                    } else if ((ImageUtils.isInnerIndex(movingTracker)
                                            && (movingTracker == i || (movingTracker + 1) % 4 == i))
                                            || (ImageUtils.isOuterIndex(movingTracker) && movingTracker - 4 == i)) {
                                        //正在移动的手柄所接的边
                                        color = selectedColor;
                                    } else {
                                        color = normalColor;
                                    }
                                    linePaint.setColor(color);
                                    pointPaint.setColor(color);

                                    PointF vertex1 = vertexs1[i];
                                    PointF vertex2 = vertexs2[i];
                                    if ((vertex1 != null) && (vertex2 != null)) {
                                        // Set inside the loop, although the value does not change
                                        // between iterations.
                                        linePaint.setStrokeWidth((int) (HANDLE_LINE_WIDTH * ScanFrame.paramH + 0.5f));
                                        linePaint.setStyle(Paint.Style.STROKE);
                                        //根据2点画线
                                        canvas.drawLine(vertex1.x, vertex1.y, vertex2.x, vertex2.y, linePaint);
                                    }
                                    PointF vertexEdge = vertexEdges[i];
                                    if (vertexEdge != null) {
                                        pointPaint.setStrokeWidth(2);
                                        pointPaint.setStyle(Paint.Style.FILL_AND_STROKE);
                                        canvas.drawCircle(vertexEdge.x, vertexEdge.y,
                                                ScanFrame.paramL, pointPaint);
                                    }
                                }

                                Paint fillPaint = new Paint(pentagonPaint);
                                Paint strokePaint = new Paint(pentagonPaint);
                                //4个角的手柄
                                for (int i = 0; i < 4; i++) {
                                    if ((status & 1) != 0) {
                                        fillPaint.setColor(invalidPointColor);
                                        strokePaint.setColor(invalidRingColor);
                                    } else if ((ImageUtils.isInnerIndex(movingTracker) && movingTracker == i)
                                            || (ImageUtils.isOuterIndex(movingTracker)
                                            && (movingTracker - 4 == i || (movingTracker - 1) % 4 == i))) {
                                        fillPaint.setColor(selectedColor);
                                        strokePaint.setColor(selectedRingColor);
                                    } else {
                                        fillPaint.setColor(normalColor);
                                        strokePaint.setColor(normalRingColor);
                                    }
                                    PointF vertex2 = vertexs2[i];
                                    if (vertex2 != null) {
                                        fillPaint.setStrokeWidth(2);
                                        fillPaint.setStyle(Paint.Style.FILL_AND_STROKE);
                                        strokePaint.setStrokeWidth(ScanFrame.paramI);
                                        strokePaint.setStyle(Paint.Style.STROKE);
                                        //根据中心点和半径画出2个同心圆（ScanFrame.paramK,ScanFrame.paramJ）
                                        canvas.drawCircle(vertex2.x, vertex2.y, ScanFrame.paramK, fillPaint);
                                        canvas.drawCircle(vertex2.x, vertex2.y, ScanFrame.paramJ, strokePaint);
                                    }
                                }
                            }
                        }
                    }
                }
            }
        }
    }

    public int getFigureStatus() {
        return figureStatus;
    }

    public int getMovingTracker() {
        return mMovingTracker;
    }


    public void setReceiver(Receiver receiver) {
        this.receiver = receiver;
    }

    public interface Receiver {

    }
}
