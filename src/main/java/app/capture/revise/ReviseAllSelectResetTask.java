/*
 * Runnable that disables the fragment's controls each time it runs. If the fragment is in
 * ALL_SELECT and both buttons exist, it first hides the area-select button, shows the reselect
 * button and moves the state to RESELECT.
 */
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
        if (mFragment.selectState == CEDECaptureTrapezoidReviseFragment.SelectState.ALL_SELECT) {
            // If either button is missing, the state stays ALL_SELECT, so a later run can still
            // make the swap.
            if (mFragment.areaSelectButton != null && mFragment.reselectButton != null) {
                mFragment.areaSelectButton.setVisibility(View.INVISIBLE);
                mFragment.reselectButton.setVisibility(View.VISIBLE);
                mFragment.selectState = CEDECaptureTrapezoidReviseFragment.SelectState.RESELECT;
            }
        }
        CEDECaptureTrapezoidReviseFragment.setControlsEnabled(mFragment, false);
    }
}
