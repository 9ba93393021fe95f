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
        // Without saveText nothing happens here, not even the wait layout change.
        if (mFragment.saveText != null) {
            // The wait layout gets true whatever the flag holds; only the button state depends on
            // the flag.
            CEDECaptureTrapezoidReviseFragment.setWaitLayoutVisible(mFragment,
                    true);
            // Bit 1 of the flag disables the button.
            if ((mFlag & 1) == 1) {
                mFragment.saveText.setEnabled(false);
            } else {
                mFragment.saveText.setEnabled(true);
            }
            mFragment.saveText.invalidate();
        }
    }
}
