/*
 * Runnable that asks the tracker view to redraw if it exists. It then hides the wait indicator,
 * whether or not the tracker view was there.
 */
package app.capture.revise;

import android.view.View;

import jp.co.fenrovex.oip.android.ufoma.cms.ui.fragment.capture.CEDECaptureTrapezoidReviseFragment;

public class ReviseViewRefreshTask implements Runnable {

    // member values
    public final CEDECaptureTrapezoidReviseFragment mFragment;

    public ReviseViewRefreshTask(CEDECaptureTrapezoidReviseFragment fragment) {
        mFragment = fragment;
    }

    @Override
    public void run() {
        if (null != mFragment.trackerView) {
            mFragment.trackerView.invalidate();
        }
        mFragment.setWaitVisible(View.INVISIBLE);
    }
}
