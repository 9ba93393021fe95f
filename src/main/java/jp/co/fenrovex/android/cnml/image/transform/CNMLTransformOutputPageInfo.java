package jp.co.fenrovex.android.cnml.image.transform;

import android.graphics.Rect;

import java.util.ArrayList;

/**
 * 出力用パラメータセット(NUP変換).
 */
public class CNMLTransformOutputPageInfo {

    /** output image page orientation. */
    public static final class OutputOrientations {

        // 有効な出力画像向き.
        public static final ArrayList<Integer> values = new ArrayList<>();

        // 出力画像向き: 自動.
        public static final int ORIENTATION_AUTO = -1;

        // 出力画像向き: 縦方向.
        public static final int PAGE_ORIENTATION_PORTRAIT = 0;

        // 出力画像向き: 横方向.
        public static final int PAGE_ORIENTATION_LANDSCAPE = 1;

        /**
         * Static Block.
         */
        static {
            // AUTO (-1) counts as valid, so isValidOrientation accepts -1, 0 and 1.
            values.add(ORIENTATION_AUTO);
            values.add(PAGE_ORIENTATION_PORTRAIT);
            values.add(PAGE_ORIENTATION_LANDSCAPE);
        }

        /**
         * 出力画像向き要素の判断.
         * @param orientation 判断用出力画像向き.
         * @return 判断.
         */
        public static boolean isValidOrientation(final int orientation) {
            // The lists are public and mutable; any value added to them passes the isValid checks
            // from then on.
            return values.contains(orientation);
        }
    }

    /** output page orientation. */
    public static final class PageOrientations {

        // 有効な給紙方向.
        public static final ArrayList<Integer> values = new ArrayList<>();

        /**
         * Static Block.
         */
        static {
            // These are the same three values as OutputOrientations, written as literals.
            // getOutputPageInfoOrientation checks the page orientation against this list.
            values.add(-1);
            values.add(0);
            values.add(1);
        }
    }

    // 面付け数.
    public static final class NupNums {

        // 有効な面付け数.
        public static final ArrayList<Integer> values = new ArrayList<>();

        /* 面付け数:1Up. */
        public static final int UNUP = 1;

        /* 面付け数:2Up. */
        public static final int UNUP2 = 2;

        /* 面付け数:4Up. */
        public static final int UNUP4 = 4;

        /* 面付け数:6Up. */
        public static final int UNUP6 = 6;

        /* 面付け数:8Up. */
        public static final int UNUP8 = 8;

        /* 面付け数:9Up. */
        public static final int UNUP9 = 9;

        /* 面付け数:16Up. */
        public static final int UNUP16 = 16;

        /**
         * Static Block.
         */
        static {
            // Only these counts pass isValidNupNum; 3, 5 or 12 are rejected, and the constructor
            // turns them into UNUP (1).
            values.add(UNUP);
            values.add(UNUP2);
            values.add(UNUP4);
            values.add(UNUP6);
            values.add(UNUP8);
            values.add(UNUP9);
            values.add(UNUP16);
        }

        /**
         * 面付け数要素の判断.
         * @param nupNum 判断用面付け数.
         * @return 判断.
         */
        public static boolean isValidNupNum(final int nupNum) {
            return values.contains(nupNum);
        }
    }

    // 面付け用向き引数.
    public static final class FeedDirections {
        /**
         * 紙搬送方向定義.
         */
        /** 行が左から右に累計. */
        public static final int YOKOUNI = 0;

        /** 列が左から右に累計. */
        public static final int TATEUNI = 1;

        // 有効な面付け用向き引数.
        public static final ArrayList<Integer> values = new ArrayList<>();

        /**
         * Static Block.
         */
        static {
            values.add(YOKOUNI);
            values.add(TATEUNI);
        }

        /**
         * 面付け用向き引数要素の判断.
         * @param feedDirection 判断用面付け用向き引数.
         * @return 判断.
         */
        public static boolean isValidFeedDirection(final int feedDirection) {
            return values.contains(feedDirection);
        }
    }


    /** nup orientation. */
    public static final class NupOrientations {
        /**
         * 面付け時の向き定義.
         */
        /**横向き. */
        public static final int NUP_ORIENTATION_LANDSCAPE = 0;
        /**縦向き. */
        public static final int NUP_ORIENTATION_PORTRAIT = 1;

        // 有効な面付け時のサイズ引数.
        public static final ArrayList<Integer> values = new ArrayList<>();

        /**
         * Static Block.
         */
        static {
            values.add(NUP_ORIENTATION_LANDSCAPE);
            values.add(NUP_ORIENTATION_PORTRAIT);
        }

        /**
         * 面付け時のサイズ引数要素の判断.
         * @param nupOrientation 判断用面付け時のサイズ引数.
         * @return 判断.
         */
        public static boolean isValidNupOrientation(final int nupOrientation) {
            return values.contains(nupOrientation);
        }
    }

    // ページサイズ矩形.
    private final Rect mPaperSizeRect;
    // 印刷領域サイズ矩形.
    private final Rect mPrintAreaRect;
    // 逆回転フラグ.
    private final boolean mIsReversRotate;
    // 出力画像の方向.
    private final int mOrientation;
    // nup数.
    private final int mNupNum;
    // 搬送方向.
    private final int mFeedDirection;
    // 面付け時サイズ引数.
    private final int mNupOrientation;


    /**
     * constructor.
     * @param paperSizeRect ページサイズ矩形.
     * @param printAreaRect 印刷領域サイズ矩形.
     * @param isReversRotate 逆回転フラグ.
     * @param pageOrientation 出力画像の方向情報.
     * @param nupNum nup数.
     * @param feedDirection 搬送方向.
     * @param nupOrientation 面付け時サイズ引数.
     */
    public CNMLTransformOutputPageInfo(
            final Rect paperSizeRect,
            final Rect printAreaRect,
            final boolean isReversRotate,
            final int pageOrientation,
            final int nupNum,
            final int feedDirection,
            final int nupOrientation) {

        // Null rectangles become empty rectangles so the getters never dereference null. Non-null
        // rectangles are kept by reference.
        if (paperSizeRect == null) {
            mPaperSizeRect = new Rect(0, 0, 0, 0);
        } else {
            mPaperSizeRect = paperSizeRect;
        }

        if (printAreaRect != null) {
            mPrintAreaRect = printAreaRect;
        } else {
            mPrintAreaRect = new Rect(0, 0, 0, 0);
        }

        mIsReversRotate = isReversRotate;

        // Each enumerated argument falls back to a fixed default when outside its list.
        // Orientation becomes portrait (0), N-up count becomes 1, feed direction becomes YOKOUNI
        // (0), and N-up orientation becomes landscape (0).
        if (OutputOrientations.isValidOrientation(pageOrientation)) {
            mOrientation = pageOrientation;
        } else {
            mOrientation = OutputOrientations.PAGE_ORIENTATION_PORTRAIT;
        }

        if (NupNums.isValidNupNum(nupNum)) {
            mNupNum = nupNum;
        } else {
            mNupNum = NupNums.UNUP;
        }

        if (FeedDirections.isValidFeedDirection(feedDirection)) {
            mFeedDirection = feedDirection;
        } else {
            mFeedDirection = FeedDirections.YOKOUNI;
        }

        if (NupOrientations.isValidNupOrientation(nupOrientation)) {
            mNupOrientation = nupOrientation;
        } else {
            mNupOrientation = NupOrientations.NUP_ORIENTATION_LANDSCAPE;
        }
    }

    /**
     * 搬送方向 getter.
     * @return 搬送方向.
     */
    public int getFeedDirection() {
        return mFeedDirection;
    }

    /**
     * 面付け数 getter.
     * @return 面付け数.
     */
    public int getNupNum() {
        return mNupNum;
    }

    /**
     * 面付け時サイズ引数 getter.
     * @return 面付け時サイズ引数.
     */
    public int getNupOrientation() {
        return mNupOrientation;
    }

    /**
     * 出力画像の方向 getter.
     * @return 出力画像の方向.
     */
    public int getOrientation() {
        return mOrientation;
    }

    /**
     * ページサイズ矩形 下 getter.
     * @return ページサイズ矩形 下.
     */
    public double getPageSize_dBottom() {
        // The rectangle fields are ints, and these getters widen them to double.
        return mPaperSizeRect.bottom;
    }

    /**
     * ページサイズ矩形 左 getter.
     * @return ページサイズ矩形 左.
     */
    public double getPageSize_dLeft() {
        return mPaperSizeRect.left;
    }

    /**
     * ページサイズ矩形 右 getter.
     * @return ページサイズ矩形 右.
     */
    public double getPageSize_dRight() {
        return mPaperSizeRect.right;
    }

    /**
     * ページサイズ矩形 上 getter.
     * @return ページサイズ矩形 上.
     */
    public double getPageSize_dTop() {
        return mPaperSizeRect.top;
    }

    /**
     * 印刷領域サイズ矩形 下 getter.
     * @return 印刷領域サイズ矩形 下.
     */
    public double getPrintArea_dBottom() {
        return mPrintAreaRect.bottom;
    }

    /**
     * 印刷領域サイズ矩形 左 getter.
     * @return 印刷領域サイズ矩形 左.
     */
    public double getPrintArea_dLeft() {
        return mPrintAreaRect.left;
    }

    /**
     * 印刷領域サイズ矩形 右 getter.
     * @return 印刷領域サイズ矩形 右.
     */
    public double getPrintArea_dRight() {
        return mPrintAreaRect.right;
    }

    /**
     * 印刷領域サイズ矩形 上 getter.
     * @return 印刷領域サイズ矩形 上.
     */
    public double getPrintArea_dTop() {
        return mPrintAreaRect.top;
    }

    /**
     * 逆回転フラグ getter.
     * @return 逆回転フラグ.
     */
    public boolean isReversRotate() {
        return mIsReversRotate;
    }
}
