package jp.co.fenrovex.android.genie;

/**
 * 描画するエリア: offsets of the drawing area from the top, bottom, left and right media edges.
 */
public class TrimmingBox {
    private final int offsetTop_;
    private final int offsetBottom_;
    private final int offsetLeft_;
    private final int offsetRight_;

    public TrimmingBox(int offsetTop, int offsetBottom, int offsetLeft, int offsetRight) {
        offsetTop_ = offsetTop;
        offsetBottom_ = offsetBottom;
        offsetLeft_ = offsetLeft;
        offsetRight_ = offsetRight;
    }

    public int getOffsetTop() {
        return offsetTop_;
    }

    public int getOffsetBottom() {
        return offsetBottom_;
    }

    public int getOffsetLeft() {
        return offsetLeft_;
    }

    public int getOffsetRight() {
        return offsetRight_;
    }
}
