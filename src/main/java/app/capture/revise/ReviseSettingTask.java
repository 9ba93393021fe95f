package app.capture.revise;

import app.ui.fragment.FragmentNavigator;
import app.device.capability.DisplayHelper;
import jp.co.fenrovex.oip.android.ufoma.cms.ui.fragment.capture.CEDECaptureTrapezoidReviseFragment;

public class ReviseSettingTask implements Runnable {

    // member values
    public final CEDECaptureTrapezoidReviseFragment mFragment;

    public final ReviseCaptureData mSettings;

    public ReviseSettingTask(CEDECaptureTrapezoidReviseFragment fragment,
                      ReviseCaptureData settings) {
        mFragment = fragment;
        mSettings = settings;
    }

    @Override
    public void run() {
        // Published to the static field before navigating, so DisplayHelper.reviseCaptureData
        // already holds these settings when showAlert runs; any previous value is replaced.
        DisplayHelper.reviseCaptureData = mSettings;
        mFragment.showAlert(FragmentNavigator.ScreenType.SET_CAPTURE_REVISE_SETTING);
    }
}
