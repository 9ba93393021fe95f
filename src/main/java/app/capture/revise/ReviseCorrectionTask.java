/*
 * Runnable that finishes an image correction step on a CNDECaptureReviseFragment, branching on a
 * result code. After either branch it resets the correction icon to OFF and sets the label to the
 * no-correction setting. It then hides the wait layout, so the screen ends in the same uncorrected
 * state whether the step failed or not.
 */
package app.capture.revise;

import android.view.View;

import com.ntware.mobile.uniFLOWOnline.R;

import app.dialog.base.DialogTag;
import app.runtime.AppState;
import jp.co.fenrovex.oip.android.ufoma.cms.ui.fragment.capture.CNDECaptureReviseFragment;

public class ReviseCorrectionTask implements Runnable {

    // member values
    public final CNDECaptureReviseFragment fragment;
    public final int resultCode;

    public ReviseCorrectionTask(CNDECaptureReviseFragment fragment, int resultCode) {
        this.fragment = fragment;
        this.resultCode = resultCode;
    }

    @Override
    public void run() {
        // -1 shows the failure alert; any other result disables the correction controls.
        if (resultCode == -1) {
            CNDECaptureReviseFragment.showAlert(fragment,
                    DialogTag.CAPTURE_CORRECTION_SKIP_TAG,
                    fragment.getString(R.string.ms_Failed));

        } else {
            // Each preview view is switched on its own, so a missing one does not stop the other
            // from changing.
            if (null != fragment.brightnessOnPreview) {
                fragment.brightnessOnPreview.setVisibility(View.INVISIBLE);
            }
            if (null != fragment.brightnessOffPreview) {
                fragment.brightnessOffPreview.setVisibility(View.VISIBLE);
            }
            // The three controls are disabled together only when all of them exist; if any is
            // null, none is touched.
            if (null != fragment.correctionLayout
                    && null != fragment.correctionImage
                    && null != fragment.correctionText) {
                fragment.correctionLayout.setEnabled(false);
                fragment.correctionImage.setEnabled(false);
                fragment.correctionText.setEnabled(false);
            }
        }
        fragment.updateCorrectionIcon(CNDECaptureReviseFragment.CorrectionMode.OFF);
        if (fragment.correctionText != null) {
            String value;
            value = AppState.appContext.getString(R.string.gl_CorrectionSetting_None);
            fragment.correctionText.setText(value);
            // The description joins the image-correction label, a comma and the same value set as
            // the text, so accessibility output matches the visible label.
            fragment.correctionText.setContentDescription(
                    AppState.appContext.getString(R.string.gl_ImageCorrection) + ","
                            + value);
        }
        // This runs last, after every UI update, on the alert path as well.
        CNDECaptureReviseFragment.setWaitLayoutVisible(fragment, View.INVISIBLE);
    }
}
