package jp.co.fenrovex.android.genie;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import android.content.Context;

import java.io.File;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import jp.co.fenrovex.android.genie.pdf.PDFDocument;
import jp.co.fenrovex.android.genie.pdf.PDFDocumentTest;

/** GenieRender renders the pages of a PDF and hands each step to renderNotifyCallback. */
@RunWith(RobolectricTestRunner.class)
public class GenieRenderTest {
    @Rule
    public final TemporaryFolder tmp = new TemporaryFolder();

    private GenieRender renderer(NotifyCallback callback) throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        PDFDocument doc = new PDFDocument(PDFDocumentTest.twoPagePdf(tmp.newFile()));
        RenderSettings settings = new RenderSettings(GenieDefine.OutputFormat.OUTPUT_RAW_RGB_888, 72, "1-2", 256);
        // No code of the app names ICC profiles and the stand-in renderer reads none; the resource
        // only checks that the named assets open, so the test names assets the app ships.
        ResourceInAssets resource = new ResourceInAssets(context.getAssets(),
                "driver/plist/PPDMatchingList.plist", "driver/plist/DeviceStaticInfo.plist");
        return new GenieRender(context, callback, new RenderTarget(doc), settings, resource);
    }

    @Test
    public void rendersPagesThroughTheCallback() throws Exception {
        final StringBuilder calls = new StringBuilder();
        final int[] bytes = new int[3];
        NotifyCallback callback = (kind, arg, option, data, userdata) -> {
            if (kind == GenieDefine.GENIE_NOTIFY_SEND_STRIPE_IMAGE) {
                bytes[arg] += data.remaining();
            } else {
                calls.append(Integer.toHexString(kind)).append(':').append(arg).append(' ');
            }
            return true;
        };
        GenieRender render = renderer(callback);
        assertEquals(GenieDefine.GENIE_SUCCESS, render.startRender());
        assertArrayEquals(new int[] {GenieDefine.GENIE_SUCCESS, 2, 0}, render.getErrorCodes());
        assertEquals("10:2 20:1 30:1 20:2 30:2 40:2 ", calls.toString());
        // Blank RGB sheets at 72 dpi: A4 portrait 595x842, Letter landscape 792x612.
        assertEquals(595 * 842 * 3, bytes[1]);
        assertEquals(792 * 612 * 3, bytes[2]);
    }
}
