package jp.co.fenrovex.oip.android.ufoma.cms.ui.fragment.base;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.Toast;

import app.cache.task.TaskExecutor;
import app.log.AppLog;
import app.logcat.time.TextChecker;
import app.view.overlap.OverlapTask;
import app.print.control.ExternalUriHandler;
import app.runtime.AppState;
import app.dialog.fragment.MessageDialogFragment;
import app.dialog.fragment.MessageDialogFragment.MessageDialogListener;
import app.dialog.base.DialogTag;
import app.ui.fragment.FragmentNavigator;
import app.ui.fragment.FragmentNavigator.ScreenType;
import app.ui.base.DummyContentFragment;
import app.ui.base.PermissionAware;
import app.ui.toast.ToastHelper;
import document.markers.BaseActivityCallback;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;

import com.ntware.mobile.uniFLOWOnline.R;

import java.util.ArrayList;
import java.util.concurrent.Future;

import jp.co.fenrovex.oip.android.ufoma.cms.ui.dialog.base.CNDEBundlePercerableUnit;

/**
 * Base for the app's fragments. It logs lifecycle calls, runs a one-time text check on the first
 * usable pause, and handles runtime permissions. Request codes map to messages as follows: 0 is
 * camera, 3 to 5 are storage, and 6 is storage plus camera. Any other code gets no rationale and
 * no denial toast.
 */
public class CNDEBaseFragment extends Fragment implements PermissionAware {
    /**
     * Stays null unless the activity passed to onAttach implements BaseActivityCallback.
     */
    public BaseActivityCallback listener = null;
    public boolean dialogShowing = false;
    public Future<?> textCheckFuture = null;
    /**
     * Starts true, so it already reads true before the first onResume.
     */
    public boolean resumed = true;
    /**
     * Cleared on the first submission, so each instance submits at most one text check.
     */
    public boolean textCheckPending = true;

    /**
     * Fragment life cycle "onAttach" *
     *
     * @param activity the activity
     */
    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        AppLog.logMessage(2, this, "onAttach", "activity:" + activity);

        if (activity instanceof BaseActivityCallback) {
            this.listener = (BaseActivityCallback) activity;
        }
    }

    /**
     * Fragment life cycle "onAttach" *
     *
     * @param context the context
     */
    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        AppLog.logMessage(3, this, "onAttach", "called");
    }

    /**
     * Fragment life cycle "onDetach" *
     */
    @Override
    public void onDetach() {
        super.onDetach();
        AppLog.logMessage(3, this, "onDetach", "called");
    }

    /**
     * Fragment life cycle "onCreate" *
     *
     * @param savedInstanceState the saved instance state
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        AppLog.logMessage(3, this, "onCreate", "called");
    }

    /**
     * Fragment life cycle "onSaveInstanceState" *
     *
     * @param outState the out state
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        AppLog.logMessage(3, this, "onSaveInstanceState", "called");
    }


    /**
     * Fragment life cycle "onActivityCreated" *
     *
     * @param savedInstanceState the saved instance state
     */
    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        AppLog.logMessage(3, this, "onActivityCreated", "called");
    }

    /**
     * Fragment life cycle "onStart" *
     */
    @Override
    public void onStart() {
        super.onStart();
        AppLog.logMessage(3, this, "onStart", "called");
    }

    /**
     * Fragment life cycle "onStop" *
     */
    @Override
    public void onStop() {
        super.onStop();
        AppLog.logMessage(3, this, "onStop", "called");
    }

    /*
     * Fragment Life Cycle "onResume"
     */
    @Override
    public void onResume() {
        super.onResume();
        AppLog.logMessage(3, this, "onResume", "called");
        resumed = true;

        // the current orientation is read but not used further
        int currentOrientation =
                AppState.appContext.getResources().getConfiguration().orientation;
    }

    /**
     * Fragment life cycle "onPause" *
     */
    @Override
    public void onPause() {
        super.onPause();
        AppLog.logMessage(3, this, "onPause", "called");
        resumed = false;

        if (AppState.isFeatureReady()) {
            // Compares exact class names, so only DummyContentFragment itself is skipped. Its
            // subclasses are still checked.
            if (!DummyContentFragment.class.getName().equals(getClass().getName())) {
                View root = getView();
                TextView mainView = null;

                if (root != null) {
                    if (root instanceof ViewGroup) {
                        ArrayList<TextView> vistablev = new ArrayList<TextView>();
                        TextChecker.collectTextViews((ViewGroup) root, vistablev);
                        // The first collected TextView is the target. If none is found, targetText
                        // stays null and the check still runs with a null text.
                        if (vistablev.size() > 0) {
                            mainView = vistablev.get(0);
                        }
                    } else if (root instanceof TextView) {
                        mainView = (TextView) root;
                    }
                }

                String targetText = null;
                if (mainView != null) {
                    if (mainView.getText() != null) {
                        targetText = mainView.getText().toString();
                    }
                }

                // With no root view, nothing is submitted and textCheckPending stays true. A later
                // pause can then try again.
                if (root != null) {
                    if (textCheckPending) {
                        // The flag is cleared before submitting, so repeated pauses never queue a
                        // second task.
                        textCheckPending = false;
                        textCheckFuture = TaskExecutor.submit(
                                "text_check", new OverlapTask(root, targetText, getClass().getSimpleName()));
                    }
                }
            }
        }
    }

    /**
     * Fragment life cycle "onDestroy" *
     */
    @Override
    public void onDestroy() {
        super.onDestroy();
        AppLog.logMessage(3, this, "onDestroy", "called");

        if (AppState.isFeatureReady()) {
            if (textCheckFuture != null) {
                // Only the reference is dropped here. The submitted task is not cancelled.
                textCheckFuture = null;
            }
        }
    }

    /**
     * Fragment life cycle "onDestroyView" *
     */
    @Override
    public void onDestroyView() {
        super.onDestroyView();
        AppLog.logMessage(3, this, "onDestroyView", "called");
    }

    /**
     * Does it have authority?
     *
     * @param permission Permission to check
     * @return true if permission is granted.
     */
    public boolean hasPermission(String permission) {
        Context context = getActivity();
        // Checks against this process's own pid and uid, so the result is the app's own grant
        // state.
        return context.checkPermission(permission, android.os.Process.myPid(),
                android.os.Process.myUid()) == PackageManager.PERMISSION_GRANTED;
    }

    /**
     * Process to request permission.
     *
     * @param requestedPermissions permissions to request
     * @param requestCode requestCode
     */
    public void requestPermissionsWithRationale(final String[] requestedPermissions, int requestCode) {

        boolean hasDenied = false;
        // One permission needing a rationale is enough to show the explanation for the whole
        // request.
        for (String perm : requestedPermissions) {
            if (getActivity().shouldShowRequestPermissionRationale(perm)) {
                hasDenied = true;
                break;
            }
        }

        if (hasDenied) {
            int ruleMsgStringId = -1;

            switch (requestCode) {
                case 0:
                    ruleMsgStringId = R.string.ms_Android_ConfirmAuthCamera;
                    break;
                case 3:
                case 4:
                case 5:
                    ruleMsgStringId = R.string.ms_Android_ConfirmAuthWriteExternalStorage;
                    break;
                case 6:
                    ruleMsgStringId = R.string.ms_Android_ConfirmAuthWriteExternalStorageAndCamera;
                    break;
                default:
                    break;
            }

            // Codes without a message skip the rationale and fall through to a direct request.
            if (ruleMsgStringId != -1) {
                // If a dialog with this tag already exists, no second one is shown. If the fragment
                // is not added, no dialog appears at all. In both cases the method still returns
                // without requesting.
                if (isAdded() && getParentFragmentManager().findFragmentByTag(DialogTag.PERMISSION_INFO_TAG.name()) == null) {
                    MessageDialogFragment.newInstance(
                            new PermissionDialogListener(requestedPermissions, requestCode),
                            ruleMsgStringId,
                            R.string.gl_Android_OK,
                            0,
                            true
                    ).show(getParentFragmentManager(), DialogTag.PERMISSION_INFO_TAG.name());
                }

                // The actual request is deferred to PermissionDialogListener.onResult, after the
                // user dismisses the rationale.
                return;
            }
        }

        Activity activity = getActivity();
        activity.requestPermissions(requestedPermissions, requestCode);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // granted only if there is at least one result and all of them are granted
        boolean granted = grantResults.length > 0;
        // An empty result array counts as denied, because granted starts false when the length is
        // 0.
        for (int result : grantResults) {
            if (result != PackageManager.PERMISSION_GRANTED) {
                granted = false;
                break;
            }
        }

        if (granted) {
            onPermissionGranted(requestCode);
        } else {
            // get a message resource associated with request code and show toast
            int deniedMsgStringId = -1;
            switch (requestCode) {

                case 0:
                    deniedMsgStringId = R.string.ms_Android_ErrorAuthCamera;
                    break;

                case 3:
                case 4:
                case 5:
                    deniedMsgStringId = R.string.ms_Android_ErrorAuthWriteExternalStorage;
                    break;

                case 6:
                    deniedMsgStringId = R.string.ms_Android_ErrorAuthWriteExternalStorageAndCamera;
                    break;
                default:
                    break;
            }

            // Codes without a message show no toast, but onPermissionDenied is still called.
            if (deniedMsgStringId != -1) {
                ToastHelper.showToastAtBottom(
                        AppState.appContext.getString(deniedMsgStringId),
                        Toast.LENGTH_LONG);
            }

            onPermissionDenied(requestCode);
        }
    }

    public void onPermissionGranted(int requestCode) {
        // implementation at child class.
    }

    public void onPermissionDenied(int requestCode) {
        // implementation at child class.
    }

    /**
     * hide specific dialog.
     *
     * @param dialogTag tag of the dialog fragment
     * @return true if a dialog fragment with the tag was found
     */
    public boolean dismissDialog(String dialogTag) {
        if (!isAdded()) {
            return false;
        }

        Fragment fragment = getParentFragmentManager().findFragmentByTag(dialogTag);
        // The instanceof test also rules out null. Only dialog fragments count as found.
        if (fragment != null && fragment instanceof DialogFragment) {
            Dialog dialog = ((DialogFragment) fragment).getDialog();
            if (dialog != null) {
                dialog.dismiss();
            }
            // Returns true once the fragment is found, even when its Dialog was null and nothing
            // was dismissed.
            return true;
        }

        return false;
    }

    @Override
    public void onMenuPressed() {
    }

    @Override
    public boolean onBackPressed() {
        return false;
    }

    public boolean exitRequested = false;

    /**
     * Always returns true, so the checks in finishActivity and showAlert always pass. The flag is
     * set before any navigation.
     */
    public boolean markExitRequested() {
        exitRequested = true;
        return true;
    }

    public void finishActivity() {
        if (markExitRequested()) {
            Activity activity = getActivity();
            // With no activity attached, only exitRequested is set.
            if (activity != null) {
                activity.finish();
            }
        }
    }

    /**
     * Switch to the given screen.
     *
     * @param type The type of the screen
     * @return result Whether succeeded or not
     */
    public boolean showAlert(final ScreenType type) {
        boolean result = false;
        if (markExitRequested()) {
            FragmentNavigator navigator = FragmentNavigator.instance;
            result = navigator.switchFragment(type, null, null);
        }

        return result;
    }

    public class CNDEBaseFragmentAlertDialogListener extends
            CNDEBundlePercerableUnit implements
            MessageDialogListener {

        public final ScreenType alertType;

        /**
         * @param type
         *            type
         */
        public CNDEBaseFragmentAlertDialogListener(
                ScreenType type) {
            super();
            this.alertType = type;
        }

        /**
         * This is the handling in AlertDialog.show().
         *
         * @param tag
         *            identifier
         * @param dialog
         *            dialog
         * @see MessageDialogListener#onShown(String, AlertDialog)
         */
        public void onShown(String tag, AlertDialog dialog) {
        }

        /**
         * Callback procedure at the time of one button pop up is pressed.
         *
         * @param tag
         *            identifier
         * @param position
         *            position of the pressed button.
         * @see MessageDialogFragment.MessageDialogListener#onResult(String,
         *      int)
         */
        public void onResult(String tag, int position) {
            if (tag != null) {
                if (tag.equals(DialogTag.ALERT_CAN_NOT_OPEN_COOPERATION_APP_TAG.name())) {
                    // Only these two target screens reset the external URI handler before the
                    // switch.
                    if (alertType == ScreenType.TOP001_TOP || alertType == ScreenType.DOC001_MENU) {
                        ExternalUriHandler.getInstance().reset();
                    }
                    showAlert(alertType);
                } else if (tag.equals(DialogTag.NFC_TOUCH_ALERT_TAG.name())) {
                    // nothing to do for the NFC touch alert
                }

            }
            // Cleared for every result, including a null tag and tags not handled above.
            dialogShowing = false;
        }

    }

    /**
     * Inner class to handle permission information alert.
     */
    public class PermissionDialogListener extends CNDEBundlePercerableUnit implements MessageDialogListener {

        public final String[] permissions;

        public final int requestCode;

        public PermissionDialogListener(String[] permissions, int requestCode) {
            super();
            // The array is stored as given, not copied.
            this.permissions = permissions;
            this.requestCode = requestCode;
        }

        @Override
        public void onShown(String tag, AlertDialog dialog) {
        }

        @Override
        public void onResult(String tag, int position) {
            if (tag != null) {
                if (tag.equals(DialogTag.PERMISSION_INFO_TAG.name())) {
                    Activity activity = getActivity();
                    // The button position is ignored. Any result for the permission-info tag
                    // re-issues the same request with the same code.
                    activity.requestPermissions(permissions, requestCode);
                }
            }
            // Cleared even when the tag is null or not the permission-info tag.
            dialogShowing = false;
        }
    }

}
