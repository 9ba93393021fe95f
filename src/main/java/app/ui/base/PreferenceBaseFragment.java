/*
 * Base for preference screens. It logs lifecycle callbacks, keeps the host activity when that
 * activity implements BaseActivityCallback, and reports denied runtime permissions. Android passes
 * back the request code the screen used. A denial for code 0, or for codes 3 to 6, shows the
 * matching message as a toast at the bottom; other codes stay silent.
 */
package app.ui.base;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;

import androidx.preference.PreferenceFragmentCompat;

import app.runtime.AppState;
import app.ui.toast.ToastHelper;

import app.log.AppLog;

import document.markers.BaseActivityCallback;

import com.ntware.mobile.uniFLOWOnline.R;

import java.util.concurrent.Future;

public abstract class PreferenceBaseFragment extends PreferenceFragmentCompat implements PermissionAware {
    public boolean autoRefresh = true;
    public Future<?> pendingTask = null;
    /**
     * Stays null when the attaching activity does not implement BaseActivityCallback.
     */
    public BaseActivityCallback hostActivity;
    public boolean isLoading = false;

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        AppLog.logMessage(3, this, "onAttach", "called");
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        if (activity instanceof BaseActivityCallback) {
            this.hostActivity = (BaseActivityCallback) activity;
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        AppLog.logMessage(3, this, "onCreate", "called");
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        AppLog.logMessage(3, this, "onDestroy", "called");
        // The pendingTask reference is cleared only when AppState reports the feature ready;
        // otherwise it is kept.
        if (AppState.isFeatureReady() && pendingTask != null) {
            pendingTask = null;
        }
    }

    @Override
    public void onSaveInstanceState(Bundle state) {
        super.onSaveInstanceState(state);
        AppLog.logMessage(3, this, "onSaveInstanceState", "called");
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // An empty result array, which Android delivers when the request is interrupted, counts as
        // denied. Otherwise one non-zero entry (not PERMISSION_GRANTED) is enough: {0, -1} gives
        // denied.
        boolean granted = grantResults.length != 0;
        for (int result : grantResults) {
            if (result != 0) {
                granted = false;
                break;
            }
        }
        if (!granted) {
            // -1 marks request codes with no message, such as 1 or 2, so no toast is shown for
            // them.
            int messageRes = -1;
            switch (requestCode) {
                case 0:
                    messageRes = R.string.ms_Android_ErrorAuthCamera;
                    break;
                case 3:
                case 4:
                case 5:
                    messageRes = R.string.ms_Android_ErrorAuthWriteExternalStorage;
                    break;
                case 6:
                    messageRes = R.string.ms_Android_ErrorAuthWriteExternalStorageAndCamera;
                    break;
            }
            if (messageRes != -1) {
                ToastHelper.showToastAtBottom(AppState.appContext.getString(messageRes), 1);
            }
        }
    }

    @Override
    public void onMenuPressed() {
        // No-op override
    }
}
