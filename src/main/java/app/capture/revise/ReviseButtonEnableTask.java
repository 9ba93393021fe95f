package app.capture.revise;

import jp.co.fenrovex.oip.android.ufoma.cms.ui.fragment.capture.CEDECaptureTrapezoidReviseFragment;

public class ReviseButtonEnableTask implements Runnable {

    // member values
    public final CEDECaptureTrapezoidReviseFragment mFragment;
    public final int mFlag;

    public ReviseButtonEnableTask(CEDECaptureTrapezoidReviseFragment fragment,
                           int finishFlag) {
        mFragment = fragment;
        mFlag = finishFlag;
    }

    @Override
    public void run() {
        // Without nextText nothing happens here, not even the controls change.
        if (mFragment.nextText != null) {
            // The controls are enabled whatever the flag holds; only the button state depends on
            // the flag.
            CEDECaptureTrapezoidReviseFragment.setControlsEnabled(mFragment,
                    true);
            // Bit 1 of the flag disables the button.
            if ((mFlag & 1) == 1) {
                mFragment.nextText.setEnabled(false);
            } else {
                mFragment.nextText.setEnabled(true);
            }
            mFragment.nextText.invalidate();
        }
    }
}
