package app.capture.revise;

import android.view.View;

import jp.co.fenrovex.oip.android.ufoma.cms.ui.fragment.capture.CEDECaptureTrapezoidReviseFragment;

public class ReviseAllSelectResetTask implements Runnable {

    // member values
    public final CEDECaptureTrapezoidReviseFragment mFragment;

    public ReviseAllSelectResetTask(CEDECaptureTrapezoidReviseFragment fragment) {
        mFragment = fragment;
    }

    /**
     * Update screen here.
     */
    @Override
    public void run() {
        // Switches ALL_SELECT to RESELECT only when both views exist; if either is null the mode
        // stays ALL_SELECT.
        if (mFragment.selectMode == CEDECaptureTrapezoidReviseFragment.SelectMode.ALL_SELECT) {
            if (mFragment.allSelectImage != null && mFragment.reselectView != null) {
                mFragment.allSelectImage.setVisibility(View.INVISIBLE);
                mFragment.reselectView.setVisibility(View.VISIBLE);
                mFragment.selectMode = CEDECaptureTrapezoidReviseFragment.SelectMode.RESELECT;
            }
        }
        // Runs in every case, including when no mode change happened.
        CEDECaptureTrapezoidReviseFragment.setWaitLayoutVisible(mFragment, false);
    }
}
