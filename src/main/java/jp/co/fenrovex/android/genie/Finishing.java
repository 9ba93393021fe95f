package jp.co.fenrovex.android.genie;

/**
 * Finishing of the output: which pages are turned by 180 degrees, and reverse page order.
 */
public class Finishing {
    private final GenieDefine.OutputRotation180 outputRotation180_;
    private final boolean reverse_;

    public Finishing(GenieDefine.OutputRotation180 outputRotation180, boolean reverse) {
        outputRotation180_ = outputRotation180;
        reverse_ = reverse;
    }

    public GenieDefine.OutputRotation180 getOutputRotation180() {
        return outputRotation180_;
    }

    public boolean isReverse() {
        return reverse_;
    }
}
