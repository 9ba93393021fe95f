/*
 * Exercises the about-document screen as the page drives it. A bridge call with a callback name,
 * document type and URL makes MainActivity start UFMShowAboutDocumentActivity. That screen shows
 * text and, once closed, answers the page by evaluating callback('{"error":n}'); in the main web
 * view. The Before method starts the app and takes the bridge from the web view; the After method
 * clears EventBus.aboutBridge and stops the app. The helpers open, shownText and close follow the
 * screen's own order: start, wait for loading to end, close with the back arrow and wait for the
 * answer.
 */
package jp.co.fenrovex.oip.android.ufoma.webnative;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.view.View;
import android.webkit.WebView;
import android.widget.TextView;

import com.ntware.mobile.uniFLOWOnline.R;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import app.webbridge.EventBus;
import jp.co.fenrovex.oip.android.ufoma.opal.ui.activity.MainActivity;
import testhost.AppHost;

/** The page opens an about document through the bridge and is answered when it closes. */
@RunWith(RobolectricTestRunner.class)
public class UFMShowAboutDocumentActivityTest {

    private final Application app = RuntimeEnvironment.getApplication();
    private ActivityController<MainActivity> controller;
    private WebView webView;
    private EventBus bridge;

    @Before
    public void startApp() {
        controller = AppHost.start(AppHost.launcherIntent());
        webView = controller.get().webView;
        // The bridge registered under the page's interface name, so calls on it act like calls
        // from page script.
        bridge = (EventBus) shadowOf(webView).getJavascriptInterface("WNBridge_JavaApp");
    }

    @After
    public void stopApp() {
        // aboutBridge is static, so it is reset before the app stops and the next test starts.
        EventBus.aboutBridge = null;
        AppHost.stop(controller);
    }

    /** Calls the bridge as the page would and starts the screen it asks for. */
    private ActivityController<UFMShowAboutDocumentActivity> open(String callback, String type, String url) {
        // The JSON is built by concatenation, so the arguments must hold no quotes or backslashes.
        bridge.jsiShowAboutDocumentAsync(
                "{\"callback\":\"" + callback + "\",\"documentType\":\"" + type + "\",\"url\":\"" + url + "\"}");
        // Robolectric records the intent without launching it, so the screen is built from it by
        // hand below.
        Intent intent = shadowOf(controller.get()).getNextStartedActivity();
        assertEquals(UFMShowAboutDocumentActivity.class.getName(), intent.getComponent().getClassName());
        return Robolectric.buildActivity(UFMShowAboutDocumentActivity.class, intent).setup();
    }

    private static String shownText(UFMShowAboutDocumentActivity about) {
        View progress = about.findViewById(R.id.show_about_progress);
        // Loading counts as done once the progress view is hidden; waitFor gives up after about
        // ten seconds and the text is read anyway.
        AppHost.waitFor(() -> progress.getVisibility() != View.VISIBLE);
        return ((TextView) about.findViewById(R.id.show_about_contents)).getText().toString();
    }

    /** Closes the screen with its back arrow and returns the script the page is answered with. */
    private String close(ActivityController<UFMShowAboutDocumentActivity> about, String callback) {
        about.get().findViewById(R.id.show_about_image_left_arrow).performClick();
        assertTrue(about.get().isFinishing());
        // The screen is taken through pause, stop and destroy, as the system would do after it
        // finishes.
        about.pause().stop().destroy();
        // String.valueOf turns a missing script into "null", so startsWith cannot fail on null.
        AppHost.waitFor(() -> String.valueOf(shadowOf(webView).getLastEvaluatedJavascript()).startsWith(callback + "("));
        return shadowOf(webView).getLastEvaluatedJavascript();
    }

    private String asset(String name) throws IOException {
        // Bundled texts are read whole from the about_documents asset folder as UTF-8.
        try (InputStream in = app.getAssets().open("about_documents/" + name)) {
            return new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
    }

    private static String closedPortUrl() throws IOException {
        // Port 0 takes a free loopback port; closing the socket right away leaves a port nothing
        // listens on, so a fetch there cannot connect.
        ServerSocket socket = new ServerSocket(0, 1, InetAddress.getLoopbackAddress());
        socket.close();
        return "http://127.0.0.1:" + socket.getLocalPort() + "/terms";
    }

    @Test
    public void aboutDocumentShowsFetchedAndAssetTextAndClosingAnswersThePage() throws Exception {
        // Bound to port 0 on loopback; the real port is read from getAddress when the URL is
        // built.
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/terms", exchange -> {
            byte[] body = "Terms fetched from the web service\n".getBytes(StandardCharsets.UTF_8);
            // The declared length equals the body's byte count, so the client reads the whole
            // body.
            exchange.sendResponseHeaders(200, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        server.start();
        try {
            ActivityController<UFMShowAboutDocumentActivity> about =
                    open("cbAbout", "eula", "http://127.0.0.1:" + server.getAddress().getPort() + "/terms");
            // The eula type gives the licence agreement title.
            assertEquals(app.getString(R.string.gl_LicenseAgreement),
                    ((TextView) about.get().findViewById(R.id.show_about_title)).getText().toString());
            // When the fetch works, the fetched text replaces the bundled web text and the bundled
            // native text follows it.
            assertEquals("Terms fetched from the web service\n" + asset("eula_native.txt"), shownText(about.get()));
            // A successful fetch answers error 0.
            assertEquals("cbAbout('{\"error\":0}');", close(about, "cbAbout"));
        } finally {
            server.stop(0);
        }
    }

    // An unreachable host shows the bundled web text and answers NETWORK_FAILURE; offline the
    // bundled text is shown without error; an unknown document type closes at once with
    // INVALID_PARAMETER.
    @Test
    public void aboutDocumentFallsBackToItsAssetsAndAnswersItsErrors() throws Exception {
        ActivityController<UFMShowAboutDocumentActivity> about = open("cbDown", "eula", closedPortUrl());
        assertEquals(asset("eula_web.txt") + asset("eula_native.txt"), shownText(about.get()));
        assertEquals("cbDown('{\"error\":-2}');", close(about, "cbDown"));

        // From here on there is no active network, for the remaining two opens.
        shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        about = open("cbOffline", "privacy_policy", closedPortUrl());
        assertEquals(asset("privacy_policy_web.txt") + asset("privacy_policy_native.txt"), shownText(about.get()));
        assertEquals("cbOffline('{\"error\":0}');", close(about, "cbOffline"));

        bridge.jsiShowAboutDocumentAsync("{\"callback\":\"cbType\",\"documentType\":\"manual\",\"url\":\"x\"}");
        // Even an unknown type starts the screen, which finishes itself during setup.
        about = Robolectric.buildActivity(UFMShowAboutDocumentActivity.class,
                shadowOf(controller.get()).getNextStartedActivity()).setup();
        assertTrue(about.get().isFinishing());
        about.pause().stop().destroy();
        AppHost.waitFor(() -> String.valueOf(shadowOf(webView).getLastEvaluatedJavascript()).startsWith("cbType("));
        // The answer comes only after the screen is destroyed, as with a normal close.
        assertEquals("cbType('{\"error\":-5}');", shadowOf(webView).getLastEvaluatedJavascript());
    }
}
