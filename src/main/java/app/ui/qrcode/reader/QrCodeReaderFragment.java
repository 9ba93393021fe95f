/*
 * Runs the QR code scan screen: it shows a camera preview, feeds frames to a DecodeThread and
 * moves to the result screen once a code is read. onActivityCreated finds the views and forces
 * landscape. onResume builds a CameraManager2, a Handler and the decode thread, then starts the
 * camera at once or waits for surfaceCreated. startCamera opens the camera, schedules auto-focus
 * and requests the first frame. handleMessage either asks for another frame or stops scanning and
 * passes the text on. onPause calls stopScanning, which releases the camera and ends the decode
 * thread under the manager's lock.
 */
package app.ui.qrcode.reader;

import android.content.pm.ActivityInfo;
import android.hardware.Camera;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;

import app.log.AppLog;
import app.webbridge.ErrorCode;
import app.webbridge.EventBus;
import app.event.ErrorEvent;
import app.image.ImageUtils;
import app.camera.preview.AutoFocusTask;
import app.camera.preview.CameraManager2;
import app.camera.preview.DecodeThread;
import app.camera.preview.PreviewFrameCallback;
import app.camera.preview.PreviewListener;
import app.runtime.AppState;
import app.ui.fragment.FragmentNavigator;
import app.ui.base.LoggingFragment;

import com.ntware.mobile.uniFLOWOnline.R;

import java.io.IOException;
import java.util.Timer;

import jp.co.fenrovex.oip.android.ufoma.cms.qrcode.CNDEFinderView;
import jp.co.fenrovex.oip.android.ufoma.cms.ui.fragment.qrcode.CNDEQrCodeResultBundle;
import jp.co.fenrovex.oip.android.ufoma.opal.ui.activity.MainActivity;

/**
 * QR code reading screen.
 * Shows the camera view (preview) and responds to its events.
 * When a QR code is decoded, switches to the result screen.
 */
public class QrCodeReaderFragment extends LoggingFragment implements View.OnClickListener, Handler.Callback, SurfaceHolder.Callback, PreviewListener {

    /**
     * SurfaceView
     */
    public SurfaceView surfaceView;

    /**
     * CNDEFinderView
     */
    public CNDEFinderView finderView;

    /**
     * CameraManager2
     */
    public CameraManager2 cameraManager;

    /**
     * TAG of this class.
     */
    public String tag = "CNDEReadQrCodeFragment";

    /**
     * Handler
     */
    public Handler handler = null;

    /**
     * Thread
     */
    public DecodeThread decodeThread = null;

    /**
     * flag
     * for determine scan qrcode is done.
     */
    public boolean scanDone = false;

    /**
     * Set to false in onActivityCreated and changed by the surface callbacks. onResume,
     * stopScanning and surfaceCreated unbox it, so onActivityCreated must run before them.
     */
    public Boolean surfaceReady;

    public QrCodeReaderFragment() {
        // onActivityCreated clears this flag again, so a reused instance scans anew.
        this.scanDone = false;
    }

    @Override
    public View onCreateView(final LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState) {
        // The view is inflated without attaching to the container, because the fragment framework
        // adds it itself.
        return inflater.inflate(R.layout.qrcode02_reading, container, false);
    }

    @Override
    public void onActivityCreated(final Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // SurfaceView
        this.surfaceView = (SurfaceView) this.getActivity().findViewById(R.id.readqrcode_reading_surface_preview);

        // CNDEFinderView
        this.finderView = (CNDEFinderView) this.getActivity().findViewById(R.id.readqrcode_reading_viewfinder_view);

        // The reading screen is forced to landscape. onDestroy restores the normal orientation.
        this.getActivity().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);

        // While true, onBackPressed posts CANCEL without navigating. onResume clears it once
        // setup is done.
        this.dialogShowing = true;

        this.scanDone = false;

        // From here on the field is non-null, so the unboxing in onResume, stopScanning and
        // surfaceCreated cannot fail.
        this.surfaceReady = Boolean.valueOf(false);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        int orientation;
        // Large screens go back to an unspecified orientation and all other screens are forced to
        // portrait.
        if (MainActivity.isLargeScreen()) {
            orientation = ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED;
        } else {
            orientation = ActivityInfo.SCREEN_ORIENTATION_PORTRAIT;
        }

        this.getActivity().setRequestedOrientation(orientation);
        // With no surface view, later onResume and stopScanning calls skip all surface steps.
        this.surfaceView = null;
    }

    @Override
    public void onResume () {
        super.onResume();

        // This blocks back navigation while the camera and decode thread are being set up.
        this.dialogShowing = true;

        this.getActivity().getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);

        // A new manager is made on every resume. onPause's stopScanning has released the previous
        // manager's camera.
        this.cameraManager = new CameraManager2(AppState.appContext);
        if (this.finderView != null) {
            // The finder view is given the same manager that the decode thread receives below.
            this.finderView.setCameraManager(this.cameraManager);
        }

        if (!this.scanDone) {
            // stopScanning sets the handler to null, so after every pause a new handler and decode
            // thread are created here.
            if(this.handler == null){

                // The handler is bound to the looper of the thread running onResume and delivers
                // messages to handleMessage on this fragment.
                this.handler = new Handler(this);

                this.decodeThread = new DecodeThread(this, new CNDEFinderView.PointCollector(this.finderView), this.cameraManager);
                decodeThread.start();
            }

            if (this.surfaceView != null) {
                final SurfaceHolder surfaceHolder = this.surfaceView.getHolder();

                // If the surface already exists, the camera starts now. Otherwise this fragment
                // registers as the holder's callback, and surfaceCreated starts the camera later.
                if (this.surfaceReady.booleanValue()) {
                    startCamera();
                } else if (surfaceHolder != null) {
                    surfaceHolder.addCallback(this);
                }
            }
        }

        // Setup is done, so a back press now navigates as well as posting CANCEL.
        this.dialogShowing = false;

        // Register the finder view's sensor listener
        if (this.finderView != null) {
            final SensorManager sensorManager = this.finderView.sensorManager;
            if (sensorManager != null) {
                // A sensor type is skipped when ImageUtils.allNull reports its sensor list as all
                // null, so registerListener is only reached when the list has an entry.
                if (!ImageUtils.allNull(sensorManager.getSensorList(Sensor.TYPE_ACCELEROMETER))) {
                    sensorManager.registerListener(this.finderView.sensorListener,
                            sensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER), SensorManager.SENSOR_DELAY_UI);
                }
                if (!ImageUtils.allNull(sensorManager.getSensorList(Sensor.TYPE_MAGNETIC_FIELD))) {
                    sensorManager.registerListener(this.finderView.sensorListener,
                            sensorManager.getDefaultSensor(Sensor.TYPE_MAGNETIC_FIELD), SensorManager.SENSOR_DELAY_UI);
                }
            }
        }
    }

    @Override
    public void onPause () {
        super.onPause();

        // Unregister the finder view's sensor listener
        if (this.finderView != null) {
            final SensorManager sensorManager = this.finderView.sensorManager;
            if (sensorManager != null) {
                // One call removes the listener from both sensors registered in onResume.
                sensorManager.unregisterListener(this.finderView.sensorListener);
            }
        }

        // This runs before the fullscreen flag is cleared, so the camera is released even if the
        // window change fails.
        this.stopScanning();

        // Undoes the fullscreen flag added in onResume.
        this.getActivity().getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
    }

    @Override
    public boolean onBackPressed() {
        // CANCEL is dispatched on every back press, including presses that are swallowed below.
        final ErrorEvent errorEvent = new ErrorEvent(this, ErrorCode.CANCEL, null);
        ((EventBus) AppState.primaryConfig).dispatchEvent(errorEvent);

        // A true return tells the caller the press was handled without leaving the screen.
        if (this.dialogShowing) {
            return true;
        }

        // This is set before navigating, so a second quick back press only posts CANCEL again and
        // does not navigate twice.
        this.dialogShowing = true;
        return FragmentNavigator.instance.navigateTo(AppState.level);
    }

    @Override
    public boolean handleMessage(final Message msg) {
        if (msg != null) {
            // Resource ids serve as message codes for the decode loop.
            switch (msg.what) {
                case R.id.decode_failed: {
                    // On a failed decode the next preview frame is requested for the decode
                    // thread, so scanning loops until success. The null checks cover messages that
                    // arrive after stopScanning has cleared the thread.
                    if (this.cameraManager != null && this.decodeThread != null) {
                        this.cameraManager.requestPreviewFrame(this.decodeThread.getHandler(), R.id.decode);
                    }
                } break;

                case R.id.decode_succeeded: {
                    // The decode thread is expected to put the decoded text in obj. Any other type
                    // throws a ClassCastException.
                    final String s = (String)msg.obj;
                    // The camera and decode thread are stopped before leaving. scanDone keeps onResume
                    // from restarting them.
                    this.stopScanning();
                    this.scanDone = true;
                    // Result type 1 makes QrCodeResultFragment dispatch NO_ERROR with this text
                    // and navigate to AppState.level.
                    final CNDEQrCodeResultBundle bundle = new CNDEQrCodeResultBundle(1, s);
                    FragmentNavigator.instance.switchFragment(FragmentNavigator.ScreenType.QRCODE_RESULT, "CNDEQrCodeResultBundle", bundle);
                } break;
            }
        }
        // Returning false lets the Handler run its own handleMessage as well. A plain Handler does
        // nothing there.
        return false;
    }

    /**
     * Leave this screen auto-focusing timer
     */
    public final void stopScanning() {
        // A local copy keeps the null check and the lock on the same object even if the field is
        // replaced.
        final CameraManager2 manager = this.cameraManager;
        if (manager != null) {
            // Release the camera and stop auto focus
            synchronized (manager) {
                manager.previewing = false;
                final Timer timer = manager.autoFocusTimer;
                if (timer != null) {
                    // Cancelling the timer stops the repeating AutoFocusTask scheduled by
                    // startCamera.
                    timer.cancel();
                    manager.autoFocusTimer = null;
                }
                final PreviewFrameCallback previewCallback = manager.previewCallback;
                if (previewCallback != null) {
                    // Clearing the callback's handler and message code detaches the decode thread
                    // from frames delivered after this point.
                    previewCallback.handler = null;
                    previewCallback.what = 0;
                }
                final Camera camera = manager.camera;
                if (camera != null) {
                    // The one-shot callback is removed before stopping and releasing the camera.
                    // Setting the field to null makes the next startCamera open a fresh camera.
                    camera.setOneShotPreviewCallback(null);
                    camera.stopPreview();
                    camera.release();
                    manager.camera = null;
                }
                manager.framingRect = null;
                manager.framingRectInPreview = null;
            }
        }

        if (this.handler != null) {
            // The null handler is the signal for the next onResume to rebuild the handler and
            // decode thread.
            this.handler = null;
        }
        if (this.decodeThread != null) {
            // The quit message goes through the decode thread's own handler, and join waits at
            // most 500 ms. The reference is dropped afterwards even if the thread has not ended.
            Message.obtain(this.decodeThread.getHandler(), R.id.quit).sendToTarget();

            try {
                if (this.decodeThread != null) {
                    this.decodeThread.join(500L);
                }
            } catch (InterruptedException e) {
                AppLog.logThrowable(e);
            }

            this.decodeThread = null;
        }

        // The holder callback is only registered in onResume while the surface is not ready, so it
        // is removed only in that same state.
        if (this.surfaceView != null && !this.surfaceReady.booleanValue()) {
            SurfaceHolder surfaceHolder = surfaceView.getHolder();
            surfaceHolder.removeCallback(this);
        }
    }

    /**
     * Start camera process
     */
    public final void startCamera() {
        // Nothing happens without a surface view, a holder and a manager. In that case no camera
        // is opened and no frame is requested.
        if (this.surfaceView != null) {
            final SurfaceHolder surfaceHolder = this.surfaceView.getHolder();
            if (surfaceHolder != null && this.cameraManager != null) {
                CameraManager2.CameraError cameraError;
                synchronized (this.cameraManager) {
                    // A break out of this labelled block skips all camera setup with cameraError
                    // already set. Reaching the end of the block sets NO_ERROR.
                    openCamera: {
                        // A camera that is still held is reused, not reopened.
                        if (this.cameraManager.camera == null) {
                            try {
                                // Camera.open returns the first back-facing camera, or null when
                                // the device has none.
                                this.cameraManager.camera = Camera.open();
                                if (this.cameraManager.camera == null) {
                                    // Could not get camera instance
                                    cameraError = CameraManager2.CameraError.NOT_FOUND_BACK_CAMERA;
                                    break openCamera;
                                }
                            } catch (Throwable e) {
                                // Could not open camera
                                cameraError = CameraManager2.CameraError.INVALID_CAMERA;
                                break openCamera;
                            }
                        }

                        try {
                            if (this.cameraManager.camera != null) {
                                // A failure to attach the preview display is only logged, and the
                                // preview is still started below.
                                this.cameraManager.camera.setPreviewDisplay(surfaceHolder);
                            }
                        } catch (IOException e) {
                            // Could not set the preview display
                            AppLog.logThrowable(e);
                        }

                        Camera camera;
                        // Parameters are loaded from the camera and then applied to it, and both
                        // calls read the manager's camera field again.
                        if (this.cameraManager.configManager != null) {
                            camera = this.cameraManager.camera;
                            this.cameraManager.configManager.loadParameters(camera);
                            camera = this.cameraManager.camera;
                            this.cameraManager.configManager.applyParameters(camera, false);
                        }

                        if (this.cameraManager.camera != null) {
                            camera = this.cameraManager.camera;
                            camera.startPreview();
                            // Auto-focus is scheduled only once per camera on a non-daemon timer:
                            // the first run comes after 500 ms and then every 2000 ms until
                            // stopScanning cancels it.
                            if (this.cameraManager.autoFocusTimer == null) {
                                this.cameraManager.autoFocusTimer = new Timer(false);
                                this.cameraManager.autoFocusTimer.schedule(new AutoFocusTask(cameraManager, camera), 500L, 2000L);
                            }
                        }

                        this.cameraManager.previewing = true;
                        cameraError = CameraManager2.CameraError.NO_ERROR;
                    }
                }

                // Switching on ordinal ties these branches to the declaration order of
                // CameraManager2.CameraError, so reordering that enum changes which branch runs.
                switch (cameraError.ordinal()) {
                    case 0: {
                        if (this.decodeThread != null) {
                            // The first frame request starts the decode loop that handleMessage
                            // keeps going.
                            this.cameraManager.requestPreviewFrame(this.decodeThread.getHandler(), R.id.decode);
                        }
                    } break;

                    case 1:
                    case 2: {
                        // Result type 2 carries no text, and QrCodeResultFragment turns it into a
                        // CAMERA_NOT_AVAILABLE event before navigating.
                        final CNDEQrCodeResultBundle bundle = new CNDEQrCodeResultBundle(2, null);
                        FragmentNavigator.instance.switchFragment(FragmentNavigator.ScreenType.QRCODE_RESULT, "CNDEQrCodeResultBundle", bundle);
                    } break;
                }
            }
        }
    }

    @Override
    public void onClick(final View v) {
    }

    @Override
    public void surfaceChanged(final SurfaceHolder holder, final int format, final int width, final int height) {
        // A change of surface size or format is only logged, and the preview is not restarted.
        final String methodName = "surfaceChanged";
        AppLog.logAt(3, this, methodName, null);
    }

    @Override
    public void surfaceCreated(final SurfaceHolder holder) {
        final String methodName = "surfaceCreated";
        AppLog.logAt(3, this, methodName, null);

        // A null holder is only logged. startCamera reads the holder from surfaceView, not from
        // this parameter.
        if (holder == null) {
            AppLog.logMessage(2, this, methodName, "SurfaceHolder is null.");
        }

        // The flag makes sure the camera starts only once per surface, even when onResume has also
        // registered this callback.
        if (!surfaceReady.booleanValue()) {
            this.surfaceReady = true;
            startCamera();
            // Setup finished on this path, so back presses may navigate again.
            this.dialogShowing = false;
        }
    }

    @Override
    public void surfaceDestroyed(final SurfaceHolder holder) {
        final String methodName = "surfaceDestroyed";
        AppLog.logAt(3, this, methodName, null);

        // Only the flag changes here. Releasing the camera is left to stopScanning through
        // onPause.
        this.surfaceReady = false;
    }
}
