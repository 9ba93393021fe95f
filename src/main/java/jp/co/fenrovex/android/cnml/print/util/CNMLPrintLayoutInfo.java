package jp.co.fenrovex.android.cnml.print.util;

/** レイアウト、用紙情報の提供.
 *  <p>
 *     ネイティブライブラリとのJNI通信により、レイアウト、用紙情報の提供を行う。
 *     インスタンス化は不可である(nativeの保持変数を持たない、staticメンバのみとする)。
 * </p>
 */
public final class CNMLPrintLayoutInfo {

    /** 用紙情報取得機能、レイアウト情報取得機能にて使用.
     *
     */
    public static class Item {
        /** 用紙の縦方向による回転の必要性. */
         private final boolean mReversRotation;
        /** 印刷領域の横サイズ.(単位指定なし) */
         private final int     mRenderingSizeWidth;
        /** 印刷領域の縦サイズ.(単位指定なし) */
         private final int     mRenderingSizeHeight;
        /** 上下左右マージン間隔.(単位指定なし) */
         private final int     mMargin;
        /** 用紙の給排紙方向. */
         private final int     mFeedDir;

        /** コンストラクタ(Pageサイズ/Margin情報用).
         * @param renderingSizeWidth 印刷領域の横サイズ
         * @param renderingSizeHeight 印刷領域の縦サイズ
         * @param margin 上下左右マージン間隔
         */
        public Item(final int renderingSizeWidth, final int renderingSizeHeight, final int margin) {
            // Size-only form: no rotation and a feed direction of 0. It cannot be told apart from
            // the five-argument form called with false and 0.
            this.mReversRotation = false;
            this.mRenderingSizeWidth = renderingSizeWidth;
            this.mRenderingSizeHeight = renderingSizeHeight;
            this.mMargin = margin;
            this.mFeedDir = 0;
        }

        /** コンストラクタ(画面ViewにおけるPageSize情報用).
         * @param reversRotation 用紙の縦方向による回転の必要性
         * @param renderingSizeWidth 印刷領域の横サイズ.
         * @param renderingSizeHeight 印刷領域の縦サイズ.
         * @param margin 上下左右マージン間隔
         * @param feedDir 用紙の給排紙方向
         */
        public Item(final boolean reversRotation, final int renderingSizeWidth, final int renderingSizeHeight,
                    final int margin, final int feedDir) {
            this.mReversRotation = reversRotation;
            this.mRenderingSizeWidth = renderingSizeWidth;
            this.mRenderingSizeHeight = renderingSizeHeight;
            this.mMargin = margin;
            this.mFeedDir = feedDir;
        }

        /** 用紙の縦方向による回転の必要性について.
         * @return 回転の必要性 true:回転あり、false:回転なし
         */
        public boolean isReversRotation() {
            return mReversRotation;
        }

        /** 印刷領域の横サイズ取得.
         * @return 印刷領域のサイズ
         */
        public int getRenderingSizeWidth() {
            return mRenderingSizeWidth;
        }

        /** 印刷領域の縦サイズ取得.
         * @return 印刷領域のサイズ
         */
        public int getRenderingSizeHeight() {
            return mRenderingSizeHeight;
        }

        /** 上下左右マージン間隔取得.
         * @return マージン間隔
         */
        public int getMargin() {
            return mMargin;
        }

        /** 用紙の給排紙方向取得.
         * @return 用紙の給排紙方向
         */
        public int getFeedDir() {
            return mFeedDir;
        }
    }

    /** コンストラクタ.
     * 呼出さないこと.
     */
    private CNMLPrintLayoutInfo() {
    }

    /** 用紙情報取得機能.
     * @param papetSize 用紙サイズ
     * @return Item <用紙情報>
     */
    public static Item createPaperInfo(final String papetSize) {
        // A null size returns null without calling the native side, so callers must handle a null
        // Item.
        if (papetSize == null) {
            return null;
        }

        return nativeCnopCreatePaperInfo(papetSize);
    }

    /** レイアウト情報を取得(JNI).
     * @param papetSize 用紙サイズ
     * @param devicePaperSize デバイスの用紙サイズ
     * @param layoutFit Fitレイアウト指定
     * @return Item <用紙情報>
     */
    public static Item createLayoutOption(final String papetSize,
                                          final String devicePaperSize,
                                          final int layoutFit) {
        // Either size being null returns null before the JNI call; layoutFit is passed through
        // unchecked.
        if ((papetSize == null) || (devicePaperSize == null)) {
            return null;
        }

        return nativeCnopLayoutOptionGetAllocLayoutOption(papetSize, devicePaperSize, layoutFit);
    }

    // JNI連携用ファンクション.
    private static native Item nativeCnopCreatePaperInfo(String papetSize);
    /**
     * Both native methods return Item instances, so the native library depends on this class's
     * name and package; moving or renaming Item breaks them.
     */
    private static native Item nativeCnopLayoutOptionGetAllocLayoutOption(String pageSize, String paperSize, int layoutFit);

    /// ネイティブライブラリのロード.
    static {
        // This is the same library the page-size class loads. Repeated loads of one library name
        // in a class loader are ignored, so either class may initialise first.
        System.loadLibrary("mprint");
    }
}
