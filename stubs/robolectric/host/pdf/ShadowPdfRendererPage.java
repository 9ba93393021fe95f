/*
 * Stand-in for the host's PDF engine: a Robolectric shadow of android.graphics.pdf.PdfRenderer.Page
 * (see ShadowPdfRenderer). Apache PDFBox gives the page size in points and draws the page into the
 * Bitmap's pixels. Only the members the app calls are here.
 */
package host.pdf;

import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.graphics.Rect;
import android.graphics.pdf.PdfRenderer;

import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.image.BufferedImage;
import java.io.IOException;
import java.io.UncheckedIOException;

import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.PDPage;
import org.apache.pdfbox.rendering.PDFRenderer;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(PdfRenderer.Page.class)
public class ShadowPdfRendererPage {

    PDDocument document;
    int index;

    /** Whether the page stands turned by a quarter, so that its width and height trade places. */
    private boolean turned() {
        return document.getPage(index).getRotation() % 180 != 0;
    }

    @Implementation
    protected int getWidth() {
        PDPage page = document.getPage(index);
        return Math.round(turned() ? page.getCropBox().getHeight() : page.getCropBox().getWidth());
    }

    @Implementation
    protected int getHeight() {
        PDPage page = document.getPage(index);
        return Math.round(turned() ? page.getCropBox().getWidth() : page.getCropBox().getHeight());
    }

    /**
     * Draws the page over the bitmap's pixels. The app passes no clip and no transform, which means
     * the page is scaled to fill the whole bitmap.
     */
    @Implementation
    protected void render(Bitmap destination, Rect destClip, Matrix transform, int renderMode) {
        int width = destination.getWidth();
        int height = destination.getHeight();
        int[] pixels = new int[width * height];
        destination.getPixels(pixels, 0, width, 0, 0, width, height);
        BufferedImage image = new BufferedImage(width, height, BufferedImage.TYPE_INT_ARGB);
        image.setRGB(0, 0, width, height, pixels, 0, width);
        Graphics2D graphics = image.createGraphics();
        graphics.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
        try {
            new PDFRenderer(document).renderPageToGraphics(index, graphics,
                    (float) width / getWidth(), (float) height / getHeight());
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        } finally {
            graphics.dispose();
        }
        image.getRGB(0, 0, width, height, pixels, 0, width);
        destination.setPixels(pixels, 0, width, 0, 0, width, height);
    }

    @Implementation
    protected void close() {
        // the document stays open until the renderer is closed
    }
}
