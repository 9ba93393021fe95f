package jp.co.fenrovex.android.genie;

/**
 * Size of one PDF page (its media box) in inches, built by the native side.
 */
public class MediaInchBox {
    private final double width_;
    private final double height_;

    public MediaInchBox(double width, double height) {
        width_ = width;
        height_ = height;
    }

    public double getWidth() {
        return width_;
    }

    public double getHeight() {
        return height_;
    }
}
