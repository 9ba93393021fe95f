package app.ui.qrcode.reader;

import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import app.log.AppLog;
import app.core.mobile.client.service.module.event.AppConfig;
import app.core.mobile.client.service.module.event.ErrorCode;
import app.core.mobile.client.service.module.event.EventBus;
import app.event.ErrorEvent;
import app.runtime.AppState;
import app.ui.fragment.FragmentNavigator;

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
    public View I(final LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState) {
        return inflater.inflate(R.layout.qrcode03_blank, container, false);
    }

    /**
     * Reads the result bundle and reports the QR code result.
     */
    @Override
    public void D(final Bundle savedInstanceState) {
        final String methodName = "onActivityCreated";
        AppLog.logMessage(Log.DEBUG, this, methodName, "called");
        super.D(savedInstanceState);

        // Initialize dialogShowing
        this.dialogShowing = true;

        // Get the result and error bundles
        final Bundle arguments = this.W;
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
        this.waitView  = (ViewGroup) this.i().findViewById(R.id.qrcode03_include_wait);

        // Orientation is read but not used
        if (!MainActivity.isLargeScreen()) {
            int orientation = this.t().getConfiguration().orientation;
        }

        // Type 1 is sent by the reader after a successful decode. The decoded text is posted with
        // NO_ERROR and the app navigates to AppState.level. Nothing happens when primaryConfig is
        // null.
        if (this.resultType == 1) {
            final AppConfig appConfig = AppState.primaryConfig;
            if (appConfig != null) {
                final ErrorEvent errorEvent = new ErrorEvent(this, ErrorCode.NO_ERROR, this.resultText);
                ((EventBus) appConfig).post(errorEvent);
                FragmentNavigator.instance.navigateTo(AppState.level);
            }
        } else if (this.resultType == 2) {
            // Type 2 is sent by the reader when the camera cannot be opened. It posts
            // CAMERA_NOT_AVAILABLE with empty text and does not navigate.
            final AppConfig appConfig = AppState.primaryConfig;
            final ErrorEvent errorEvent = new ErrorEvent(this, ErrorCode.CAMERA_NOT_AVAILABLE, "");
            ((EventBus) appConfig).post(errorEvent);
        }
    }

    /**
     * To hide the waitView.
     */
    @Override
    public void J () {
        super.J ();
        // waitView is null if D has not run or the layout lacks the view.
        if (this.waitView != null) {
            this.waitView.setVisibility(View.INVISIBLE);
        }
    }

    /**
     * @return the dialogShowing flag
     */
    @Override
    public boolean isFinished() {
        // D sets this to true, so after D this screen reports itself finished.
        return this.dialogShowing;
    }
}
