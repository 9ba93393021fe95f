/*
 * Stand-in for the host's PDF engine: a Robolectric shadow of android.graphics.pdf.PdfRenderer, which
 * Robolectric cannot run (it has no PDF engine). It hands on to Apache PDFBox for reading the document;
 * its pages are ShadowPdfRendererPage. Only the members the app calls are here.
 */
package host.pdf;

import android.graphics.pdf.PdfRenderer;
import android.os.ParcelFileDescriptor;

import java.io.FileInputStream;
import java.io.IOException;

import org.apache.pdfbox.Loader;
import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.encryption.InvalidPasswordException;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadow.api.Shadow;

@Implements(PdfRenderer.class)
public class ShadowPdfRenderer {

    PDDocument document;

    /** Reads the whole file; like the Android class, a password-protected file throws SecurityException. */
    @Implementation
    protected void __constructor__(ParcelFileDescriptor input) throws IOException {
        // the descriptor stays the caller's to close
        FileInputStream stream = new FileInputStream(input.getFileDescriptor());
        try {
            document = Loader.loadPDF(stream.readAllBytes());
        } catch (InvalidPasswordException e) {
            throw new SecurityException(e.getMessage());
        }
    }

    @Implementation
    protected int getPageCount() {
        return document.getNumberOfPages();
    }

    @Implementation
    protected PdfRenderer.Page openPage(int index) {
        PdfRenderer.Page page = Shadow.newInstanceOf(PdfRenderer.Page.class);
        ((ShadowPdfRendererPage) Shadow.extract(page)).open(document, index);
        return page;
    }

    @Implementation
    protected void close() {
        try {
            document.close();
        } catch (IOException ignored) {
            // nothing is written back
        }
    }
}
