package jp.co.fenrovex.android.cnml.image.transform;

import android.graphics.Rect;

import java.util.ArrayList;

/**
 * These are input-side parameters for the N-up transform. The constructor replaces each invalid
 * argument with a default, so the getters never return an out-of-range value.
 */
public class CNMLTransformInputPageInfo {

    // 入力画角.
    private final Rect mRect;

    /** input image orientation. */
    public static final class InputOrientations {
        /** landscape. */
        public static final int LANDSCAPE = 0;
        /** portrait. */
        public static final int PORTRAIT = 1;

        /**
         * 有効な値一覧.
         */
        public static final ArrayList<Integer> values = new ArrayList<>();

        static {
            values.add(LANDSCAPE);
            values.add(PORTRAIT);
        }
    }

    // input image orientation. landscape=0 , portrait=1.
    // 0: 横 1: 縦.
    private final int mOrientation;

    /** exif orientation. */
    public static final class ExifOrientations {
        /**
         * 有効な値一覧.
         */
        public static final ArrayList<Integer> values = new ArrayList<>();

        static {
            // Only 1 to 8 are accepted; 0 is absent from the list and becomes 1 in the
            // constructor.
            values.add(0x00000001);
            values.add(0x00000002);
            values.add(0x00000003);
            values.add(0x00000004);
            values.add(0x00000005);
            values.add(0x00000006);
            values.add(0x00000007);
            values.add(0x00000008);
        }
    }
    // exif orientation.
    private final int mExifOrientation;

    // current page of an input image.
    private final int mCurrentPage;

    /**
     * constructor.
     * @param rect 入力画角.
     * @param orientation 入力画像向き.
     * @param exifOrientation EXIF方向.
     * @param currentPage 入力画像ページ数.
     */
    public CNMLTransformInputPageInfo(final Rect rect,
            final int orientation,
            final int exifOrientation,
            final int currentPage) {
        // A null rect becomes an empty rect so the size getters never dereference null. A non-null
        // rect is kept by reference, so later changes by the caller show through the getters.
        if (rect == null) {
            mRect = new Rect(0, 0, 0, 0);
        } else {
            mRect = rect;
        }

        // Any orientation other than 0 or 1 falls back to LANDSCAPE (0).
        if (InputOrientations.values.contains(orientation)) {
            mOrientation = orientation;
        } else {
            mOrientation = InputOrientations.LANDSCAPE;
        }

        if (ExifOrientations.values.contains(exifOrientation)) {
            mExifOrientation = exifOrientation;
        } else {
            mExifOrientation = 1;
        }

        // Pages count from 1; zero and negative values become 1.
        if (currentPage > 0) {
            mCurrentPage = currentPage;
        } else {
            mCurrentPage = 1;
        }
    }

    /**
     * current page getter.
     * @return current page.
     */
    public int getCurrentPage() {
        return mCurrentPage;
    }

    /**
     * exif orientation getter.
     * @return exif orientation.
     */
    public int getExifOrientation() {
        return mExifOrientation;
    }

    /**
     * orientation getter.
     * @return orientation.
     */
    public int getOrientation() {
        return mOrientation;
    }

    /**
     * bottom getter.
     * @return bottom.
     */
    public double getPageSize_dBottom() {
        // Rect holds ints, and these getters widen them to double.
        return mRect.bottom;
    }

    /**
     * left getter.
     * @return left.
     */
    public double getPageSize_dLeft() {
        return mRect.left;
    }

    /**
     * right getter.
     * @return right.
     */
    public double getPageSize_dRight() {
        return mRect.right;
    }

    /**
     * top  getter.
     * @return top.
     */
    public double getPageSize_dTop() {
        return mRect.top;
    }
}
