package testhost;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.time.Duration;
import java.util.function.BooleanSupplier;

import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.PDPage;
import org.apache.pdfbox.pdmodel.PDPageContentStream;
import org.apache.pdfbox.pdmodel.common.PDRectangle;
import org.apache.pdfbox.pdmodel.encryption.AccessPermission;
import org.apache.pdfbox.pdmodel.encryption.StandardProtectionPolicy;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import app.ui.fragment.FragmentNavigator;
import jp.co.fenrovex.oip.android.ufoma.cms.service.CNDEService;
import jp.co.fenrovex.oip.android.ufoma.opal.ui.activity.MainActivity;

/**
 * The Android host's part, as a device would do it: the service that MainActivity binds, the
 * launcher intent, and time passing on the main looper while the app's worker threads run.
 */
public final class AppHost {

    private AppHost() {
    }

    public static Intent launcherIntent() {
        Application app = RuntimeEnvironment.getApplication();
        Intent intent = new Intent(Intent.ACTION_MAIN);
        intent.addCategory(Intent.CATEGORY_LAUNCHER);
        intent.setClassName(app, MainActivity.class.getName());
        return intent;
    }

    /** Starts MainActivity from the intent and lets the splash screen finish. */
    public static ActivityController<MainActivity> start(Intent intent) {
        Application app = RuntimeEnvironment.getApplication();
        CNDEService service = Robolectric.buildService(CNDEService.class).create().get();
        shadowOf(app).setComponentNameAndServiceForBindService(
                new ComponentName(app, CNDEService.class), service.onBind(new Intent(app, CNDEService.class)));
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class, intent).setup();
        settle(10);
        return controller;
    }

    /** Ends the activity as the system would (pause, stop, destroy), so the next test starts clean. */
    public static void stop(ActivityController<MainActivity> controller) {
        controller.pause().stop().destroy();
        settle(1);
    }

    /** Lets the given seconds pass on the main looper, a tenth at a time, while other threads run. */
    public static void settle(int seconds) {
        for (int i = 0; i < seconds * 10; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
                return;
            }
        }
    }

    /** Runs the main looper until done holds, for up to ten seconds, while other threads run. */
    public static void waitFor(BooleanSupplier done) {
        for (int i = 0; i < 500 && !done.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    public static FragmentNavigator.ScreenType screen() {
        return FragmentNavigator.instance.currentType;
    }

    /** Draws the activity's window into a PNG file. */
    public static File saveScreen(MainActivity activity, File file) throws IOException {
        View root = activity.getWindow().getDecorView();
        Bitmap bitmap = Bitmap.createBitmap(Math.max(1, root.getWidth()), Math.max(1, root.getHeight()),
                Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        file.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        return file;
    }

    /**
     * Writes a PDF with a page of each width and height given (in points), each with a red box over
     * its middle half and nothing around it; a user password locks it.
     */
    public static File pdf(File file, String userPassword, float... sizes) throws IOException {
        try (PDDocument document = new PDDocument()) {
            for (int i = 0; i < sizes.length; i += 2) {
                PDPage page = new PDPage(new PDRectangle(sizes[i], sizes[i + 1]));
                document.addPage(page);
                try (PDPageContentStream content = new PDPageContentStream(document, page)) {
                    content.setNonStrokingColor(1f, 0f, 0f);
                    content.addRect(sizes[i] / 4, sizes[i + 1] / 4, sizes[i] / 2, sizes[i + 1] / 2);
                    content.fill();
                }
            }
            if (userPassword != null) {
                document.protect(new StandardProtectionPolicy("owner", userPassword, new AccessPermission()));
            }
            document.save(file);
        }
        return file;
    }
}
