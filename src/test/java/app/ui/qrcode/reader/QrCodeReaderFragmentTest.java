/*
 * Drives the QR reader through the app's real activity. openReader grants the camera permission,
 * starts the app, has the page call jsiReadQrCodeAsync with callback cbQr, and then reports the
 * reader's preview surface as created. Each test then brings about one outcome: a preview frame
 * holding a code, a camera that fails to open, or a back key. It then checks the script evaluated
 * for cbQr and that the app is back on the top screen. The controller field links openReader to
 * stopApp, which stops the app after each test that got as far as starting it.
 */
package app.ui.qrcode.reader;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.graphics.Point;
import android.graphics.Rect;
import android.view.KeyEvent;
import android.view.SurfaceHolder;
import android.webkit.WebView;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;

import java.util.Arrays;
import java.util.Map;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.util.ReflectionHelpers;

import app.ui.fragment.FragmentNavigator;
import app.ui.fragment.FragmentNavigator.ScreenType;
import app.webbridge.EventBus;
import jp.co.fenrovex.oip.android.ufoma.opal.ui.activity.MainActivity;
import testhost.AppHost;

/** The page asks for a QR code; the reader decodes a preview frame of Robolectric's camera. */
@RunWith(RobolectricTestRunner.class)
public class QrCodeReaderFragmentTest {

    private ActivityController<MainActivity> controller;
    private WebView webView;

    @After
    public void stopApp() {
        // controller stays null when a test fails before openReader starts the app, and then there
        // is nothing to stop.
        if (controller != null) AppHost.stop(controller);
    }

    /** Starts the app with the camera permission granted; the page asks for a QR code. */
    private QrCodeReaderFragment openReader() throws Exception {
        // The permission is granted before the app starts, so it is already held when the page
        // asks for the reader.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        controller = AppHost.start(AppHost.launcherIntent());
        webView = controller.get().webView;
        // This is the object the page reaches under WNBridge_JavaApp. Calling its method here
        // makes the same request the page's script would make.
        EventBus bridge = (EventBus) shadowOf(webView).getJavascriptInterface("WNBridge_JavaApp");
        bridge.jsiReadQrCodeAsync("{\"callback\":\"cbQr\"}");
        // One settle lets the navigation to the reader run before the current screen is checked.
        AppHost.settle(1);
        assertEquals(ScreenType.QRCODE_GUIDE, AppHost.screen());
        // The reader is taken from the navigator's current fragment, which the screen check above
        // shows is the guide screen.
        QrCodeReaderFragment reader = (QrCodeReaderFragment) FragmentNavigator.instance.currentFragment;
        // The system reports the preview surface as created.
        SurfaceHolder holder = reader.surfaceView.getHolder();
        // The fake holder creates no surface by itself, so every callback registered on it is told
        // here. The tests read the reader's camera state only after this call.
        for (SurfaceHolder.Callback callback : shadowOf(reader.surfaceView).getFakeSurfaceHolder().getCallbacks()) {
            callback.surfaceCreated(holder);
        }
        return reader;
    }

    @Test
    public void qrCodeInPreviewFrameReachesThePage() throws Exception {
        QrCodeReaderFragment reader = openReader();
        // The frame is sized to the resolution the reader configured, so the offsets computed
        // below match the layout the decoder reads.
        Point size = reader.cameraManager.configManager.cameraResolution;
        // The code is encoded at exactly the framing rect's size, so it fills the region the
        // reader crops from the preview.
        Rect rect = reader.cameraManager.getFramingRectInPreview();
        BitMatrix qr = new QRCodeWriter().encode("https://127.0.0.1/job/42", BarcodeFormat.QR_CODE,
                rect.width(), rect.height());
        // NV21 frame: white luminance plane with the code drawn black inside the framing rect.
        byte[] frame = new byte[size.x * size.y * 3 / 2];
        // Every byte is set to 255, including the trailing chroma half. Only the first
        // size.x*size.y bytes are luminance; for a 640x480 preview that is 307200 of the 460800
        // bytes.
        Arrays.fill(frame, (byte) 255);
        for (int y = 0; y < qr.getHeight(); y++) {
            for (int x = 0; x < qr.getWidth(); x++) {
                // The luminance plane is row-major. Code pixel (x, y) lands at row rect.top+y and
                // column rect.left+x. With width 640, rect.left 100 and rect.top 50, pixel (0, 0)
                // is byte 50*640+100 = 32100.
                if (qr.get(x, y)) frame[(rect.top + y) * size.x + rect.left + x] = 0;
            }
        }
        // The frame is delivered to the preview callback the reader registered, as if the camera
        // had produced it.
        shadowOf(reader.cameraManager.camera).invokePreviewCallback(frame);
        // Two settles let the decoded text reach the page and the navigation back to the top
        // screen run.
        AppHost.settle(2);
        assertEquals("cbQr('{\"error\":0,\"qrcode\":\"https://127.0.0.1/job/42\"}');",
                shadowOf(webView).getLastEvaluatedJavascript());
        assertEquals(ScreenType.TOP001_TOP, AppHost.screen());
    }

    @Test
    public void cameraThatFailsToOpenAnswersItsCode() throws Exception {
        // Robolectric's camera always opens; a broken parameter entry for camera 0 makes its
        // Camera.open() throw, as a device's does when the camera service refuses it.
        Map<Integer, Object> parameters = ReflectionHelpers.getStaticField(ShadowCamera.class, "cameraParameters");
        // The entry for camera id 0 is replaced with a String instead of parameters.
        parameters.put(0, "unavailable");
        // openReader still reaches the reader screen. The extra settle lets the failure's answer
        // and the return to the top screen run before the checks.
        openReader();
        AppHost.settle(1);
        // This is the same -9 answer that a back press on the reader produces in the next test.
        assertEquals("cbQr('{\"error\":-9}');", shadowOf(webView).getLastEvaluatedJavascript());
        assertEquals(ScreenType.TOP001_TOP, AppHost.screen());
    }

    @Test
    public void backOnTheReaderAnswersCancel() throws Exception {
        openReader();
        // A back key release is sent straight to the activity while the reader is showing.
        controller.get().dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
        AppHost.settle(1);
        assertEquals("cbQr('{\"error\":-9}');", shadowOf(webView).getLastEvaluatedJavascript());
        assertEquals(ScreenType.TOP001_TOP, AppHost.screen());
    }
}
