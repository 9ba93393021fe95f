package jp.co.fenrovex.android.genie;

/**
 * NUP仕様時の情報: pages per sheet, their order and the margins between them.
 */
public class NupLayout {
    private final int nup_;
    private final GenieDefine.NupOrder order_;
    private final CenterMargin centerMargin_;

    public NupLayout(int nup, GenieDefine.NupOrder order, CenterMargin centerMargin) {
        nup_ = nup;
        order_ = order;
        centerMargin_ = centerMargin;
    }

    public int getNup() {
        return nup_;
    }

    public GenieDefine.NupOrder getOrder() {
        return order_;
    }

    public CenterMargin getCenterMargin() {
        return centerMargin_;
    }

    /**
     * A 2UP order needs nup 2 and the other orders more pages; a portrait sheet puts two pages
     * top and bottom, a landscape sheet left and right.
     * @param orientation 印刷する画像の方向
     * @exception IllegalArgumentException on a conflict
     */
    public void CheckNupConflict(GenieDefine.OutputOrientation orientation) {
        boolean twoUpVertical = order_ == GenieDefine.NupOrder.ORDER_2UP_TOP_TO_BOTTOM
                || order_ == GenieDefine.NupOrder.ORDER_2UP_BOTTOM_TO_TOP;
        boolean twoUpHorizontal = order_ == GenieDefine.NupOrder.ORDER_2UP_RIGHT_TO_LEFT
                || order_ == GenieDefine.NupOrder.ORDER_2UP_LEFT_TO_RIGHT;
        if ((nup_ == 2) != (twoUpVertical || twoUpHorizontal)) {
            throw new IllegalArgumentException("Nup order conflicts with nup");
        }
        if ((twoUpVertical && orientation == GenieDefine.OutputOrientation.ORIENTATION_LANDSCAPE)
                || (twoUpHorizontal && orientation == GenieDefine.OutputOrientation.ORIENTATION_PORTRAIT)) {
            throw new IllegalArgumentException("Nup order conflicts with orientation");
        }
    }

    /**
     * Margins between the pages of a sheet, along X and along Y.
     */
    public static class CenterMargin {
        private final double centerMarginX_;
        private final double centerMarginY_;

        public CenterMargin(double centerMarginX, double centerMarginY) {
            centerMarginX_ = centerMarginX;
            centerMarginY_ = centerMarginY;
        }

        public double getCenterMarginX() {
            return centerMarginX_;
        }

        public double getCenterMarginY() {
            return centerMarginY_;
        }
    }
}
