package jp.co.fenrovex.oip.android.ufoma.cms.ui.fragment.capture;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PointF;
import android.hardware.camera2.CameraManager;
import android.net.Uri;
import android.os.SystemClock;
import android.provider.MediaStore;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ListView;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Locale;
import java.util.Map;
import java.util.function.BooleanSupplier;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import androidx.core.content.FileProvider;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowCameraCharacteristics;
import org.robolectric.shadows.ShadowDialog;

import com.ntware.mobile.uniFLOWOnline.R;

import app.dialog.base.DialogTag;
import app.scan.correction.quad.Quad;
import app.ui.fragment.FragmentNavigator;
import app.ui.fragment.FragmentNavigator.ScreenType;
import app.webbridge.EventBus;
import jp.co.fenrovex.oip.android.ufoma.cms.capture.CNMLGSTFigureView;
import jp.co.fenrovex.oip.android.ufoma.opal.ui.activity.MainActivity;
import testhost.AppHost;

/** The page asks for a photo, its perspective and brightness are corrected, it is saved as PDF. */
@RunWith(RobolectricTestRunner.class)
public class CaptureTest {

    private static final ComponentName CAMERA_APP =
            new ComponentName("org.example.camera", "org.example.camera.Capture");

    private static final String[] PERMISSIONS = {
            Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.CAMERA};

    private ActivityController<MainActivity> controller;
    private MainActivity activity;

    @Before
    public void forgetFileRoots() throws Exception {
        // FileProvider keeps each authority's roots in a static cache, while every test here has
        // its own files directory: the cache is emptied so that the roots are read anew.
        Field cache = FileProvider.class.getDeclaredField("sCache");
        cache.setAccessible(true);
        ((Map<?, ?>) cache.get(null)).clear();
    }

    @After
    public void tearDown() {
        if (controller != null) {
            AppHost.stop(controller);
        }
    }

    /**
     * A device with a camera and the given camera apps; the app started, the page asks for a photo.
     * Camera and storage permissions are granted beforehand, or else when the app asks for them.
     */
    private void askForImage(boolean granted, ComponentName... cameraApps) {
        Application app = RuntimeEnvironment.getApplication();
        if (granted) {
            shadowOf(app).grantPermissions(PERMISSIONS);
        }
        shadowOf(app.getSystemService(CameraManager.class))
                .addCamera("0", ShadowCameraCharacteristics.newCameraCharacteristics());
        for (ComponentName cameraApp : cameraApps) {
            shadowOf(app.getPackageManager()).addActivityIfNotPresent(cameraApp);
            IntentFilter filter = new IntentFilter(MediaStore.ACTION_IMAGE_CAPTURE);
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            shadowOf(app.getPackageManager()).addIntentFilterForActivity(cameraApp, filter);
        }
        controller = AppHost.start(AppHost.launcherIntent());
        activity = controller.get();
        EventBus bridge = (EventBus) shadowOf(activity.webView).getJavascriptInterface("WNBridge_JavaApp");
        bridge.jsiOpenImageAsync("{\"callback\":\"onImage\"}");
        AppHost.settle(1);
        if (!granted) {
            ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
            assertEquals(Arrays.asList(PERMISSIONS), Arrays.asList(request.requestedPermissions));
            shadowOf(app).grantPermissions(PERMISSIONS);
            activity.onRequestPermissionsResult(request.requestCode, PERMISSIONS,
                    new int[] {PackageManager.PERMISSION_GRANTED, PackageManager.PERMISSION_GRANTED});
            AppHost.settle(1);
        }
        assertEquals(ScreenType.CAMERA_APP, AppHost.screen());
    }

    /** The page asks for a photo with one camera app on the device: it is started at once. */
    private Intent openImage() {
        askForImage(true, CAMERA_APP);
        return nextCameraIntent();
    }

    private Intent nextCameraIntent() {
        Intent camera = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camera.getAction());
        return camera;
    }

    /** Corners of the sheet in the photo, in the figure's order: top-left, top-right, bottom-right, bottom-left. */
    private static final float[] SHEET = {50, 40, 340, 20, 360, 260, 40, 280};

    /** A light sheet with a line of red writing, lying askew on a dark desk. */
    private static Bitmap sheetPhoto() {
        Bitmap photo = Bitmap.createBitmap(400, 300, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(photo);
        canvas.drawColor(Color.rgb(60, 50, 40));
        Paint paint = new Paint();
        paint.setColor(Color.rgb(225, 220, 200));
        Path sheet = new Path();
        sheet.moveTo(SHEET[0], SHEET[1]);
        for (int i = 2; i < 8; i += 2) {
            sheet.lineTo(SHEET[i], SHEET[i + 1]);
        }
        sheet.close();
        canvas.drawPath(sheet, paint);
        // a line of red writing through the sheet's centre
        paint.setColor(Color.rgb(200, 30, 30));
        paint.setStrokeWidth(8);
        canvas.drawLine(90, 144, 300, 144, paint);
        return photo;
    }

    /**
     * The camera app's part: writes the photo to EXTRA_OUTPUT as a JPEG (no photo: a file that is
     * not a picture) and answers OK.
     */
    private File takePhoto(Intent camera, Bitmap photo) throws Exception {
        Uri output = camera.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        // xml/file_paths: content://<authority>/capture/<name> is <external files>/temp/.temp/CAPTURE/<name>
        File file = new File(activity.getExternalFilesDir(null), "temp/.temp/CAPTURE/" + output.getLastPathSegment());
        try (OutputStream out = new FileOutputStream(file)) {
            if (photo != null) {
                photo.compress(Bitmap.CompressFormat.JPEG, 90, out);
            } else {
                out.write("not a picture".getBytes(StandardCharsets.US_ASCII));
            }
        }
        shadowOf(activity).receiveResult(camera, Activity.RESULT_OK, new Intent());
        settleUntil(() -> current() instanceof CEDECaptureTrapezoidReviseFragment
                && ((CEDECaptureTrapezoidReviseFragment) current()).waitLayout != null
                && ((CEDECaptureTrapezoidReviseFragment) current()).waitLayout.getVisibility() != View.VISIBLE);
        return file;
    }

    private static <T> T current() {
        @SuppressWarnings("unchecked")
        T fragment = (T) FragmentNavigator.instance.currentFragment;
        return fragment;
    }

    /** Lets time pass until the app's worker threads have brought about the condition (at most 30 s). */
    private static void settleUntil(BooleanSupplier done) {
        for (int i = 0; i < 30 && !done.getAsBoolean(); i++) {
            AppHost.settle(1);
        }
    }

    private String lastScript() {
        return shadowOf(activity.webView).getLastEvaluatedJavascript();
    }

    /** Taps a button that opens a list dialog, then the list item. */
    private static void choose(View button, int item) {
        button.performClick();
        AppHost.settle(1);
        shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).clickOnItem(item);
        AppHost.settle(1);
    }

    /** Drags the handle at the image point by (dx, dy) image pixels, in small moves as a finger does. */
    private static void drag(CNMLGSTFigureView view, PointF from, float dx, float dy) {
        long t = SystemClock.uptimeMillis();
        PointF p = view.figureLayout.transform.mapPointToView(from);
        view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, p.x, p.y, 0));
        PointF q = p;
        for (int i = 1; i <= 10; i++) {
            q = view.figureLayout.transform.mapPointToView(new PointF(from.x + dx * i / 10, from.y + dy * i / 10));
            view.dispatchTouchEvent(MotionEvent.obtain(t, t + i, MotionEvent.ACTION_MOVE, q.x, q.y, 0));
        }
        view.dispatchTouchEvent(MotionEvent.obtain(t, t + 11, MotionEvent.ACTION_UP, q.x, q.y, 0));
        AppHost.settle(1);
    }

    private void pressBack() {
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
        AppHost.settle(1);
    }

    private static void assertCorners(Quad quad, float tolerance, float... xy) {
        for (int i = 0; i < 4; i++) {
            assertEquals("x" + i, xy[2 * i], quad.getCorner(i).x, tolerance);
            assertEquals("y" + i, xy[2 * i + 1], quad.getCorner(i).y, tolerance);
        }
    }

    private static float[] xy(Quad quad) {
        float[] xy = new float[8];
        for (int i = 0; i < 4; i++) {
            xy[2 * i] = quad.getCorner(i).x;
            xy[2 * i + 1] = quad.getCorner(i).y;
        }
        return xy;
    }

    @Test
    public void takePicture() throws Exception {
        askForImage(false, CAMERA_APP);
        Intent camera = nextCameraIntent();
        assertTrue((camera.getFlags() & Intent.FLAG_GRANT_WRITE_URI_PERMISSION) != 0);
        File photo = takePhoto(camera, sheetPhoto());
        assertEquals(ScreenType.SET_CAPTURE_TRAPEZOID_REVISE_SETTING, AppHost.screen());
        CEDECaptureTrapezoidReviseFragment trapezoid = current();
        assertEquals(photo.getAbsolutePath(), trapezoid.firstPath);
        assertEquals(400, trapezoid.sourceWidth);
        assertEquals(300, trapezoid.sourceHeight);
    }

    @Test
    public void chooserStartsPickedCamera() {
        askForImage(true, CAMERA_APP, new ComponentName("org.example.other", "org.example.other.Camera"));
        ListView apps = ShadowDialog.getLatestDialog().findViewById(R.id.capture_listView);
        ResolveInfo picked = (ResolveInfo) apps.getAdapter().getItem(1);
        shadowOf(apps).performItemClick(1);
        AppHost.settle(1);
        assertEquals(picked.activityInfo.name, nextCameraIntent().getComponent().getClassName());
    }

    @Test
    public void cancelledCameraAnswersPage() {
        Intent camera = openImage();
        shadowOf(activity).receiveResult(camera, Activity.RESULT_CANCELED, null);
        AppHost.settle(1);
        assertEquals("onImage('{\"error\":-9}');", lastScript());
        assertEquals(ScreenType.TOP001_TOP, AppHost.screen());
    }

    @Test
    public void backOnCameraScreenGoesToTop() {
        // a camera answering neither OK nor cancelled leaves the blank camera screen up
        Intent camera = openImage();
        shadowOf(activity).receiveResult(camera, Activity.RESULT_FIRST_USER, null);
        AppHost.settle(1);
        assertEquals(ScreenType.CAMERA_APP, AppHost.screen());
        pressBack();
        assertEquals(ScreenType.TOP001_TOP, AppHost.screen());
        assertFalse(activity.isFinishing());
    }

    @Test
    public void correctPerspective() throws Exception {
        takePhoto(openImage(), sheetPhoto());
        CEDECaptureTrapezoidReviseFragment trapezoid = current();
        CNMLGSTFigureView view = trapezoid.trackerView;
        assertEquals(View.INVISIBLE, trapezoid.waitLayout.getVisibility());
        // the detector finds the sheet in the photo
        assertCorners(view.getFigure(), 2f, SHEET);
        Bitmap drawn = Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888);
        view.draw(new Canvas(drawn));
        PointF handle = view.figureLayout.transform.mapPointToView(view.getFigure().getCorner(0));
        assertEquals(0xFF0EA84D, drawn.getPixel((int) handle.x, (int) handle.y));
        trapezoid.areaSelectButton.performClick();
        assertCorners(view.getFigure(), 0f, 0, 0, 400, 0, 400, 300, 0, 300);
        trapezoid.reselectButton.performClick();
        Quad found = view.getFigure();
        // the left edge dragged a little off the sheet snaps back onto the sheet's side; a corner
        // follows the finger
        PointF left = new PointF((found.getCorner(0).x + found.getCorner(3).x) / 2,
                (found.getCorner(0).y + found.getCorner(3).y) / 2);
        drag(view, left, -4, 0);
        assertCorners(view.getFigure(), 0f, xy(found));
        drag(view, found.getCorner(2), -29, -24);
        float[] moved = xy(found);
        moved[4] -= 29;
        moved[5] -= 24;
        assertCorners(view.getFigure(), 1f, moved);
        choose(trapezoid.aspectText, 1);
        assertEquals("A4", trapezoid.aspectText.getText().toString());
        trapezoid.nextText.performClick();
        settleUntil(() -> AppHost.screen() == ScreenType.SET_CAPTURE_REVISE_SETTING);
        Bitmap corrected = ((CNDECaptureReviseFragment) current()).offBitmap;
        // the quad pulled straight to its longer top or bottom side, at the A4 ratio
        double top = Math.hypot(moved[2] - moved[0], moved[3] - moved[1]);
        double bottom = Math.hypot(moved[4] - moved[6], moved[5] - moved[7]);
        assertEquals(Math.max(top, bottom), corrected.getWidth(), 1.0);
        assertEquals(corrected.getWidth() / Math.sqrt(2), corrected.getHeight(), 1.0);
    }

    @Test
    public void uniformPhotoShowsTheDetectionError() throws Exception {
        Bitmap grey = Bitmap.createBitmap(400, 300, Bitmap.Config.ARGB_8888);
        grey.eraseColor(Color.rgb(120, 120, 120));
        takePhoto(openImage(), grey);
        assertNotNull(activity.getSupportFragmentManager()
                .findFragmentByTag(DialogTag.CAPTURE_DETECT_QUAD_AND_LINES_ERROR_TAG.name()));
        AlertDialog alert = (AlertDialog) ShadowDialog.getLatestDialog();
        alert.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        AppHost.settle(1);
        assertEquals(ScreenType.TOP001_TOP, AppHost.screen());
    }

    @Test
    public void undecodablePhotoLeavesScreenUsable() throws Exception {
        takePhoto(openImage(), null);
        CEDECaptureTrapezoidReviseFragment trapezoid = current();
        assertEquals(View.INVISIBLE, trapezoid.waitLayout.getVisibility());
        trapezoid.nextText.performClick();
        AppHost.settle(1);
        assertEquals(ScreenType.SET_CAPTURE_TRAPEZOID_REVISE_SETTING, AppHost.screen());
        // Back takes a new picture
        pressBack();
        assertEquals(ScreenType.CAMERA_APP, AppHost.screen());
        nextCameraIntent();
    }

    @Test
    public void reviseAndSave() throws Exception {
        takePhoto(openImage(), sheetPhoto());
        // aspect Auto: the page size follows the device's country, Letter in the US
        assertEquals("US", Locale.getDefault().getCountry());
        ((CEDECaptureTrapezoidReviseFragment) current()).nextText.performClick();
        settleUntil(() -> AppHost.screen() == ScreenType.SET_CAPTURE_REVISE_SETTING);
        CNDECaptureReviseFragment revise = current();
        BooleanSupplier corrected = () -> revise.waitLayout.getVisibility() != View.VISIBLE;
        settleUntil(corrected);
        int width = revise.offBitmap.getWidth();
        int height = revise.offBitmap.getHeight();
        assertEquals(View.VISIBLE, revise.brightnessOnPreview.getVisibility());
        Bitmap document = revise.onBitmap.copy(Bitmap.Config.ARGB_8888, false);
        choose(revise.correctionLayout, 1);
        settleUntil(corrected);
        assertEquals(CNDECaptureReviseFragment.CorrectionMode.WHITE_BOARD_1, revise.savedCorrectionMode);
        assertFalse(document.sameAs(revise.onBitmap));
        // Whiteboard keeps the red writing red and the plain paper light and neutral
        int mark = revise.onBitmap.getPixel(revise.onBitmap.getWidth() / 2, revise.onBitmap.getHeight() / 2);
        assertTrue(Integer.toHexString(mark), Color.red(mark) > 150 && Color.green(mark) < 90 && Color.blue(mark) < 90);
        int paper = revise.onBitmap.getPixel(revise.onBitmap.getWidth() / 2, revise.onBitmap.getHeight() / 4);
        assertTrue(Integer.toHexString(paper), Color.red(paper) > 230 && Color.green(paper) > 230 && Color.blue(paper) > 230);
        choose(revise.correctionLayout, 3);
        assertEquals(View.VISIBLE, revise.brightnessOffPreview.getVisibility());
        choose(revise.correctionLayout, 2);
        settleUntil(corrected);
        assertEquals(CNDECaptureReviseFragment.CorrectionMode.WHITE_BOARD_2, revise.savedCorrectionMode);
        revise.rotateButton.performClick();
        revise.saveText.performClick();
        settleUntil(() -> AppHost.screen() == ScreenType.TOP001_TOP);
        Matcher answer = Pattern.compile("onImage\\('\\{\"error\":0,\"filepath\":\"(.*)\"\\}'\\);").matcher(lastScript());
        assertTrue(lastScript(), answer.matches());
        assertEquals(ScreenType.TOP001_TOP, AppHost.screen());
        byte[] pdf = Files.readAllBytes(new File(answer.group(1)).toPath());
        String text = new String(pdf, StandardCharsets.ISO_8859_1);
        assertTrue(text.startsWith("%PDF-"));
        assertTrue(text.matches("(?s).*/Count 1\\s.*"));
        assertTrue(text.matches("(?s).*/MediaBox \\[\\s*0 0 612 792\\s*\\].*"));
        int jpeg = text.indexOf("\u00ff\u00d8\u00ff");
        int end = text.indexOf("endstream", jpeg);
        Bitmap page = BitmapFactory.decodeByteArray(pdf, jpeg, end - jpeg);
        assertNotNull(page);
        // turned a quarter: the landscape source stands upright on the Letter page
        assertEquals(height, page.getWidth());
        assertEquals(width, page.getHeight());
    }
}
