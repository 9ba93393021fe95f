package app.ui.qrcode.reader;

import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import app.log.AppLog;
import app.event.ErrorEvent;
import app.runtime.AppState;
import app.ui.fragment.FragmentNavigator;
import app.webbridge.AppConfig;
import app.webbridge.ErrorCode;
import app.webbridge.EventBus;

import com.ntware.mobile.uniFLOWOnline.R;

import jp.co.fenrovex.oip.android.ufoma.cms.ui.fragment.base.CNDEBaseFragment;
import jp.co.fenrovex.oip.android.ufoma.cms.ui.fragment.qrcode.CNDEQrCodeResultBundle;
import jp.co.fenrovex.oip.android.ufoma.opal.ui.activity.MainActivity;

/**
 *
 * This screen is just blank.
 * onActivityCreate process is only called.
 *
 */
public class QrCodeResultFragment extends CNDEBaseFragment {

    /**
     * resultType (from bundle)
     */
    public int resultType;

    /**
     * resultText (from bundle)
     */
    public String resultText;

    /**
     * TAG of this class.
     */
    public String tag = "CNDEQrCodeResultFragment";

    /**
     * include_wait
     */
    public ViewGroup waitView;

    /**
     * Constructor.
     *
     */
    public QrCodeResultFragment() {
        new Handler(Looper.getMainLooper());
    }

    /**
     * Called to create the fragment view.
     */
    @Override
    public View onCreateView(final LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState) {
        return inflater.inflate(R.layout.qrcode03_blank, container, false);
    }

    /**
     * Reads the result bundle and reports the QR code result.
     */
    @Override
    public void onActivityCreated(final Bundle savedInstanceState) {
        final String methodName = "onActivityCreated";
        AppLog.logMessage(Log.DEBUG, this, methodName, "called");
        super.onActivityCreated(savedInstanceState);

        // Initialize dialogShowing
        this.dialogShowing = true;

        // Get the result and error bundles
        final Bundle arguments = this.getArguments();
        if (arguments != null) {
            // The key must match the one QrCodeReaderFragment passes to switchFragment. Without
            // arguments or a bundle, resultType stays 0 and nothing is reported.
            final CNDEQrCodeResultBundle resultBundle = arguments.getParcelable("CNDEQrCodeResultBundle");
            if (resultBundle != null) {
                this.resultType = resultBundle.code;
                this.resultText = resultBundle.message;
            }
        }

        // WaitView
        this.waitView  = (ViewGroup) this.getActivity().findViewById(R.id.qrcode03_include_wait);

        // Orientation is read but not used
        if (!MainActivity.isLargeScreen()) {
            int orientation = this.getResources().getConfiguration().orientation;
        }

        // Type 1 is sent by the reader after a successful decode. The decoded text is posted with
        // NO_ERROR and the app navigates to AppState.level. Nothing happens when primaryConfig is
        // null.
        if (this.resultType == 1) {
            final AppConfig appConfig = AppState.primaryConfig;
            if (appConfig != null) {
                final ErrorEvent errorEvent = new ErrorEvent(this, ErrorCode.NO_ERROR, this.resultText);
                ((EventBus) appConfig).dispatchEvent(errorEvent);
                FragmentNavigator.instance.navigateTo(AppState.level);
            }
        } else if (this.resultType == 2) {
            // Type 2 is sent by the reader when the camera cannot be opened. It posts
            // CAMERA_NOT_AVAILABLE with empty text and navigates to AppState.level.
            final AppConfig appConfig = AppState.primaryConfig;
            if (appConfig != null) {
                final ErrorEvent errorEvent = new ErrorEvent(this, ErrorCode.CAMERA_NOT_AVAILABLE, "");
                ((EventBus) appConfig).dispatchEvent(errorEvent);
            }
            FragmentNavigator.instance.navigateTo(AppState.level);
        }
    }

    /**
     * To hide the waitView.
     */
    @Override
    public void onDestroy () {
        super.onDestroy ();
        // waitView is null if onActivityCreated has not run or the layout lacks the view.
        if (this.waitView != null) {
            this.waitView.setVisibility(View.INVISIBLE);
        }
    }

    /**
     * @return the dialogShowing flag
     */
    @Override
    public boolean onBackPressed() {
        // onActivityCreated sets this to true, so after it this screen reports itself finished.
        return this.dialogShowing;
    }
}
