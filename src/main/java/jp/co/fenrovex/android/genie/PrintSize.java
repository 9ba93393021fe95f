package jp.co.fenrovex.android.genie;

import java.util.ArrayList;
import java.util.List;

/**
 * 紙サイズデータを格納するクラス.
 * <p>
 * プリント時のサイズ機能固有の情報を保持する.
 */
public class PrintSize {

    /** メディアの短辺最小値. */
    private static final int MEDIA_SHORT_EDGE_MIN = 1;
    /** メディアの短辺最大値. */
    private static final int MEDIA_SHORT_EDGE_MAX = Integer.MAX_VALUE;
    /** ロール紙幅の最小値. */
    private static final int ROLL_PAPER_WIDTH_PIXEL_MIN = 1;
    /** ロール紙幅の最大値. */
    private static final int ROLL_PAPER_WIDTH_PIXEL_MAX = Integer.MAX_VALUE;
    /** メディアの長辺最大値. */
    private static final int MEDIA_LONG_EDGE_MAX = Integer.MAX_VALUE;
    /** 解像度の想定リスト. */
    private static final List<Integer> validListDpiOfPrintSize_;

    static {
        // The list used by both dpi checks. contains autoboxes the int and compares by value, so
        // only these seven numbers pass; every other value, including 0, fails.
        validListDpiOfPrintSize_ = new ArrayList<Integer>(7) {{
            add(72);
            add(80);
            add(96);
            add(150);
            add(300);
            add(600);
            add(1200);
        }};
    }

    /** 用紙の短い方の幅(初期値0) */
    private int mediaShortEdge_ = 0;



    /** 用紙の長い方の幅(初期値0) */
    private int mediaLongEdge_ = 0;


    /** 印刷する画像の方向.(初期値 : ORIENTATION_PORTRAIT)  */
    private GenieDefine.OutputOrientation orientation_ = GenieDefine.OutputOrientation.ORIENTATION_PORTRAIT;


    /** 自動回転を行う(初期値false)  */
    private boolean autoRotate_ = false;




    /** ロール紙時の連続紙幅(単位:ピクセル)(初期値0)  */
    private int rollPaperWidthPixel_ = 0;

    /** ピクセルサイズの時の解像度(初期値0) */
    private int dpiOfPrintSize_ = 0;

    /** メディアサイズに合わせて拡大縮小を行う(初期値false)  */
    private boolean paperFitting_ = false;

    /** 用紙節約モードを行う(初期値false) */
    private boolean paperSaving_ = false;

    /** NUP仕様時の情報. */
    private NupLayout nupLayout_ = null;

    /** トリミングボックス. */
    private TrimmingBox trimmingBox_ = null;

    /** コンストラクタ.  */
    private PrintSize() {
    }


    /**
     * コンストラクタ.
     * @param dpiOfPrintSize 解像度
     */
    public PrintSize(final int dpiOfPrintSize) {
        // With both edges 0, the main constructor skips all size checks, so only the dpi is
        // validated, after construction. An invalid dpi throws from loadDpiOfPrintSize. The result
        // has orientation ORIENTATION_SAME_AS_INPUT, autoRotate false, paperFitting true and zero
        // trimming offsets.
        this(
                0,
                /* mShortEdge */
                0,
                /*mLongEdge */
                new TrimmingBox(0, 0, 0, 0),
                GenieDefine.OutputOrientation.ORIENTATION_SAME_AS_INPUT,
                false,
                null);

        loadDpiOfPrintSize(dpiOfPrintSize);
    }


    /**
     * コンストラクタ.<br>
     * パラメーターチェック：<br>
     *  1)mShortEdges ≦ mLongEdges <br>
     *  2)mShortEdges &gt;= 1 && mShortEdges &lt;= INT_MAX <br>
     *  3)mLongEdges &gt;= 1 && mLongEdges &lt;= INT_MAX <br>
     * パラメーターチェック異常：IllegalArgumentException <br>
     * 下記項目の初期値：<br>
     *  1)dpiOfPrintSize<br>
     *  2)PaperFitting<br>
     * @param numberMediaShortEdge 用紙の短い方の幅
     * @param numberMediaLongEdge 用紙の長い方の幅
     * @param orientation 印刷する画像の方向
     * @param isAutoRotate 自動回転を行うか
     */
    public PrintSize(final int numberMediaShortEdge,
                     final int numberMediaLongEdge,
                     final GenieDefine.OutputOrientation orientation,
                     final boolean isAutoRotate) {
        // Edges (0, 0) are accepted without any check; all other values must pass the checks in
        // the main constructor. dpiOfPrintSize stays 0.
        this(numberMediaShortEdge,
                numberMediaLongEdge,
                new TrimmingBox(0, 0, 0, 0),
                orientation,
                isAutoRotate,
                null);
    }
    /**
     * コンストラクタ.
     * <p>
     *     パラメーターチェックで異常の場合IllegalArgumentExceptionをスローする.<br>
     * </p>
     *
     * @param numberMediaShortEdge 用紙の短い方の幅
     * @param numberMediaLongEdge 用紙の長い方の幅
     * @param orientation 印刷する画像の方向
     * @param isAutoRotate 自動回転を行うか
     * @param nupLayout NUP仕様時の情報(NUPなしのとき、null許容)
     */
    public PrintSize(final int numberMediaShortEdge,
                     final int numberMediaLongEdge,
                     final GenieDefine.OutputOrientation orientation,
                     final boolean isAutoRotate,
                     final NupLayout nupLayout) {
        this(numberMediaShortEdge,
                numberMediaLongEdge,
                new TrimmingBox(0, 0, 0, 0),
                orientation,
                isAutoRotate,
                nupLayout);
    }

    /**
     * コンストラクタ.
     * @param numberMediaShortEdge 用紙の短い方の幅
     * @param numberMediaLongEdge 用紙の長い方の幅
     * @param trimmingBox 描画するエリア(左右、上下余白の調整用)
     * @param orientation 印刷する画像の方向
     * @param isAutoRotate 自動回転を行うか
     */
    public PrintSize(final int numberMediaShortEdge,
                     final int numberMediaLongEdge,
                     final TrimmingBox trimmingBox,
                     final GenieDefine.OutputOrientation orientation,
                     final boolean isAutoRotate) {
        this(numberMediaShortEdge,
                numberMediaLongEdge,
                trimmingBox,
                orientation,
                isAutoRotate,
                null);
    }

    /**
     * コンストラクタ.
     * 必須項目の設定 :
     *  1)mShortEdges / mLongEdge <br>
     *  2)orientation <br>
     *  3)autoRotate <br>
     *  初期値 :
     *   1)dpiOfPrintSize <br>
     *   2)PaperFitting <br>
     *  パラメーターチェック項目(mShortEdges / mLongEdgeのいずれかが0以外のとき)<br>
     *   1)trimmingBox : IllegalArgumentExceptionの発生有り
     *   2)mShortEdges / mLongEdge : IllegalArgumentExceptionの発生有り
     *   3)orientation : IllegalArgumentExceptionの発生有り <br>
     * @param numberMediaShortEdge 用紙の短い方の幅
     * @param numberMediaLongEdge 用紙の長い方の幅
     * @param trimmingBox 描画するエリア(左右、上下余白の調整用)
     * @param orientation 印刷する画像の方向
     * @param isAutoRotate 自動回転を行うか
     * @param nupLayout NUP仕様時の情報(NUPなしのとき、null許容)
     */
    public PrintSize(final int numberMediaShortEdge,
                     final int numberMediaLongEdge,
                     final TrimmingBox trimmingBox,
                     final GenieDefine.OutputOrientation orientation,
                     final boolean isAutoRotate,
                     final NupLayout nupLayout) {
        // Runs the field initialisers first. Anything not assigned below keeps its initial value:
        // dpi 0, roll width 0, paperSaving false.
        this();

        // IllegalArgumentExceptionの発生有り
        if (numberMediaShortEdge != 0 || numberMediaLongEdge != 0) {
            // Runs before the range checks. A bad box is therefore reported as "Invalid Drawing
            // Area" even when the edges are also out of range.
            CheckTrimmingBoxInvalid(numberMediaShortEdge, numberMediaLongEdge, trimmingBox);
            // The upper bound is Integer.MAX_VALUE, so only values below 1 are rejected here.
            if (MEDIA_SHORT_EDGE_MIN <= numberMediaShortEdge && numberMediaShortEdge <= MEDIA_SHORT_EDGE_MAX) {
                // ok.
            } else {
                throw new IllegalArgumentException("Invalid media short edge");
            }
            // The long edge must be at least the short edge. (100, 200) and (150, 150) pass; (200,
            // 100) throws.
            if (numberMediaShortEdge <= numberMediaLongEdge && numberMediaLongEdge <= MEDIA_LONG_EDGE_MAX) {
                // ok.
            } else {
                throw new IllegalArgumentException("Invalid media long edge");
            }

            if (null == orientation) {
                throw new  IllegalArgumentException("Invalid orientation");
            }
        }
        mediaShortEdge_ = numberMediaShortEdge;
        mediaLongEdge_ = numberMediaLongEdge;

        orientation_ = orientation;

        autoRotate_ = isAutoRotate;

        nupLayout_ = nupLayout;

        // Always true for a size-based PrintSize. Only the roll-paper constructor takes
        // paperFitting from the caller.
        paperFitting_ = true;

        trimmingBox_ = trimmingBox;

        // Runs last, with orientation_ already set, so the NUP layout is checked against the
        // stored orientation. Any exception it throws escapes the constructor.
        if (null != nupLayout) {
            nupLayout.CheckNupConflict(orientation_);
        }
    }


    /**
     * コンストラクタ.
     * <p>
     *     パラメーターチェックで異常の場合IllegalArgumentExceptionをスローする.<br>
     *     dpiOfPrintSize は 72 / 80 / 96 / 150 / 300 / 600 / 1200 のいずれかであること.<br>
     * </p>
     * @param rollPaperWidthPixel 1-INT_MAXの範囲
     * @param appDpiOfPrintSize 72/  80 /96 / 150 / 300 / 600 / 1200の定義がある
     * @param isPaperFitting 紙サイズに合わせて拡大縮小を行う
     * @param isPaperSaving 用紙節約モードを行う
     */
    public PrintSize(final int rollPaperWidthPixel,
                     final int appDpiOfPrintSize,
                     final boolean isPaperFitting,
                     final boolean isPaperSaving) {
        this();

        // Roll-paper form: media edges stay 0, trimmingBox and nupLayout stay null, and
        // orientation is ORIENTATION_PORTRAIT from the field initialiser. Only the lower bound of
        // the width can fail.
        if (ROLL_PAPER_WIDTH_PIXEL_MIN <= rollPaperWidthPixel
                && rollPaperWidthPixel <= ROLL_PAPER_WIDTH_PIXEL_MAX) {
            // ok.
        } else {
            throw new IllegalArgumentException("Invalid roll paper width pixel");
        }

        if (validListDpiOfPrintSize_.contains(appDpiOfPrintSize)) {
            //ok.
        } else {
            throw new IllegalArgumentException("Invalid dpi of print size");
        }

        // ロール紙では自動回転を有効にする。
        autoRotate_ = true;

        rollPaperWidthPixel_ = rollPaperWidthPixel;

        dpiOfPrintSize_ = appDpiOfPrintSize;

        // 拡大縮小を行うオプションの現在の設定を設定する。
        paperFitting_ = isPaperFitting;

        paperSaving_ = isPaperSaving;
    }

    /**
     * コンストラクタ.
     * @param dpiOfPrintSize 解像度
     * @param trimmingBox 描画するエリア(左右、上下余白の調整用)
     */
    public PrintSize(final int dpiOfPrintSize, final TrimmingBox trimmingBox) {
        this(
                0,
                /* mShortEdge */
                0,
                /*mLongEdge */
                trimmingBox,
                GenieDefine.OutputOrientation.ORIENTATION_SAME_AS_INPUT,
                false,
                null);

        loadDpiOfPrintSize(dpiOfPrintSize);
    }
    /**
     * Drawing Areaの左右、上下余白の値の検査する.
     * @param numberMediaShortEdge 用紙短辺長さ
     * @param numberMediaLongEdge 用紙長辺長さ
     * @param trimmingBox 左右、上下余白値
     */
    private void CheckTrimmingBoxInvalid(final int numberMediaShortEdge, final int numberMediaLongEdge, final TrimmingBox trimmingBox){
        // Called only when an edge is non-zero, so a null box passes for a (0, 0) size.
        if (trimmingBox == null){
            throw new IllegalArgumentException("TrimmingBox is null");
        }
        int offsetTop = trimmingBox.getOffsetTop();
        int offsetBottom = trimmingBox.getOffsetBottom();
        int offsetLeft = trimmingBox.getOffsetLeft();
        int offsetRight = trimmingBox.getOffsetRight();
        // Margin sums per axis: vertical is top plus bottom, horizontal is left plus right.
        int getVerticalMargin = offsetTop + offsetBottom;
        int getHorizontalMargin = offsetLeft + offsetRight;
        // The larger sum is compared with the long edge and the smaller with the short edge, so
        // the check holds whichever way the page is turned. With edges 100 and 200, sums 150 and
        // 50 pass, but sums 150 and 100 fail because 100 is not below the short edge. A sum equal
        // to an edge fails too, since no drawing area would remain.
        if (getVerticalMargin >= getHorizontalMargin) {
            if((getVerticalMargin >= numberMediaLongEdge) || (getHorizontalMargin >= numberMediaShortEdge)) {
                throw new IllegalArgumentException("Invalid Drawing Area");
            }
        }else {
            if ((getVerticalMargin >= numberMediaShortEdge) || (getHorizontalMargin >= numberMediaLongEdge)) {
                throw new IllegalArgumentException("Invalid Drawing Area");
            }
        }
    }

    /**
     * 解像度を設定する.
     * <p>
     *     パラメーターチェックで異常の場合IllegalArgumentExceptionをスローする.<br>
     *     サポート範囲： validListDpiOfPrintSize_ に定義された値.<br>
     * </p>
     * @param dpiOfPrintSize 解像度
     */
    private void loadDpiOfPrintSize(final int dpiOfPrintSize) {

        // イレギュラー解像度の対応
        if (validListDpiOfPrintSize_.contains(dpiOfPrintSize)) {
            // ok.
        } else {
            throw new IllegalArgumentException("Invalid dpi of print size");
        }

        // Stored only after the value passes the list check. On failure the field keeps its
        // earlier value and the exception propagates.
        dpiOfPrintSize_ = dpiOfPrintSize;
    }

    /**
     * 解像度のGetter関数.
     * @return 解像度
     */
    public int getDpiOfPrintSize() {
        return dpiOfPrintSize_;
    }

    /**
     * 用紙の長い方の幅のGetter関数.
     * @return 用紙の長い方の幅
     */
    public int getMediaLongEdge() {
        return mediaLongEdge_;
    }

    /**
     * 用紙の短い方の幅のGetter関数.
     * @return 用紙の短い方の幅
     */
    public int getMediaShortEdge() {
        return mediaShortEdge_;
    }

    /**
     * NUP仕様時の情報のGetter関数.
     * @return NUP仕様時の情報
     */
    public NupLayout getNupLayout() {
        return nupLayout_;
    }

    /**
     * 印刷する画像の方向のGetter関数.
     * @return 印刷する画像の方向
     */
    public GenieDefine.OutputOrientation getOrientation() {
        return orientation_;
    }

    /**
     * ロール紙時の連続紙幅のGetter関数.
     * @return ロール紙時の連続紙幅
     */
    public int getRollPaperWidthPixel() {
        return rollPaperWidthPixel_;
    }

    /**
     * 描画エリアのGetter関数.
     * @return 描画エリア
     */
    public TrimmingBox getTrimmingBox() {
        return trimmingBox_;
    }

    /**
     * 自動回転を行うかのGetter関数.
     * @return 自動回転を行うか
     */
    public boolean isAutoRotate() {
        return autoRotate_;
    }

    /**
     * メディアサイズに合わせて拡大縮小を行うのGetter関数.
     * @return メディアサイズに合わせて拡大縮小を行う
     */
    public boolean isPaperFitting() {
        return paperFitting_;
    }

    /**
     * 用紙節約モードを行うのGetter関数.
     * @return 用紙節約モードを行う
     */
    public boolean isPaperSaving() {
        return paperSaving_;
    }
}
