/*
 * Runnable that hides the fragment's wait indicator, then shows the generic failure alert under
 * the detect-quad-and-lines error tag. The tag is passed by its enum name.
 */
package app.capture.revise;

import android.view.View;

import com.ntware.mobile.uniFLOWOnline.R;

import app.dialog.base.DialogTag;
import jp.co.fenrovex.oip.android.ufoma.cms.ui.fragment.capture.CEDECaptureTrapezoidReviseFragment;

public class ReviseDetectErrorTask implements Runnable {

    // member values
    public final CEDECaptureTrapezoidReviseFragment mFragment;

    public ReviseDetectErrorTask(CEDECaptureTrapezoidReviseFragment fragment) {
        mFragment = fragment;
    }

    @Override
    public void run() {
        mFragment.setWaitVisible(View.INVISIBLE);
        mFragment.showErrorAlert(DialogTag.CAPTURE_DETECT_QUAD_AND_LINES_ERROR_TAG.name(),
                R.string.ms_Failed);
    }
}
