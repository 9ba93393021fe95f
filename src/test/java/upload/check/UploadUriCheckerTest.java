/*
 * Checks ExternalUriHandler.checkUris, which decides whether a list of Uris can be taken. Several
 * images together or a single document pass; mixes, two documents, text, missing files, and empty
 * or null lists are refused. Test files are written into the app's cache directory with chosen
 * leading bytes, several under a .bin name, so an image passes without an image extension.
 * NoDataProvider, registered under the authority test.nodata, answers a query with only a display
 * name and does not override openFile, so opening its Uri fails.
 */
package upload.check;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import app.print.control.ExternalUriHandler;

/** The type rules the shared and picked files pass, through the app's checker. */
@RunWith(RobolectricTestRunner.class)
public class UploadUriCheckerTest {

    private final Context context = RuntimeEnvironment.getApplication();

    /**
     * Each int is written as one byte, keeping its low eight bits.
     */
    private Uri file(String name, int... bytes) throws IOException {
        File f = new File(context.getCacheDir(), name);
        try (FileOutputStream out = new FileOutputStream(f)) {
            for (int b : bytes) out.write(b);
        }
        return Uri.fromFile(f);
    }

    /**
     * The varargs form lets check() pass an empty list.
     */
    private boolean check(Uri... uris) {
        return ExternalUriHandler.getInstance().checkUris(context, Arrays.asList(uris));
    }

    @Test
    public void acceptsImagesOrOneDocumentAndRefusesTheRest() throws IOException {
        Uri jpeg = file("a.bin", 0xFF, 0xD8, 0xFF, 0xE0, 0, 0x10, 'J', 'F');
        Uri png = file("b.bin", 0x89, 'P', 'N', 'G', 0x0D, 0x0A, 0x1A, 0x0A);
        Uri pdf = file("c.bin", '%', 'P', 'D', 'F', '-', '1', '.', '4');
        Uri pdf2 = file("d.bin", '%', 'P', 'D', 'F', '-', '1', '.', '7');
        // A .docx name with these leading bytes passes as a single document.
        Uri word = file("e.docx", 'P', 'K', 3, 4, 0, 0, 0, 0);
        Uri text = file("f.txt", 'h', 'e', 'l', 'l', 'o', ' ', 'y', 'o');

        assertTrue(check(jpeg, png));
        assertTrue(check(pdf));
        assertTrue(check(word));

        // Two PDFs are refused, though each one alone would pass.
        assertFalse(check(pdf, pdf2));
        assertFalse(check(jpeg, pdf));
        assertFalse(check(jpeg, text));
        // A file Uri whose file was never written is refused.
        assertFalse(check(Uri.fromFile(new File(context.getCacheDir(), "gone.jpg"))));
        // Both an empty list and a null list give false.
        assertFalse(check());
        assertFalse(ExternalUriHandler.getInstance().checkUris(context, null));
    }

    /** A provider that names an Office file but has no data for it. */
    public static class NoDataProvider extends ContentProvider {
        @Override
        public boolean onCreate() {
            return true;
        }

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
            // _display_name is the only column, giving a name that ends in .docx.
            MatrixCursor cursor = new MatrixCursor(new String[] {"_display_name"});
            cursor.addRow(new Object[] {"gone.docx"});
            return cursor;
        }

        @Override
        public String getType(Uri uri) {
            // No MIME type comes from the provider, so any type has to come from the display name.
            return null;
        }

        @Override
        public Uri insert(Uri uri, ContentValues values) {
            return null;
        }

        @Override
        public int delete(Uri uri, String selection, String[] args) {
            return 0;
        }

        @Override
        public int update(Uri uri, ContentValues values, String selection, String[] args) {
            return 0;
        }
    }

    // The type is found by the provider's name, but a file without data is still refused.
    @Test
    public void refusesADocumentWithoutData() {
        // Registers the provider so that content Uris under test.nodata resolve to it.
        Robolectric.setupContentProvider(NoDataProvider.class, "test.nodata");
        assertFalse(check(Uri.parse("content://test.nodata/doc/1")));
    }
}
