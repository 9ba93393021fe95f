/*
 * Runnable that shows the memory-allocation failure alert under the save-memory error tag. Unlike
 * the detect and job error tasks, it leaves the wait indicator as it is.
 */
package app.capture.revise;

import com.ntware.mobile.uniFLOWOnline.R;

import app.dialog.base.DialogTag;
import jp.co.fenrovex.oip.android.ufoma.cms.ui.fragment.capture.CNDECaptureReviseFragment;

public class ReviseMemoryErrorTask implements Runnable {

    // member values
    public final CNDECaptureReviseFragment fragment;

    public ReviseMemoryErrorTask(CNDECaptureReviseFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public void run() {
        fragment.showErrorAlert(DialogTag.CAPTURE_SAVE_MEMORY_ERROR_TAG.name(),
                R.string.ms_Android_FailMemoryAllocate);
    }
}
