package testhost;

import java.io.File;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import jp.co.fenrovex.oip.android.ufoma.opal.ui.activity.MainActivity;

/**
 * Starts the app in Robolectric, its host here (README: `mvn test -Dtest=AppLauncher`): the
 * launcher intent, the splash, then prints the screen shown and saves it to target/screen.png.
 * Not a test of a job; the default test run leaves it out.
 */
@RunWith(RobolectricTestRunner.class)
public class AppLauncher {

    @Test
    public void launch() throws Exception {
        MainActivity activity = AppHost.start(AppHost.launcherIntent()).get();
        System.out.println("Screen shown: " + AppHost.screen());
        File png = AppHost.saveScreen(activity, new File("target/screen.png"));
        System.out.println("Screen saved: " + png.getAbsolutePath());
    }
}
